/*
 * Plays a short animation on a thread tied to visibility: showNotify starts it and hideNotify
 * clears it. run shows each of the four frames for 150 ms and then calls showSplash, about 600 ms
 * in all. The thread field is the stop flag; hideNotify, keyPressed, purgeResources and the end of
 * run all clear it. keyPressed calls showSplash only while that field is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the timer frames once while it is shown, then moves on to the splash. A key skips the
 * rest.
 */
public final class TransitionCanvas extends Canvas implements Runnable {

    public int backgroundColor = 0;
    public BackgroundScene scene = null;
    private MobilePet midlet = null;
    private GameContext context = null;
    private Image[] frames = new Image[4];
    private int frame = 0;
    private Thread thread = null;

    public TransitionCanvas(MobilePet midlet, GameContext context) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.context = context;
    }

    public final void loadResources() {
        if (this.context.debug) {
            this.context.log("TransitionCanvas.loadResources()", true);
        }
        // "/timer/0.png" is the title canvas's own frame, so the transition starts at 1.
        for (int i = 0; i < this.frames.length; i++) {
            // Files 1 to 4 fill slots 0 to 3.
            this.frames[i] = GameContext.loadImage("/timer/" + (i + 1) + ".png");
        }
    }

    public final void purgeResources() {
        this.thread = null;
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = null;
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (this.scene != null) {
            this.scene.draw(graphics);
        }
        graphics.drawImage(this.frames[this.frame], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void run() {
        Thread thisThread = Thread.currentThread();
        for (int i = 0; i < this.frames.length; i++) {
            this.frame = i;
            repaint();
            // serviceRepaints makes each frame paint before the sleep, so no frame is merged into
            // the next.
            serviceRepaints();
            try {
                Thread.sleep(150);
            } catch (Exception e) {
            }
            // The stop check comes after the sleep, so a cleared thread ends the loop within 150
            // ms without calling showSplash.
            if (this.thread != thisThread) {
                return;
            }
        }
        // Clearing thread before showSplash makes a later key press do nothing.
        this.thread = null;
        this.midlet.showSplash();
    }

    public final void keyPressed(int keyCode) {
        if (this.thread != null) {
            this.thread = null;
            this.midlet.showSplash();
        }
    }

    public final void showNotify() {
        // When the canvas is shown again after being hidden, a new thread replays from frame 0.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void hideNotify() {
        this.thread = null;
    }
}
