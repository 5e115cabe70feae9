/*
 * Lets the player type a 12-box phone number and sends that number one SMS whose text depends on
 * the loader's pet state, item counts and level. digits holds a value from 0 to 9 per box, or -1
 * for blank, and cursor marks the box being edited. The soft keys drive a small dialog flow
 * through showDialog, invalidNumber, messageSent and the sender's status. While the canvas is
 * visible a repaint thread keeps redrawing, so the dialog follows a send in progress. The number
 * is read from the "mobnum" record when the canvas is built and written back when the player
 * leaves. loadResources must run before paint, which draws titleImage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhoneNumberCanvas extends Canvas implements Runnable {

    private MobilePet game = null;
    private GameContext context = null;
    private ResourceLoader loader = null;
    public BackgroundScene background = null;
    private Image titleImage = null;
    private Image panelImage = null;
    /**
     * Index of the selected box, from 0 to 11. The arrow keys wrap around; entering a digit
     * advances the cursor but stops at box 11.
     */
    private int cursor = 0;
    /**
     * One entry per on-screen box; -1 means blank and is skipped when the number is built or
     * saved.
     */
    private int[] digits = new int[12];
    /**
     * Replaced on every send. paint reads its status as 1 for sending, 2 for sent and 3 for an
     * error.
     */
    private SmsSender sender = null;
    private boolean showDialog = false;
    private boolean messageSent = false;
    private boolean invalidNumber = false;
    /**
     * The run loop continues only while this field refers to its own thread, so setting it to null
     * stops the loop.
     */
    public Thread repaintThread = null;

    public PhoneNumberCanvas(MobilePet mainGame, ResourceLoader pLoader, GameContext gContext) {
        setFullScreenMode(true);
        game = mainGame;
        context = gContext;
        loader = pLoader;
        sender = new SmsSender();
        // Every box starts blank, boxes 0 and 1 are prefilled with 0 and 7, and the cursor moves
        // to the third box. A saved number read just below overwrites these defaults.
        for (int x = 0; x < digits.length; x++) {
            digits[x] = -1;
        }
        digits[0] = 0;
        digits[1] = 7;
        cursor = 2;
        loadSavedNumber();
    }

    public final void loadResources() {
        if (context.debug) {
            context.log("PhoneNumberCanvas.loadResources()", true);
        }
        titleImage = GameContext.loadImage("/comms_title.png");
        panelImage = GameContext.loadImage("/game_panel.png");
        if (context.debug) {
            context.log("PhoneNumberCanvas.loadResources(): Resources loaded", true);
        }
    }

    public final void purgeResources() {
        if (context.debug) {
            context.log("PhoneNumberCanvas.purgeResources()", true);
        }
        titleImage = null;
        panelImage = null;
        if (context.gcEnabled) {
            System.gc();
        }
        if (context.debug) {
            context.log("PhoneNumberCanvas.purgeResources(): Resources purged.", true);
        }
    }

    /**
     * Only titleImage is tested, because loadResources and purgeResources always set both images
     * together.
     */
    public final boolean isResourcesPurged() {
        if (titleImage == null) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (background != null) {
            background.draw(g);
        }
        // Centres the context's background panel; x and y stay as its top-left corner, the anchor
        // for the text below.
        int x = (getWidth() - context.backgroundImage.getWidth()) / 2;
        int y = (getHeight() - context.backgroundImage.getHeight()) / 2;
        g.drawImage(context.backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
        // Lifts the title so half of it sits above the panel, but never above y = 2. For example,
        // with y = 10 and a title 30 high, ty = 10 - 15 = -5, which is clamped to 2.
        int ty = y - (titleImage.getHeight() / 2);
        if (ty < 2) {
            ty = 2;
        }
        g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, ty, Graphics.TOP | Graphics.LEFT);
        y += 40;
        // Wraps the text to the panel width minus 40 and draws it from x + 20, leaving a 20 px
        // margin on each side.
        String msg = context.font.wrap("Your Drug Addict will talk to you if you ask it to. Enter your phone number below and your Drug Addict will send you an SMS with its thoughts and feelings.",
                context.backgroundImage.getWidth() - 40);
        String[] lines = StringUtils.split("\n", msg);
        for (int z = 0; z < lines.length; z++) {
            context.font.drawString(g, lines[z], x + 20, y);
            y += context.font.lineHeight;
        }
        y += context.font.lineHeight;
        context.font.drawString(g, "Your Number", (getWidth() - context.font.stringWidth("Your Number")) / 2, y);
        y += context.font.lineHeight + 5;
        // Boxes start 17 px inside the panel and step 11 px apart. Box 0 is at x + 17 and box 11
        // at x + 138, each outlined as a 9 by 12 rectangle.
        x = x + 17;
        for (int a = 0; a < 12; a++) {
            g.setColor(0xffffff);
            g.fillRect(x, y, 9, 12);
            g.setColor(0);
            g.drawRect(x, y, 9, 12);
            if (a == cursor) {
                // The selected box gets a second outline 1 px outside the first.
                g.drawRect(x - 1, y - 1, 11, 14);
            }
            if (digits[a] >= 0) {
                context.font.drawString(g, Integer.toString(digits[a]), x + 2, y + 2);
            }
            x += 11;
        }
        // The dialog text is chosen by priority: the invalid-number notice first, then sending
        // (status 1), then the sent or error result (status 2 or 3). Any other status leaves the
        // message empty.
        if (showDialog) {
            x = (getWidth() - panelImage.getWidth()) / 2;
            y = (getHeight() - panelImage.getHeight()) / 2;
            g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            msg = "";
            if (invalidNumber) {
                msg = "Sorry, you must enter your complete phone number. e.g. 07700900123";
                context.drawRightKey(g, this, "OK");
            } else if (sender.status == 1) {
                msg = "Sending message, please wait...";
                context.drawRightKey(g, this, "Cancel");
            } else if (sender.status == 2 || sender.status == 3) {
                msg = "Message sent.";
                if (sender.status == 3) {
                    msg = "Sorry, an error occurred whilst sending your message.";
                }
                context.drawRightKey(g, this, "OK");
                // messageSent is set only here, during a paint, so the right soft key starts
                // leaving the screen only after the result has been drawn at least once.
                messageSent = true;
            }
            msg = context.font.wrap(msg, 130);
            lines = StringUtils.split("\n", msg);
            // Centres the wrapped block vertically, using lineHeight + 3 per line.
            y = (getHeight() - (lines.length * (context.font.lineHeight + 3))) / 2;
            for (int z = 0; z < lines.length; z++) {
                context.font.drawString(g, lines[z], (getWidth() - context.font.stringWidth(lines[z])) / 2, y);
                y += context.font.lineHeight + 3;
            }
        } else {
            context.drawLeftKey(g, this, "Back");
            context.drawRightKey(g, this, "Continue");
        }
    }

    /**
     * Joins the non-blank boxes in order, so gaps close up. At least 11 digits are required: the
     * prefilled 0 and 7 plus nine more gives 11 and sends, while fewer shows the invalid-number
     * dialog and sends nothing.
     */
    private void sendNumber() {
        String number = "";
        for (int a = 0; a < digits.length; a++) {
            if (digits[a] >= 0) {
                number += Integer.toString(digits[a]);
            }
        }
        if (number.length() < 11) {
            invalidNumber = true;
            showDialog = true;
            return;
        }
        invalidNumber = false;
        showDialog = true;
        String message = null;
        // Chooses the text first by loader.petState (0, 1, 2, 4 and 3 each have cases) and then by
        // item counts. In state 0, drugLevel < 100 is tested before drugLevel > 1000.
        if (loader.petState == 0) {
            if (loader.countOf("cat shampoo") == 0) {
                message = "I've pissed my pants, clean it up!";
            } else if (loader.drugLevel < 100) {
                message = "I need more drugs!";
            } else if (loader.countOf("skateboard") == 0) {
                message = "I need a new syringe, mine's dirty, go visit the dealer!";
            } else if (loader.drugLevel > 1000) {
                message = "I need a fix!";
            } else {
                message = "I need some Ecstasy, I'm feeling depressed!";
            }
        } else if (loader.petState == 1) { 
			if (loader.countOf("toy mouse") == 0) {
                message = "I'm totally mashed, sorted!";
            } else {
                message = "The voices!!";
            }	
		} else if (loader.petState == 2) {
			if (loader.countOf("vegetable pie") == 0) {
				message = "Are you spying on me? What did you just say? Help me I'm paranoid!";
            } else {
                message = "I'm hungry, sort me out with a line of coke or some e to make the hunger stop!";
            }	
		}
		 else {
            if (loader.petState == 4) {
                if (loader.countOf("running shoes") == 0) {
                    message = "I'm on a savage comedown, I need some cocaine to sort my head out!";
                } else {
                    message = "Im feeling sick, I need a smoke!";
                }
            } else {
                if (loader.petState == 3) {
                    message = "I'm getting some wicked visuals, feed me more drugs!";
                } else {
                    // Any other state picks between two texts on context.randomInt(100) < 50.
                    if (context.randomInt(100) < 50) {
                        message = "You're not looking after me properly, you need to try harder!";
                    } else {
                        message = "Wohooo im happy!";
                    }
                }
            }
        }
        // A fresh sender per send means an old status does not carry over into the new dialog, and
        // cancel acts on the current send.
        sender = new SmsSender();
        sender.configure(number, message);
        sender.start();
    }

    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        // Left soft key: code -6 normally, or -21 / 21 when context.altKeys is set. It acts only
        // with no dialog open, returning to the stats screen and saving the number.
        if ((context.altKeys == false && keyCode == -6) || (context.altKeys && (keyCode == -21 || keyCode == 21))) {
            if (invalidNumber == false && messageSent == false && showDialog == false) {
                invalidNumber = false;
                showDialog = false;
                messageSent = false;
                game.openStats();
                saveNumber();
            }
        } else {
            // Right soft key: code -7, or -22 / 22 with altKeys. In priority order it dismisses
            // the invalid notice, leaves after a shown result, cancels a send in progress, or with
            // no dialog open submits the number.
            if ((context.altKeys == false && keyCode == -7) || (context.altKeys && (keyCode == -22 || keyCode == 22))) {
                if (invalidNumber) {
                    invalidNumber = false;
                    showDialog = false;
                } else {
                    if (messageSent) {
                        showDialog = false;
                        messageSent = false;
                        game.openStats();
                        saveNumber();
                    } else {
                        if (showDialog) {
                            // Reached while the dialog is open but no result has been painted yet,
                            // which covers status 1 and a result that has not been drawn.
                            sender.cancel();
                            showDialog = false;
                            messageSent = false;
                        } else {
                            if (showDialog == false) {
                                sendNumber();
                            }
                        }
                    }
                }
            } else {
                // Digit keys are tested before the game action, so a key that maps to both enters
                // a digit.
                gameAction = getGameAction(keyCode);
                // Each digit key writes into the current box and advances, except at box 11, where
                // repeated digits overwrite the last box.
                if (keyCode == Canvas.KEY_NUM0) {
                    digits[cursor] = 0;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_NUM1) {
                    digits[cursor] = 1;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_NUM2) {
                    digits[cursor] = 2;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_NUM3) {
                    digits[cursor] = 3;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_NUM4) {
                    digits[cursor] = 4;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_NUM5) {
                    digits[cursor] = 5;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_NUM6) {
                    digits[cursor] = 6;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_NUM7) {
                    digits[cursor] = 7;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_NUM8) {
                    digits[cursor] = 8;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_NUM9) {
                    digits[cursor] = 9;
                    if (cursor < 11) {
                        cursor++;
                    }
                } else if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
                    digits[cursor] = -1;
                } else if (gameAction == Canvas.LEFT) {
                    if (cursor == 0) {
                        cursor = 11;
                    } else {
                        cursor--;
                    }
                } else if (gameAction == Canvas.RIGHT) {
                    if (cursor == 11) {
                        cursor = 0;
                    } else {
                        cursor++;
                    }
                }
            }
        }
    }

    /**
     * Fills one box per character of the saved string and blanks the boxes past its end. Because
     * saveNumber drops blanks, a saved "0770" fills boxes 0 to 3 and leaves the rest blank. A
     * non-digit character throws in the inner try and leaves that box unchanged.
     */
    private void loadSavedNumber() {
        try {
            if (DataStore.exists("mobnum")) {
                byte[] data = DataStore.read("mobnum");
                String n = DataStore.read(data);
                for (int x = 0; x < digits.length; x++) {
                    try {
                        if (n.length() > x) {
                            digits[x] = Integer.parseInt(String.valueOf(n.charAt(x)));
                        } else {
                            digits[x] = -1;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blank boxes are dropped, so only the entered digits are stored, in order.
     */
    private void saveNumber() {
        try {
            String n = "";
            for (int p = 0; p < digits.length; p++) {
                if (digits[p] >= 0) {
                    n += Integer.toString(digits[p]);
                }
            }
            DataStore.save(n, "mobnum");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a thread only when none is recorded, so repeated show events do not stack repaint
     * loops.
     */
    private void startRepaintThread() {
        if (repaintThread == null) {
            repaintThread = new Thread(this);
            repaintThread.start();
        }
    }

    /**
     * Nulling the field stops the loop once it finishes its current pass and sleep.
     */
    private void stopRepaintThread() {
        repaintThread = null;
    }

    /**
     * Repaints about every 50ms so the dialog follows sender.status while a send is in progress.
     */
    public final void run() {
        final Thread currentThread = Thread.currentThread();
        // The identity check lets an old thread exit even if a newer one has since been stored in
        // the field.
        while (repaintThread == currentThread) {
            repaint();
            // Waits for the pending paint to finish before sleeping, so each 50 ms pass draws
            // once.
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Tied to visibility: repainting runs only while the canvas is shown, and hideNotify stops it.
     */
    public final void showNotify() {
        startRepaintThread();
    }

    public final void hideNotify() {
        stopRepaintThread();
    }
}
