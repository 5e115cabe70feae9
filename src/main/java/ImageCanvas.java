import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image centred over a plain colour and, if set, the scene. A key or a tap is passed to
 * the midlet, which only acts on it for the splash.
 */
public final class ImageCanvas extends Canvas {

    public int backgroundColor = 0;
    public BackgroundScene scene = null;
    private MobilePet midlet = null;
    private Image image = null;

    public ImageCanvas(String imagePath, MobilePet midlet, boolean fullScreen) {
        setFullScreenMode(fullScreen);
        this.midlet = midlet;
        this.image = GameContext.loadImage(imagePath);
    }

    public final void purgeResources() {
        this.image = null;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (this.scene != null) {
            this.scene.draw(graphics);
        }
        graphics.drawImage(this.image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void keyPressed(int keyCode) {
        this.midlet.handleSplashTap(this);
    }

    public final void pointerPressed(int x, int y) {
        this.midlet.handleSplashTap(this);
    }
}
