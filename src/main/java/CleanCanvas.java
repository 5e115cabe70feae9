/*
 * Runs a timed aiming mini-game on a full-screen MIDP canvas. A background thread started by
 * startThread ticks about every 50 ms: it ends the round once durationSeconds have passed since
 * startTime, counts down the hit cooldown, moves the needle from the held direction flags and
 * repaints. Key presses move between the title, play and end screens, set the direction flags and
 * call strike, which scores a hit when the wobbling needle tip falls inside the vein image. The
 * tick thread and strike share hitState, hitCooldown and pendingHit under the canvas lock, so a
 * new vein is placed only after the cooldown runs out. The end screens turn score over attempts
 * into a percentage, which is passed to the resource loader along with a money amount.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * paint picks the screen by testing the flags in this order: showTitle, showResult, showOver, then
 * play while timeUp is false, and otherwise the results table.
 */
public final class CleanCanvas extends Canvas implements Runnable {
    private MobilePet midlet = null;
    private ResourceLoader resourceLoader = null;
    private GameContext gameContext = null;
    /**
     * Wrapped by the font at a width of 130 and split on newline characters when the title screen
     * is painted.
     */
    private String instructions = "Hit the vein accurately to get your fix. The better you do the harder it will get!\n\nPress Any Key To Start";
    private boolean showTitle = true;
    /**
     * The running tick thread. run keeps looping only while this field still refers to the current
     * thread, so setting it to null stops the loop after the current tick.
     */
    private Thread thread = null;
    private boolean showResult;
    private boolean showOver;
    private Image resultImage;
    /**
     * Half of the hit percentage, recomputed on every key press.
     */
    private int money = 0;
    // Offsets around a circle that make the needle wobble
    private int[][] orbit = {{5, 0}, {4, 1}, {3, 3}, {1, 4}, {0, 5}, {-1, 4}, {-3, 3}, {-4, 1}, {-5, 0}, {-4, -1}, {-3, -3}, {-1, -4}, {0, -5}, {1, -4}, {3, -3}, {4, -1}};
    /**
     * Current entry of orbit. It advances by the wobble step on each play frame and is wrapped
     * back into 0 to 15.
     */
    private int orbitIndex = 0;
    /**
     * Vein offset from the play area corner at (15, 55). x comes from randomValue(35) and y from
     * randomValue(102).
     */
    private int[] veinPos = new int[2];
    /**
     * Set by strike so that the tick thread places a new vein once the cooldown has run out.
     */
    private boolean pendingHit = false;
    private Image gamePanel;
    private Image redUp;
    private Image greenDown;
    private Image moneyImage;
    private Image bodyImage;
    private Image needleImage;
    private Image veinImage;
    private Image[] feedbackImages = new Image[2];
    /**
     * Needle tip position, which moveNeedle keeps within x 15 to 75 and y 55 to 280. The needle
     * image is drawn above the tip.
     */
    private int needleX;
    private int needleY;
    /**
     * Wobble displacement from the last painted frame. strike uses it, so a hit is judged where
     * the needle was last drawn.
     */
    private int offsetX;
    private int offsetY;
    /**
     * 0 while aiming, 1 after a hit and 2 after a miss. drawGame uses hitState - 1 to pick the
     * good or bad feedback picture.
     */
    private int hitState = 0;
    private int hitCooldown = 0;
    private int score;
    private int attempts;
    /**
     * Pixels the needle moves on each tick while a direction is held.
     */
    private int speed;
    private boolean moveRight;
    private boolean moveLeft;
    private boolean moveUp;
    private boolean moveDown;
    /**
     * Set to 1 on reset. The result screen shows Done instead of Continue once this reaches 3.
     */
    private int level;
    private long durationSeconds = 60;
    private long startTime = 0;
    private long finalScore = 0;
    private boolean timeUp = false;

    /**
     * gameContext is assigned before resetGame runs, because resetGame places a vein through
     * gameContext.randomInt. Images are not loaded here, so loadResources must be called before
     * the canvas is painted.
     */
    public CleanCanvas(MobilePet midlet, ResourceLoader resourceLoader, GameContext gameContext) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.gameContext = gameContext;
        this.resourceLoader = resourceLoader;
        this.resetGame();
    }

    /**
     * Loads the images that paint draws and strike measures through GameContext.loadImage, and
     * preloads one sound.
     */
    public final void loadResources() {
        if (this.gameContext.debug) {
            this.gameContext.log("CleanCanvas.loadResources()", true);
        }

        this.gamePanel = GameContext.loadImage("/game_panel.png");
        GameContext.loadImage("/games/green_up.png");
        this.greenDown = GameContext.loadImage("/games/green_down.png");
        this.redUp = GameContext.loadImage("/games/red_up.png");
        GameContext.loadImage("/games/red_down.png");
        this.moneyImage = GameContext.loadImage("/money.png");
        this.needleImage = GameContext.loadImage("/games/dis/needle.png");
        this.bodyImage = GameContext.loadImage("/games/dis/body.png");
        this.veinImage = GameContext.loadImage("/games/dis/vein.png");
        this.feedbackImages[0] = GameContext.loadImage("/games/dis/good.png");
        this.feedbackImages[1] = GameContext.loadImage("/games/dis/bad.png");

        this.gameContext.preloadSound("bad");
        if (this.gameContext.debug) {
            this.gameContext.log("CleanCanvas.loadResources(): Resources loaded.", true);
        }

    }

    /**
     * Resets the game, which also clears thread so a running tick loop ends, then drops the image
     * references so they can be collected. After this, loadResources is needed again before
     * painting.
     */
    public final void purgeResources() {
        this.resetGame();
        if (this.gameContext.debug) {
            this.gameContext.log("CleanCanvas.purgeResources()", true);
        }

        this.thread = null;
        this.resultImage = null;
        this.gamePanel = null;
        this.redUp = null;
        this.greenDown = null;
        this.moneyImage = null;
        this.veinImage = null;
        this.needleImage = null;
        this.bodyImage = null;
        this.feedbackImages[1] = null;
        this.feedbackImages[0] = null;
        if (this.gameContext.gcEnabled) {
            System.gc();
        }

        if (this.gameContext.debug) {
            this.gameContext.log("CleanCanvas.purgeResources(): Resources purged.", true);
        }

    }

    /**
     * Returns true unconditionally, without checking the image fields.
     */
    public static boolean isResourcesPurged() {
        return true;
    }

    public final void run() {
        Thread current = Thread.currentThread();

        // The loop exits once thread has been replaced or cleared by stopThread, resetGame or the
        // timeout below.
        while (this.thread == current) {
            try {
                // The clock is checked only during play. startTime is reset when the title screen
                // is dismissed, so time spent on the title does not count.
                if (!this.showTitle && !this.showResult && !this.timeUp) {
                    long now = System.currentTimeMillis();
                    // With durationSeconds 60 and startTime t, the round ends on the first tick at
                    // or after t + 60000 ms. Clearing thread here ends the loop after the current
                    // pass, so the repaint below still draws the results table.
                    if (now >= this.startTime + this.durationSeconds * 1000L) {
                        this.thread = null;
                        this.timeUp = true;
                        this.gameContext.playSound("fanfare");
                    }
                }

                // Each tick is about 50 ms, so a cooldown of 20 holds the hit or miss picture for
                // about a second. After that a new vein is placed. A strike waits for this step.
                synchronized (this) {
                    if (this.hitCooldown > 0) {
                        --this.hitCooldown;
                    } else {
                        this.hitState = 0;
                        if (this.pendingHit) {
                            this.placeVein();
                            this.pendingHit = false;
                        }
                    }
                }

                this.moveNeedle();
                this.repaint();
                // serviceRepaints blocks until paint has run, so each tick's state is drawn before
                // the next tick changes it.
                this.serviceRepaints();
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Left wins over right, and up over down, when both are held. Horizontal and vertical moves
     * combine into diagonals. With speed 4 and x at 73, moving right gives 77, which is clamped to
     * 75.
     */
    private void moveNeedle() {
        if (this.moveLeft) {
            this.needleX -= this.speed;
        } else if (this.moveRight) {
            this.needleX += this.speed;
        }

        if (this.moveUp) {
            this.needleY -= this.speed;
        } else if (this.moveDown) {
            this.needleY += this.speed;
        }

        if (this.needleX > 75) {
            this.needleX = 75;
        }

        if (this.needleX < 15) {
            this.needleX = 15;
        }

        if (this.needleY > 280) {
            this.needleY = 280;
        }

        if (this.needleY < 55) {
            this.needleY = 55;
        }

    }

    /**
     * resetGame clears thread, so a new tick thread is always started here. Any earlier loop stops
     * because its thread no longer matches the field.
     */
    public final void startThread() {
        this.resetGame();
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    private void stopThread() {
        this.thread = null;
    }

    /**
     * Every placement counts as one attempt, including the one made by resetGame. That keeps
     * attempts at least 1 for the percentage divisions. It also means 7 hits from 7 strikes, once
     * the last vein has been placed, gives 7 * 100 / 8 = 87.
     */
    private void placeVein() {
        int veinX = this.randomValue(35);
        int veinY = this.randomValue(102);
        this.veinPos[0] = veinX;
        this.veinPos[1] = veinY;
        ++this.attempts;
    }

    /**
     * Returns to the title screen with score 0, a fresh vein (attempts 1), the needle at (38,
     * 120), speed 4 and no held directions. Clearing thread stops any running tick loop.
     */
    public final void resetGame() {
        this.attempts = 0;
        this.showOver = false;
        this.pendingHit = false;
        this.score = 0;
        this.veinPos = new int[2];
        this.placeVein();
        this.showResult = false;
        this.speed = 4;
        this.moveDown = false;
        this.moveUp = false;
        this.moveLeft = false;
        this.moveRight = false;
        this.needleX = 38;
        this.needleY = 120;
        this.level = 1;
        this.timeUp = false;
        this.showTitle = true;
        this.startTime = System.currentTimeMillis();
        this.thread = null;
    }

    public final void paint(Graphics graphics) {
        // The screen is filled white before each frame. Anchor 20 is TOP|LEFT throughout.
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // panelX centres the header image. Every screen except play reuses the same body, header
        // and panel layout.
        int panelX = (this.getWidth() - this.gameContext.headerImage.getWidth()) / 2;
        int top = 2;
        int y = 0;
        String[] lines;
        int lineIndex;
        if (this.showTitle) {
            graphics.drawImage(this.bodyImage, 0, 0, 20);
            graphics.drawImage(this.gameContext.headerImage, panelX, top, 20);
            // The panel sits 35 pixels below the header, and the text starts 15 pixels into the
            // panel.
            y = top + (this.gameContext.headerImage.getHeight() + 35);
            graphics.drawImage(this.gamePanel, panelX, y, 20);
            y += 15;
            lines = StringUtils.split("\n", this.gameContext.font.wrap(this.instructions, 130));

            for(lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
                this.gameContext.font.drawString(graphics, lines[lineIndex], (this.getWidth() - this.gameContext.font.stringWidth(lines[lineIndex])) / 2, y);
                y += this.gameContext.font.lineHeight + 2;
            }

            // Subtraction binds tighter than the shift, so this halves the width difference to
            // centre the title.
            this.gameContext.font.drawString(graphics, "Inject Heroin", this.getWidth() - this.gameContext.font.stringWidth("Inject Heroin") >> 1, 13);
            this.gameContext.drawLeftKey(graphics, this, "Menu");
        } else if (this.showResult) {
            graphics.drawImage(this.bodyImage, 0, 0, 20);
            graphics.drawImage(this.gameContext.headerImage, panelX, top, 20);
            y = top + (this.gameContext.headerImage.getHeight() + 35);
            graphics.drawImage(this.gamePanel, panelX, y, 20);
            this.gameContext.font.drawString(graphics, "Result", this.getWidth() - this.gameContext.font.stringWidth("Result") >> 1, 13);
            y += this.gameContext.headerImage.getHeight();
            this.gameContext.font.drawString(graphics, "score: " + this.finalScore, this.getWidth() - this.gameContext.font.stringWidth("score: " + this.finalScore) >> 1, 60);
            this.gameContext.drawLeftKey(graphics, this, "Menu");
            if (this.level < 3) {
                this.gameContext.drawRightKey(graphics, this, "Continue");
            } else {
                this.gameContext.drawRightKey(graphics, this, "Done");
            }
        } else if (this.showOver) {
            graphics.drawImage(this.bodyImage, 0, 0, 20);
            graphics.drawImage(this.gameContext.headerImage, panelX, top, 20);
            y = top + (this.gameContext.headerImage.getHeight() + 35);
            graphics.drawImage(this.gamePanel, panelX, y, 20);
            this.gameContext.font.drawString(graphics, "Inject Heroin Over!", this.getWidth() - this.gameContext.font.stringWidth("Inject Heroin Over!") >> 1, 13);
            y += 15;
            // resultImage is loaded in keyPressed right after showOver is set. It is centred
            // horizontally and raised 8 pixels.
            graphics.drawImage(this.resultImage, this.getWidth() / 2 - this.resultImage.getWidth() / 2, y - 8, 20);
            this.gameContext.drawRightKey(graphics, this, "Continue");
        } else if (!this.timeUp) {
            this.drawGame(graphics);
            // Time left is recomputed from the clock on every frame in whole seconds. For example,
            // 12.5 s elapsed out of 60 shows 48.
            long elapsedSeconds = (System.currentTimeMillis() - this.startTime) / 1000L;
            this.gameContext.font.drawString(graphics, "Time: " + (this.durationSeconds - elapsedSeconds), 118, 238);
            this.gameContext.font.drawString(graphics, "Score: " + this.score, 118, 248);
            this.gameContext.drawLeftKey(graphics, this, "Menu");
        } else {
            // Results table shown after time runs out, until Continue switches to the showOver
            // picture.
            graphics.drawImage(this.bodyImage, 0, 0, 20);
            graphics.drawImage(this.gameContext.headerImage, panelX, top, 20);
            y = top + (this.gameContext.headerImage.getHeight() + 35);
            graphics.drawImage(this.gamePanel, panelX, y, 20);
            this.gameContext.font.drawString(graphics, "Inject Heroin Over!", this.getWidth() - this.gameContext.font.stringWidth("Inject Heroin Over!") >> 1, 13);
            this.gameContext.drawRightKey(graphics, this, "Continue");
            this.gameContext.drawLeftKey(graphics, this, "Menu");
            y += 15;
            // Row labels are indented 15 pixels, and their values are drawn 60 pixels further
            // right.
            panelX += 15;
            this.gameContext.font.drawString(graphics, "RESULTS", (this.getWidth() - this.gameContext.font.stringWidth("RESULTS")) / 2, y);
            y += this.gameContext.font.lineHeight + 10;
            // Hit rate as a whole percentage. For example, 7 hits over 10 attempts gives 70. Half
            // of it is shown as the money figure, what Continue pays.
            int percent = this.score * 100 / this.attempts;
            this.gameContext.font.drawString(graphics, "Injections", panelX, y);
            this.gameContext.font.drawString(graphics, percent + "%", panelX + 60, y);
            y += this.gameContext.font.lineHeight + 5;
            this.gameContext.font.drawString(graphics, "Money", panelX, y);
            graphics.drawImage(this.moneyImage, panelX + 60, y, 20);
            this.gameContext.font.drawString(graphics, Integer.toString(percent / 2), panelX + 60 + this.moneyImage.getWidth() + 3, y);
            y += this.gameContext.font.lineHeight + 5;
            this.gameContext.font.drawString(graphics, "Sadness", panelX, y);
            graphics.drawImage(this.redUp, panelX + 60, y, 20);
            y += this.gameContext.font.lineHeight + 5;
            this.gameContext.font.drawString(graphics, "Paranoia", panelX, y);
            graphics.drawImage(this.greenDown, panelX + 60, y, 20);
            y += this.gameContext.font.lineHeight + 5;
            this.gameContext.font.drawString(graphics, "Sickness", panelX, y);
            graphics.drawImage(this.redUp, panelX + 60, y, 20);
        }

    }

    /**
     * Draws the body and the vein at its offset from (15, 55), then the needle. While aiming it
     * wobbles; after a strike it is drawn pushed in at the spot where it was struck.
     */
    private void drawGame(Graphics graphics) {
        graphics.drawImage(this.bodyImage, 0, 0, 20);
        int needleDrawX;
        int needleDrawY;
        if (this.hitState == 0) {
            int veinX = this.veinPos[0];
            int veinY = this.veinPos[1];
            graphics.drawImage(this.veinImage, 15 + veinX, 55 + veinY, 20);
            // The wobble gets faster and wider as the remaining time runs out
            long step = 6L - (this.startTime + this.durationSeconds * 1000L - System.currentTimeMillis()) / 10000L;
            // With 60 s in total: 55 s left gives 6 - 5 = 1, and 25 s left gives 4. Under 10 s
            // left gives 6, which is capped at 5, as are later values. Only at the very start,
            // with a full 60 s left, is the result 0, which is raised to 1.
            if (step > 5L) {
                step = 5L;
            }

            if (step <= 0L) {
                step = 1L;
            }

            // Step 1 gives amplitude 1 (up to 5 pixels off), steps 2 and 3 give 2, and steps 4 and
            // 5 give 3 (up to 15 pixels).
            int amplitude = (int)(step / 2L + 1L);
            this.offsetX = amplitude * this.orbit[this.orbitIndex][0];
            this.offsetY = amplitude * this.orbit[this.orbitIndex][1];
            // The index moves step entries around the 16-point circle on each frame. A single
            // subtraction of 16 is enough because step is at most 5.
            this.orbitIndex = (int)(this.orbitIndex + step);
            if (this.orbitIndex > this.orbit.length - 1) {
                this.orbitIndex -= this.orbit.length;
            }

            needleDrawX = this.needleX + this.offsetX;
            // The image is drawn with its bottom edge at the tip, so the tip minus the image
            // height gives the top.
            needleDrawY = this.needleY - this.needleImage.getHeight() + this.offsetY;
            graphics.drawImage(this.needleImage, needleDrawX, needleDrawY, 20);
        } else {
            // hitState is 1 or 2 here, selecting the good or bad picture.
            int feedbackIndex = this.hitState - 1;
            graphics.drawImage(this.feedbackImages[feedbackIndex], 0, 0, 20);
            int veinX = this.veinPos[0];
            int veinY = this.veinPos[1];
            graphics.drawImage(this.veinImage, 15 + veinX, 55 + veinY, 20);
            // Clip so the needle looks pushed into the arm
            graphics.setClip(this.needleX + this.offsetX, this.needleY - this.needleImage.getHeight() + this.offsetY, this.needleImage.getWidth(), this.needleImage.getHeight());
            // After shifting 8 left and 8 down inside the clip, the image's leftmost 8 columns and
            // bottom 8 rows are cut off.
            needleDrawX = this.needleX + this.offsetX - 8;
            needleDrawY = this.needleY - this.needleImage.getHeight() + this.offsetY + 8;
            graphics.drawImage(this.needleImage, needleDrawX, needleDrawY, 20);
        }

        // The clip is restored to the full screen so that later drawing in paint, such as the time
        // and score text, is not cut.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    public final void keyPressed(int keyCode) {
        // The percentage is worked out on every key press. The money is half of it, so 70%
        // gives 35.
        int percent = this.score * 100 / this.attempts;
        this.money = percent / 2;
        // Normally -6 is the left soft key and -7 the right. With altKeys set, -21 or 21 is left
        // and -22 or 22 is right.
        if (!this.gameContext.altKeys && keyCode == -6 || this.gameContext.altKeys && (keyCode == -21 || keyCode == 21)) {
            if (this.timeUp && !this.showOver) {
                // Leaving from the final screen before Continue still records the result, but pays
                // only half of that money.
                this.resourceLoader.recordScore(percent);
                // At 70% the money is 35, so 17 is added here, against 35 from Continue.
                this.resourceLoader.addMoney(this.money / 2);
            }

            // Menu stops the tick loop and leaves from any screen, including the title and play.
            this.stopThread();
            this.midlet.openStats();
        } else if (!this.gameContext.altKeys && keyCode == -7 || this.gameContext.altKeys && (keyCode == -22 || keyCode == 22)) {
            // Continue does nothing before time is up. On the results table it records the score
            // and pays in full; on the showOver picture it leaves.
            if (this.timeUp) {
                if (this.showOver) {
                    this.stopThread();
                    this.midlet.openStats();
                    return;
                }

                this.resourceLoader.recordScore(percent);
                this.resourceLoader.addMoney(this.money);
                // 0 to 32 rates low, 33 to 65 medium, and 66 or more high. The rating names the
                // picture loaded from /games/result/.
                String rating = "low";
                if (percent >= 33) {
                    rating = "medium";
                }

                if (percent >= 66) {
                    rating = "high";
                }

                this.showOver = true;

                try {
                    // If this load throws, the exception is caught and ignored, and resultImage
                    // keeps its earlier value.
                    this.resultImage = Image.createImage("/games/result/" + rating + ".png");
                } catch (Exception e) {
                }

                // A repaint is requested here because the tick thread has already stopped when
                // time ran out.
                this.repaint();
            }

        } else if (this.showTitle) {
            // Any other key leaves the title and starts the clock from now.
            this.showTitle = false;
            this.startTime = System.currentTimeMillis();
        } else if (!this.showResult && !this.timeUp && this.hitCooldown <= 0) {
            // Direction keys only set flags, which moveNeedle reads on each tick and keyReleased
            // clears. No input is taken while a hit or miss picture is showing.
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == Canvas.LEFT) {
                this.moveLeft = true;
            } else if (gameAction == Canvas.RIGHT) {
                this.moveRight = true;
            } else if (gameAction == Canvas.UP) {
                this.moveUp = true;
            } else if (gameAction == Canvas.DOWN) {
                this.moveDown = true;
            } else if (gameAction == Canvas.FIRE) {
                this.strike();
            }

        }
    }

    /**
     * Synchronized with the tick thread's cooldown block, so hitState, hitCooldown and pendingHit
     * change together.
     */
    private synchronized void strike() {
        int veinX = this.veinPos[0];
        int veinY = this.veinPos[1];
        // The tip, with the last frame's wobble offset, is tested against the vein image's box in
        // screen coordinates, and the edges do not count. For example, a vein at offset (10, 40)
        // starts at (25, 95); a tip at (30, 100) gives dx 5 and dy 5, which is a hit if the image
        // is wider and taller than 5.
        int dx = this.needleX + this.offsetX - (15 + veinX);
        int dy = this.needleY + this.offsetY - (55 + veinY);
        String sound = "mouse";
        if (dx > 0 && dx < this.veinImage.getWidth() && dy > 0 && dy < this.veinImage.getHeight()) {
            ++this.score;
            this.hitState = 1;
        } else {
            this.hitState = 2;
            sound = "cathit";
        }

        // A miss also sets pendingHit, so every strike, hit or miss, gets a fresh vein and one
        // more attempt.
        this.pendingHit = true;
        this.hitCooldown = 20;
        this.gameContext.playSound(sound);
    }

    /**
     * Delegates to the shared context's random source.
     */
    private int randomValue(int range) {
        return this.gameContext.randomInt(range);
    }

    /**
     * Clears the flag for the released direction even when keyPressed ignored the press, so a held
     * direction stops on release in any state.
     */
    public final void keyReleased(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (gameAction == Canvas.LEFT) {
            this.moveLeft = false;
        } else if (gameAction == Canvas.RIGHT) {
            this.moveRight = false;
        } else if (gameAction == Canvas.UP) {
            this.moveUp = false;
        } else if (gameAction == Canvas.DOWN) {
            this.moveDown = false;
        }

    }
}
