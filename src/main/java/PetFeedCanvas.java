/*
 * Runs the pet view with two independent drivers. An animation thread flips between the two awake
 * frames and repaints. A java.util.Timer, every 10 s and only while this canvas is current, starts
 * a BackgroundWorker over the loader. paint reads the loader's awake flag, mood and name to pick
 * the image and captions. The right key either opens a TextBox to name an awake, unnamed pet,
 * saving the name on OK, or calls exitToMenu; the left key calls openStats.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The pet view: the pet asleep or awake, its name and its mood. While it is shown, the pet lives
 * one step every 10 s on a BackgroundWorker.
 */
public final class PetFeedCanvas extends Canvas implements Runnable, CommandListener {

    private MobilePet midlet = null;
    private ResourceLoader loader = null;
    private GameContext context = null;
    private Image sleepImage = null;
    private Image[] awakeImages = new Image[2];
    /**
     * Either 0 or 1, flipped by run; it indexes awakeImages.
     */
    private int frame = 0;
    /**
     * The live animation thread; clearing or replacing it ends run at its next loop check.
     */
    private Thread thread = null;
    private Timer timer = null;
    private TextBox nameBox = null;

    public PetFeedCanvas(MobilePet midlet, ResourceLoader loader, GameContext context) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.loader = loader;
        this.context = context;
    }

    public final void loadResources() {
        if (this.context.debug) {
            this.context.log("PetFeedCanvas.loadResources()", true);
        }
        this.sleepImage = GameContext.loadImage("/pet/sleep.png");
        this.awakeImages[0] = GameContext.loadImage("/pet/0.png");
        this.awakeImages[1] = GameContext.loadImage("/pet/1.png");
    }

    public final void purgeResources() {
        // Clearing thread first makes run leave its loop within about one 200 ms sleep, so it
        // stops repainting images that are being dropped.
        this.thread = null;
        this.sleepImage = null;
        this.awakeImages[1] = this.awakeImages[0] = null;
        if (this.context.gcEnabled) {
            System.gc();
        }
    }

    public final boolean isResourcesPurged() {
        return this.sleepImage == null;
    }

    /**
     * Repaints about 5 times a second, alternating the two awake frames.
     */
    public final void startAnimation() {
        // A second call while the thread is set starts no second thread.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void run() {
        Thread thisThread = Thread.currentThread();
        // The loop lasts only while this thread is still the one stored in the field.
        while (this.thread == thisThread) {
            this.frame = 1 - this.frame;
            repaint();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
    }

    /**
     * One timer for the life of the midlet; a life step runs only while the view is shown.
     */
    public final void startTimers() {
        // A second call returns here, so each canvas has at most one timer and one schedule.
        if (this.timer != null) {
            return;
        }
        this.timer = new Timer();
        // The first tick comes 10 s after startTimers, and later ticks follow every 10 s.
        this.timer.schedule(new TimerTask() {
            public void run() {
                // This check runs on the timer's thread at each tick; when another screen or the
                // name box is current, that tick is skipped, not queued.
                if (context.display.getCurrent() == PetFeedCanvas.this) {
                    new BackgroundWorker(loader, PetFeedCanvas.this).start();
                }
            }
        }, 10000, 10000);
    }

    public final void onComplete(BackgroundTask task) {
        repaint();
    }

    public final void saveState() {
        this.loader.saveAll();
    }

    private boolean canName() {
        return this.loader.isAwake() && !this.loader.hasName();
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0x99ccff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // A sleeping pet shows one still image; an awake pet shows frame 0 or 1.
        Image image = this.loader.isAwake() ? this.awakeImages[this.frame] : this.sleepImage;
        graphics.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        GameFont font = this.context.font;
        // The name goes above the image and the mood below, each 5 pixels off its edge: with a
        // 320-pixel screen, a 100-pixel image and 16-pixel lines, the name is at 110 - 16 - 5 = 89
        // and the mood at 210 + 5 = 215.
        int y = (getHeight() - image.getHeight()) / 2 - font.lineHeight - 5;
        font.drawString(graphics, this.loader.name, (getWidth() - font.stringWidth(this.loader.name)) / 2, y);
        String mood = this.loader.isAwake() ? ResourceLoader.MOODS[this.loader.petState] : "Zzz...";
        y = (getHeight() + image.getHeight()) / 2 + 5;
        font.drawString(graphics, mood, (getWidth() - font.stringWidth(mood)) / 2, y);
        this.context.drawLeftKey(graphics, this, "Menu");
        // The right label follows canName so it matches what keyPressed does with that key.
        this.context.drawRightKey(graphics, this, canName() ? "Name" : "Exit");
    }

    public final void keyPressed(int keyCode) {
        if (this.context.altKeys == false && keyCode == -6
            || this.context.altKeys && (keyCode == -21 || keyCode == 21)) {
            this.midlet.openStats();
        } else if (this.context.altKeys == false && keyCode == -7
                   || this.context.altKeys && (keyCode == -22 || keyCode == 22)) {
            if (canName()) {
                // The box starts empty and takes up to 16 characters of any kind.
                this.nameBox = new TextBox("Name your pet", "", 16, TextField.ANY);
                this.nameBox.addCommand(new Command("OK", Command.OK, 1));
                // The OK command comes back through commandAction on this canvas.
                this.nameBox.setCommandListener(this);
                this.context.display.setCurrent(this.nameBox);
            } else {
                this.midlet.exitToMenu();
            }
        }
    }

    /**
     * OK on the name box: a blank name leaves the pet unnamed.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String name = this.nameBox.getString().trim();
        if (name.length() > 0) {
            // The name is written to the record store at once, and the display then returns to
            // this canvas either way.
            this.loader.name = name;
            this.loader.saveAll();
        }
        this.context.display.setCurrent(this);
    }
}
