import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A device font drawn in one colour.
 */
public final class GameFont {

    public int lineHeight;
    private Font font;
    private int color;

    public GameFont(Font font, int color) {
        this.font = font;
        this.color = color;
        this.lineHeight = font.getHeight();
    }

    public final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public final void drawString(Graphics graphics, String text, int x, int y) {
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks the text at spaces so that no line is wider than width, keeping the text's own line
     * breaks. A single word wider than width stays whole on its own line.
     */
    public final String wrap(String text, int width) {
        StringBuffer result = new StringBuffer();
        String[] paragraphs = StringUtils.split("\n", text);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                result.append('\n');
            }
            String[] words = StringUtils.split(" ", paragraphs[p]);
            String line = "";
            for (int w = 0; w < words.length; w++) {
                if (line.length() > 0 && stringWidth(line + " " + words[w]) > width) {
                    result.append(line).append('\n');
                    line = words[w];
                } else {
                    line = line.length() > 0 ? line + " " + words[w] : words[w];
                }
            }
            result.append(line);
        }
        return result.toString();
    }
}
