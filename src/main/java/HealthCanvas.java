/*
 * Shows a dealer screen with a cursor over the dealer items, each drawn with its owned count and
 * the fixed price; buying charges the loader. keyPressed changes selectedIndex or messageVisible
 * and then repaints, and paint reads both. While messageVisible is set, paint draws a "Not enough
 * money" panel over the list and hides the key labels. loadResources must run before paint, which
 * draws both images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Dealer: sells the pet's items for 10 money each.
 */
public final class HealthCanvas extends Canvas {

    private static final int PRICE = 10;
    private MobilePet midlet = null;
    private ResourceLoader loader = null;
    private GameContext context = null;
    public BackgroundScene background = null;
    private Image titleImage = null;
    private Image panelImage = null;
    /**
     * Index into ResourceLoader.ITEMS, kept between 0 and ITEMS.length - 1 by the wrapping UP and
     * DOWN keys.
     */
    private int selectedIndex = 0;
    private boolean messageVisible = false;

    public HealthCanvas(MobilePet midlet, ResourceLoader loader, GameContext context) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.loader = loader;
        this.context = context;
    }

    public final void loadResources() {
        if (this.context.debug) {
            this.context.log("HealthCanvas.loadResources()", true);
        }
        this.titleImage = GameContext.loadImage("/dealer_title.png");
        this.panelImage = GameContext.loadImage("/game_panel.png");
    }

    public final void purgeResources() {
        this.titleImage = null;
        this.panelImage = null;
    }

    public final boolean isResourcesPurged() {
        // Both images are set and cleared together, so checking one is enough.
        return this.titleImage == null;
    }

    public final void paint(Graphics g) {
        if (this.background != null) {
            this.background.draw(g);
        }
        Image panel = this.context.backgroundImage;
        int x = (getWidth() - panel.getWidth()) / 2;
        int y = (getHeight() - panel.getHeight()) / 2;
        g.drawImage(panel, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.titleImage, (getWidth() - this.titleImage.getWidth()) / 2,
                    Math.max(2, y - this.titleImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        y += 40;
        this.context.font.drawString(g, "Money: " + this.loader.money, x + 20, y);
        // Two line heights leave a blank row between the money line and the list.
        y += this.context.font.lineHeight * 2;
        for (int i = 0; i < ResourceLoader.ITEMS.length; i++) {
            GameFont font = i == this.selectedIndex ? this.context.selectedFont : this.context.font;
            String item = ResourceLoader.ITEMS[i];
            font.drawString(g, item + " (" + this.loader.countOf(item) + ")", x + 20, y);
            String price = Integer.toString(PRICE);
            // The price is right-aligned 20 pixels inside the panel's right edge, in the row's own
            // font, so the selected row is red on both sides.
            font.drawString(g, price, x + panel.getWidth() - 20 - font.stringWidth(price), y);
            y += this.context.font.lineHeight + 3;
        }
        if (this.messageVisible) {
            x = (getWidth() - this.panelImage.getWidth()) / 2;
            y = (getHeight() - this.panelImage.getHeight()) / 2;
            g.drawImage(this.panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            String[] lines = {"Not enough money", "", "Press Any Key"};
            // Centres the three rows vertically: on a 320-pixel screen with 16-pixel lines, y =
            // (320 - 3 * 19) / 2 = 131.
            y = (getHeight() - lines.length * (this.context.font.lineHeight + 3)) / 2;
            for (int i = 0; i < lines.length; i++) {
                this.context.font.drawString(g, lines[i], (getWidth() - this.context.font.stringWidth(lines[i])) / 2, y);
                y += this.context.font.lineHeight + 3;
            }
        } else {
            this.context.drawLeftKey(g, this, "Back");
            this.context.drawRightKey(g, this, "Buy");
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.messageVisible) {
            // Any key only closes the message.
            this.messageVisible = false;
        } else if (this.context.altKeys == false && keyCode == -6
                   || this.context.altKeys && (keyCode == -21 || keyCode == 21)) {
            this.midlet.openStats();
            return;
        } else if (this.context.altKeys == false && keyCode == -7
                   || this.context.altKeys && (keyCode == -22 || keyCode == 22)) {
            // ITEMS[selectedIndex] always matches in buy, so a false result means money was short
            // and shows the message. With 25 money a buy leaves 15 and one more item; with 5 money
            // nothing changes and the message appears.
            this.messageVisible = !this.loader.buy(ResourceLoader.ITEMS[this.selectedIndex], PRICE);
        } else if (getGameAction(keyCode) == Canvas.UP) {
            // Wraps upward: from 0 the cursor goes to ITEMS.length - 1, which is 5 with six items.
            this.selectedIndex = (this.selectedIndex == 0 ? ResourceLoader.ITEMS.length : this.selectedIndex) - 1;
        } else if (getGameAction(keyCode) == Canvas.DOWN) {
            // Wraps downward: from 5, (5 + 1) % 6 = 0.
            this.selectedIndex = (this.selectedIndex + 1) % ResourceLoader.ITEMS.length;
        }
        repaint();
    }
}
