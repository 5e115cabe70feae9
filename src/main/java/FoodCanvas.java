/*
 * Shows a read-only Pet Info screen. paint gathers the loader's name, mood, drug level, money and
 * the count of each dealer item into rows inside the shared frame panel. The only key it handles
 * returns to the stats screen. loadResources must run before paint, which draws titleImage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pet Info: the pet's name, mood, drug level, money and what it owns.
 */
public final class FoodCanvas extends Canvas {

    private MobilePet midlet = null;
    private ResourceLoader loader = null;
    private GameContext context = null;
    public BackgroundScene background = null;
    private Image titleImage = null;

    public FoodCanvas(MobilePet midlet, ResourceLoader loader, GameContext context) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.loader = loader;
        this.context = context;
    }

    public final void loadResources() {
        if (this.context.debug) {
            this.context.log("FoodCanvas.loadResources()", true);
        }
        this.titleImage = GameContext.loadImage("/info_title.png");
    }

    public final void purgeResources() {
        this.titleImage = null;
    }

    public final boolean isResourcesPurged() {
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
        // The title is centred on the panel's top edge, half above it, but never closer than 2
        // pixels to the screen top; a panel top at 20 with a 50-pixel title gives max(2, -5) = 2.
        g.drawImage(this.titleImage, (getWidth() - this.titleImage.getWidth()) / 2,
                    Math.max(2, y - this.titleImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        y += 40;
        // The trailing empty string draws a blank row between the stats and the item counts.
        String[] lines = {"Name: " + this.loader.name, "Mood: " + ResourceLoader.MOODS[this.loader.petState],
                          "Drug level: " + this.loader.drugLevel, "Money: " + this.loader.money, ""};
        for (int i = 0; i < lines.length + ResourceLoader.ITEMS.length; i++) {
            // Indices past the fixed rows map into ITEMS: with 5 rows, i = 5 gives "cat shampoo: "
            // plus its count.
            String line = i < lines.length ? lines[i] : ResourceLoader.ITEMS[i - lines.length] + ": "
                          + this.loader.countOf(ResourceLoader.ITEMS[i - lines.length]);
            this.context.font.drawString(g, line, x + 20, y);
            y += this.context.font.lineHeight;
        }
        this.context.drawLeftKey(g, this, "Back");
    }

    /**
     * There is no repaint here, since no key changes what this screen shows.
     */
    public final void keyPressed(int keyCode) {
        if (this.context.altKeys == false && keyCode == -6
            || this.context.altKeys && (keyCode == -21 || keyCode == 21)) {
            this.midlet.openStats();
        }
    }
}
