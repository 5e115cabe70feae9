/*
 * Draws a centred nine-entry command menu over an optional background scene and a frame image, and
 * turns key presses into calls on the midlet that open other screens. Choosing an entry first
 * checks whether the pet is awake, whether it has a name and its petState value; the canvas then
 * either calls a midlet method or sets a message that is drawn in a centred panel until any key
 * dismisses it. A background thread repaints roughly every 50 ms for as long as the thread field
 * refers to it. showNotify starts that thread; hideNotify and purgeResources clear the field,
 * which ends its loop; key presses start it again. loadResources must run before paint, because
 * paint reads both images without checking them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main pet command menu
 */

public final class PetMenuCanvas extends Canvas implements Runnable {

    /**
     * The midlet receives every navigation request: the open* methods for each action, openPetView
     * for the view key, and releaseResources for Exit.
     */
    private MobilePet midlet = null;
    private GameContext options = null;
    /**
     * Consulted only in runSelectedAction, through isAwake, hasName and petState, to decide
     * whether an action may go ahead.
     */
    private ResourceLoader pet = null;

    // The scene drawn behind the menu
    public BackgroundScene background = null;

    // Images
    private Image titleImage = null;
    private Image panelImage = null;

    /**
     * Always an index into menuItems (0 to 8); keyPressed wraps it at both ends so it never leaves
     * that range.
     */
    private int selectedIndex = 0;
    /**
     * runSelectedAction selects its case by position, so reordering or inserting labels here
     * changes which midlet method each label triggers.
     */
    private String[] menuItems = {"Pet Info", "Snort Cocaine", "Take Ecstasy",
                                  "Roll a joint", "Inject Heroin", "Dealer", "Communicate", "Help", "Exit"
                                 };
    /**
     * While true, paint draws the message panel instead of the soft-key labels, and the next key
     * press only clears it.
     */
    private boolean messageVisible = false;
    private String messageText = "";

    /**
     * Serves as the run loop's stop signal: run keeps going only while this field refers to the
     * running thread, so setting it to null or replacing it ends the old loop.
     */
    public Thread thread = null;

    /**
     * Constructor
     */
    public PetMenuCanvas(MobilePet midlet, ResourceLoader pet, GameContext
                         options) {

        // Set Full Screen mode
        setFullScreenMode(true);

        // Store a pointer to the midlet, the GameContext and the pet
        this.midlet = midlet;
        this.options = options;
        this.pet = pet;
    }

    /**
     * Loads the resources
     */
    public final void loadResources() {
        // The debug flag and the log method both come from the shared GameContext passed to the
        // constructor.
        if (this.options.debug) {
            this.options.log("PetMenuCanvas.loadResources()", true);
        }

        // Load in the image resources
        this.titleImage = GameContext.loadImage("/menu_title.png");
        // GameContext.loadImage is static, so loading does not depend on the options instance.
        this.panelImage = GameContext.loadImage("/game_panel.png");

        if (this.options.debug) {
            this.options.log("PetMenuCanvas.loadResources(): Resources loaded"
                             , true);
        }
    }

    /**
     * Purges the resources
     */
    public final void purgeResources() {
        // Clearing the thread field first ends the repaint loop at its next check, so no further
        // paint reads the images that are released below.
        if (this.options.debug) {
            this.options.log("PetMenuCanvas.purgeResources()", true);
        }

        // Purge Objects
        this.thread = null;

        // Purge Screen Images
        this.panelImage = null;
        this.titleImage = null;

        // Garbage Collection
        if (this.options.gcEnabled) {
            // System.gc() is only a hint to the VM. It runs only when the gcEnabled option is
            // set.
            System.gc();
        }

        if (this.options.debug) {
            this.options.log("PetMenuCanvas.purgeResources(): Resources purged"
                             , true);
        }
    }

    /**
     * Check if resources have been purged.
     */
    public final boolean isResourcesPurged() {
        // Only titleImage is checked, on the assumption that loadResources and purgeResources
        // always set and clear both images together.
        if (this.titleImage == null) {
            return true;
        }
        return false;
    }

    /**
     * Paints the canvas
     */
    public final void paint(Graphics graphics) {
        // Until background is assigned, the menu draws over whatever is left in the buffer.
        if (this.background != null) {
            this.background.draw(graphics);
        }

        int x, y;

        // Draw the frame
        x = (getWidth() - this.options.backgroundImage.getWidth()) / 2;
        // Centres the shared frame image; for example, a 176-pixel-wide screen and a
        // 160-pixel-wide frame give x = 8. The y computed here is the frame's top edge and is
        // reused by the title and menu below.
        y = (getHeight() - this.options.backgroundImage.getHeight()) / 2;
        // An anchor of 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x and y give the image's
        // top-left corner.
        graphics.drawImage(this.options.backgroundImage, x, y, 20);

        // Draw the Title, centred on the top edge of the frame
        x = (getWidth() - this.titleImage.getWidth()) / 2;
        // The title straddles the frame's top edge. Example: with the frame at y = 10 and a
        // 40-pixel title, titleY = 10 - 20 = -10, which the clamp below raises to 2 so that the
        // title stays on screen.
        int titleY = y - this.titleImage.getHeight() / 2;
        if (titleY < 2) {
            titleY = 2;
        }
        graphics.drawImage(this.titleImage, x, titleY, 20);

        // Draw the Menu
        y += this.titleImage.getHeight() / 2 + 10;
        // The first row starts half a title height plus 10 pixels below the frame top; with y = 10
        // and a 40-pixel title it begins at 40. Nine rows spaced 13 pixels apart then take 117
        // pixels.
        for (int index = 0; index < this.menuItems.length; index++) {
            // The selected row uses selectedFont and is raised 2 pixels. Each row is centred with
            // its own font's stringWidth, because the two fonts may measure text differently.
            if (this.selectedIndex == index) {
                x = (getWidth() -
                     this.options.selectedFont.stringWidth(this.menuItems[index]
                                                           )) / 2;
                this.options.selectedFont.drawString(graphics,
                                                     this.menuItems[index], x, y - 2);
            } else {
                x = (getWidth() -
                     this.options.font.stringWidth(this.menuItems[index]))
                    / 2;
                this.options.font.drawString(graphics, this.menuItems[
                                                   index],
                                                   x, y);
            }
            y += 13;
        }

        // The panel covers the menu. Its text is wrapped to 130 pixels and split on the newlines
        // that wrap inserts, including the \n\n in each message.
        if (this.messageVisible) {
            x = (getWidth() - this.panelImage.getWidth()) / 2;
            y = (getHeight() - this.panelImage.getHeight()) / 2;
            graphics.drawImage(this.panelImage, x, y, 20);
            String messages[] = StringUtils.split("\n",
                                                  this.options.font.wrap(messageText, 130));
            // Centres the block of lines vertically. Example: 5 lines with lineHeight 10 take 5 ×
            // 13 = 65 pixels, so on a 208-pixel screen the first line starts at y = 71.
            y = (getHeight() -
                 (messages.length * (this.options.font.lineHeight + 3)))
                / 2;
            for (int indexY = 0; indexY < messages.length; indexY++) {
                this.options.font.drawString(graphics, messages[indexY],
                                                   (getWidth() -
                                                    this.options.font.stringWidth(messages[indexY]))
                                                   / 2, y);
                y += this.options.font.lineHeight + 3;
            }
        } else {
            // The soft-key labels appear only when no message is shown, since any key press then
            // only dismisses the message.
            this.options.drawLeftKey(graphics, this, "Show Pet");
            this.options.drawRightKey(graphics, this, "Select");
        }
    }


    /**
     * Run the selected action
     */
    private void runSelectedAction() {

        // Each refusal only sets messageVisible and messageText. The text appears on the next
        // repaint, which the background thread supplies; keyPressed restarts that thread if
        // needed.
        switch (this.selectedIndex) {

        case 0://Pet Info
                this.midlet.openPetInfo();
                break;
            case 1:// Snort Cocaine
                // Every gated case checks in the same order: awake, then named, then any petState
                // values. The first check that fails decides the message, so an unnamed pet that
                // is asleep gets the wake-up message.
                if (this.pet.isAwake() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to wait for your drug addict to wake " +
                            "up before you can get him battered on drugs. To do " +
                            "this select 'Show Pet'.\n\nPress Any Key";
                } else if (this.pet.hasName() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to name your pet before you can play with " +
                            "it. To do this select 'Show Pet' and choose its name." +
                            "\n\nPress Any Key";
                } else if (this.pet.petState == 3) {
                    this.messageVisible = true;
                    this.messageText =
                            "Oh Dear! Your drug addict is losing it! You need to discipline " +
                            "him to sort his head out!\n\nPress Any Key";
                } else {
                    // Reached only when the pet is awake, named and its petState is not 3.
                    this.midlet.openWash();
                }
                break;
            case 2: // Take Ecstasy
                // Here petState is tested against 4, then 3, then 2. Only values outside those
                // three reach openSleep.
                if (this.pet.isAwake() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to wait for your drug addict to wake " +
                            "up before you can get him battered on drugs. To do " +
                            "this select 'Show Pet'.\n\nPress Any Key";
                } else if (this.pet.hasName() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to name your pet before you can play with " +
                            "it. To do this select 'Show Pet' and choose its name." +
                            "\n\nPress Any Key";
                } else if (this.pet.petState == 4) {
                    this.messageVisible = true;
                    this.messageText =
                            "Sorry, your drug addict is too mashed to play. Try " +
                            "giving it some cocaine to boost his strength. " +
                            "\n\nPress Any Key";
                } else if (this.pet.petState == 3) {
                    this.messageVisible = true;
                    this.messageText =
                            "Oh Dear! Your drug addict is losing it! You need to discipline " +
                            "him to sort his head out!\n\nPress Any Key";
                } else if (this.pet.petState == 2) {
                    this.messageVisible = true;
                    this.messageText =
                            "Sorry, your pet can't take ecstasy when he's paranoid. Feed him " +
                            "some cocaine to give him a boost.\n\nPress Any Key";
                } else {
                    this.midlet.openSleep();
                }
                break;
            case 3: // Roll a joint
                // This case refuses petState values 3 and 2 but not 4, unlike the Take Ecstasy
                // case.
                if (this.pet.isAwake() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to wait for your drug addict to wake " +
                            "up before you can get him battered on drugs. To do " +
                            "this select 'Show Pet'.\n\nPress Any Key";
                } else if (this.pet.hasName() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to name your pet before you can play with " +
                            "it. To do this select 'Show Pet' and choose its name." +
                            "\n\nPress Any Key";
                } else if (this.pet.petState == 3) {
                    this.messageVisible = true;
                    this.messageText =
                            "Oh Dear! Your drug addict is losing it! You need to discipline " +
                            "him to sort his head out!\n\nPress Any Key";
                } else if (this.pet.petState == 2) {
                    this.messageVisible = true;
                    this.messageText =
                            "Sorry, your pet can't smoke weed when he's paranoid. Feed him " +
                            "some cocaine to give him a boost.\n\nPress Any Key";
                } else {
                    this.midlet.openEat();
                }
                break;
            case 4: // Inject Heroin
                // This case and the next two gate only on awake and named; petState is not
                // consulted.
                if (this.pet.isAwake() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to wait for your drug addict to wake " +
                            "up before you can get him battered on drugs. To do " +
                            "this select 'Show Pet'.\n\nPress Any Key";
                } else if (this.pet.hasName() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to name your pet before you can play with " +
                            "it. To do this select 'Show Pet' and choose its name." +
                            "\n\nPress Any Key";
                } else {
                    this.midlet.openClean();
                }
                break;
            case 5: // Dealer
                if (this.pet.isAwake() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to wait for your drug addict to wake " +
                            "up. To do this select 'Show Pet'.\n\nPress " +
                            "Any Key";
                } else if (this.pet.hasName() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to name your pet before you can play with " +
                            "it. To do this select 'Show Pet' and choose its name." +
                            "\n\nPress Any Key";
                } else {
                    this.midlet.openHealth();
                }
                break;
            case 6: // Communicate
                if (this.pet.isAwake() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to wait for your drug addict to wake " +
                            "up. To do this select 'Show Pet'.\n\nPress " +
                            "Any Key";
                } else if (this.pet.hasName() == false) {
                    this.messageVisible = true;
                    this.messageText =
                            "You'll need to name your pet before you can play with " +
                            "it. To do this select 'Show Pet' and choose its name." +
                            "\n\nPress Any Key";
                } else {
                    this.midlet.openCommunicate();
                }
                break;
            case 7: // Help
                // Help does not check the pet's condition and calls openMenu directly.
                this.midlet.openMenu();
                break;
            case 8: // Exit
                // Exit hands control to the midlet's releaseResources and changes no state on this
                // canvas.
                this.midlet.releaseResources();
                break;
        }
    }

    /**
     * User Key Released
     */
    public final void keyReleased(int keyCode) {}

    /**
     * User Key Pressed
     */
    public final void keyPressed(int keyCode) {
        int keyAction;

        // A visible message absorbs the key press: it is hidden and the method returns, so the
        // same key neither moves the cursor nor runs an action.
        if (this.messageVisible) {
            this.messageVisible = false;
            repaint();
            if (this.thread == null) {
                startThread();
            }
            return;
        }

        // View your pet
        if (this.options.altKeys == false && keyCode == -6
            || this.options.altKeys && (keyCode == -21 || keyCode ==
                                            21)) {
            // The key codes tested depend on options.altKeys; the second test below chooses the
            // select key the same way. Both tests use raw key codes and run before getGameAction.
            this.midlet.openPetView();
            return;
        }

        // Run the Selected Menu Option
        if (this.options.altKeys == false && keyCode == -7
            || this.options.altKeys && (keyCode == -22 || keyCode ==
                                            22)) {
            // Running an action may leave this canvas, which fires hideNotify and clears the
            // thread. The restart below only creates a new thread when the field is null.
            runSelectedAction();

            // Start the thread again
            if (this.thread == null) {
                startThread();
            }
            return;
        }

        // Keys not matched above are mapped to game actions, so UP, DOWN and FIRE can come from
        // keys that vary by device.
        keyAction = getGameAction(keyCode);

        // Move the cursor up
        if (keyAction == Canvas.UP) {
            // Wraps upward. From 0 the expression gives menuItems.length - 1 = 8, and otherwise it
            // decrements by one.
            this.selectedIndex = (this.selectedIndex == 0 ? this.menuItems.
                                  length : this.selectedIndex) - 1;
        }
        // Move the cursor down
        else if (keyAction == Canvas.DOWN) {
            // Wraps downward. From 8, the last index, it returns to 0.
            this.selectedIndex = (this.selectedIndex == this.menuItems.length -
                                  1) ? 0 : this.selectedIndex + 1;
        }
        // Run the Selected Menu Option
        else if (keyAction == Canvas.FIRE) {
            runSelectedAction();
        }

        // Start the thread again
        if (this.thread == null) {
            // Key presses that do nothing, such as an unmapped key, still restart the repaint
            // thread if hideNotify or purgeResources had stopped it.
            startThread();
        }
    }
    /**
     * Start the background thread
     */
    private void startThread() {
        // The null guard prevents a second repaint loop while one is already running.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Kill off the background thread
     */
    private void stopThread() {
        // The thread is not interrupted. Its loop sees the changed field after its current sleep
        // and exits, so there may be one more repaint before it stops.
        this.thread = null;
    }

    /**
     * Thread Running
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        // Comparing against the thread that is running, rather than testing for null, also stops
        // an old loop once startThread has replaced it with a new thread.
        while (this.thread == thisThread) {
            repaint();
            // serviceRepaints blocks until the pending paint has finished, so each frame is drawn
            // before the 50 ms sleep starts.
            serviceRepaints();
            try {
                // Sleep
                Thread.sleep(50);
            } catch (Exception error) {}
        }
    }

    /**
     * MIDlet Notify Show
     */
    public final void showNotify() {
        // Called when the canvas becomes visible. Together with hideNotify, it limits repainting
        // to the time the menu is on screen.
        startThread();
    }

    /**
     * MIDlet Notify Hide
     */
    public final void hideNotify() {
        stopThread();
    }
}
