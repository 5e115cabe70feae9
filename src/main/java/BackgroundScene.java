/*
 * Paints a backdrop sized by the constructor's width and height, not by the canvas it draws on: a
 * light blue fill under one landscape image. Canvases call draw first in their paint, and
 * loadResources must run before draw because purgeResources drops the image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sky and landscape drawn behind the splash, the transition and the menu-like screens.
 */
public final class BackgroundScene {

    private int width;
    private int height;
    private GameContext context = null;
    private Image image = null;

    public BackgroundScene(int width, int height, GameContext context) {
        this.width = width;
        this.height = height;
        this.context = context;
    }

    public final void loadResources() {
        if (this.context.debug) {
            this.context.log("BackgroundScene.loadResources()", true);
        }
        this.image = GameContext.loadImage("/background.png");
    }

    public final void purgeResources() {
        this.image = null;
    }

    public final boolean isResourcesPurged() {
        return this.image == null;
    }

    public final void draw(Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(0x99ccff);
        graphics.fillRect(0, 0, this.width, this.height);
        // Anchoring BOTTOM|HCENTER at (width / 2, height) keeps the landscape centred on the
        // bottom edge at any screen size.
        graphics.drawImage(this.image, this.width / 2, this.height, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
