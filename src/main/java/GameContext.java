import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What every screen shares: the display, the options, the common images, the fonts and the
 * sound player.
 */
public final class GameContext {

    public Display display = null;
    public boolean debug = false, gcEnabled = true, altKeys = false;
    // The games' top bar
    public Image headerImage = null;
    // The panel behind the menus and the comms screen
    public Image backgroundImage = null;
    public GameFont font = null, selectedFont = null, digitDisplay = null;
    private SoundPlayer soundPlayer = null;
    private Random random = new Random();

    public final void initialize() {
        this.headerImage = loadImage("/header.png");
        this.backgroundImage = loadImage("/frame.png");
        this.font = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x000000);
        this.selectedFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xcc0000);
        this.digitDisplay = new GameFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffffff);
        this.soundPlayer = new SoundPlayer();
    }

    /**
     * Returns null, after printing why, when the image cannot be loaded.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Cannot load image " + path + ": " + e);
            return null;
        }
    }

    public final void log(String message, boolean newLine) {
        if (newLine) {
            System.out.println(message);
        } else {
            System.out.print(message);
        }
    }

    /**
     * Stand-in for page-view analytics: no analytics server exists, so the view is only logged.
     */
    public final void trackPage(String page) {
        log("Page view: " + page, true);
    }

    public final void preloadSound(String name) {
        this.soundPlayer.preload("/sounds/" + name + ".wav", "audio/x-wav");
    }

    public final void playSound(String name) {
        this.soundPlayer.play("/sounds/" + name + ".wav", "audio/x-wav");
    }

    /**
     * Returns 0 to n - 1.
     */
    public final int randomInt(int n) {
        return this.random.nextInt(n);
    }

    public final void drawLeftKey(Graphics graphics, Canvas canvas, String label) {
        this.font.drawString(graphics, label, 3, canvas.getHeight() - this.font.lineHeight - 3);
    }

    public final void drawRightKey(Graphics graphics, Canvas canvas, String label) {
        this.font.drawString(graphics, label, canvas.getWidth() - this.font.stringWidth(label) - 3,
                             canvas.getHeight() - this.font.lineHeight - 3);
    }
}
