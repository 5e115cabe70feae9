/*
 * Runs a timed key-matching minigame on a full-screen canvas. After an intro screen, a background
 * thread ticks every 50 ms and moves a strength value between 0 and 4999 by a step that shrinks
 * each tick and grows when the player presses the displayed digit. paint draws one of five frames
 * chosen from strength, then either the intro, a countdown, or a results panel. keyPressed moves
 * the game from intro to play to results and passes scores to the inventory. The loop runs only
 * while gameThread still refers to it, so clearing that field stops it, and loadResources must run
 * before paint because it fills the images paint draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EatCanvas extends Canvas implements Runnable {

	private MobilePet midlet = null;
	private GameContext engine = null;
	private ResourceLoader inventory = null;
	private String introText = "Its time to get high, the faster you roll the quicker you can get stoned!\n\nPress Any Key To Start";
	private boolean showingIntro = true;
	/**
	 * One frame per thousand of strength, so strength / 1000 picks index 0 to 4 while strength
	 * stays within 0 to 4999.
	 */
	private Image[] trainFrames = new Image[5];
	private int strength = 0;
	/**
	 * How far strength moves per tick: it starts at 1000 with the towel item and 0 without, loses
	 * 15 or 20 per tick, and gains 250 or 200 per correct key, up to 1000.
	 */
	private int strengthStep = 0;
	/**
	 * Each active tick adds the current step here and adds 1000 to totalPossible, so scoreTotal *
	 * 100 / totalPossible is the average step as a percentage; for example, steps of 1000 and 500
	 * give 1500 * 100 / 2000 = 75.
	 */
	private int scoreTotal = 0;
	private int totalPossible = 0;
	private boolean resultShown, strengthRising = true;
	private Image buttonUpImage, buttonDownImage, panelImage, redButtonImage;
	private Image greenDownImage, moneyImage;
	private long startTime = 0L;
	/**
	 * Game length; both run and paint measure wall-clock time from startTime against this.
	 */
	private long durationSeconds = 30L;
	private boolean finished = false;
	private Thread gameThread = null;
	private int frameCount = 0;
	/**
	 * The digit the player must press next; it is shown on the button and re-rolled after each
	 * correct press.
	 */
	private int selectedDigit = 1;
	private boolean hasTowel = false;
	/**
	 * Always half the percentage score, recomputed on every key press.
	 */
	private int bonus = 0;
	private Image resultImage = null;

	public EatCanvas(MobilePet midlet, ResourceLoader inventory,
			GameContext engine) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.engine = engine;
		this.inventory = inventory;
		this.showingIntro = true;
		resetGame();
	}

	@SuppressWarnings("static-access")
	public final void loadResources() {
		if (engine.debug)
			engine.log("EatCanvas.loadResources()", true);

		// load images
		for (int i = 0; i < trainFrames.length; i++) {
			trainFrames[i] = engine.loadImage("/games/train/" + i + ".png");
		}
		buttonUpImage = engine.loadImage("/games/train/button_up.png");
		buttonDownImage = engine.loadImage("/games/train/button_down.png");
		panelImage = engine.loadImage("/game_panel.png");
		engine.loadImage("/games/green_up.png");
		greenDownImage = engine.loadImage("/games/green_down.png");
		redButtonImage = engine.loadImage("/games/red_up.png");
		engine.loadImage("/games/red_down.png");
		moneyImage = engine.loadImage("/money.png");

		// sound
		engine.preloadSound("beep");

		if (engine.debug)
			engine.log("EatCanvas.loadResources(): Resources loaded.",
					true);
	}

	@SuppressWarnings("static-access")
	public final void purgeResources() {
		// resetGame also clears gameThread, so a running loop exits at its next check.
		resetGame();
		if (engine.debug)
			engine.log("EatCanvas.purgeResources()", true);

		gameThread = null;

		for (int i = 0; i < trainFrames.length; i++) {
			trainFrames[i] = null;
		}
		buttonUpImage = null;
		resultImage = null;
		buttonDownImage = null;
		panelImage = null;
		redButtonImage = null;
		greenDownImage = null;
		moneyImage = null;

		if (engine.gcEnabled)
			System.gc();

		if (engine.debug)
			engine.log("EatCanvas.purgeResources(): Resources purged.",
					true);
	}

	public static boolean isResourcesPurged() {
		return true;
	}

	public final void run() {
		Thread ct = Thread.currentThread();

		// The loop continues only while gameThread is this thread, so resetGame, stopThread, or a
		// newer thread ends this one after its current pass.
		while (gameThread == ct) {
			if (!showingIntro) {
				long currentTime = System.currentTimeMillis();
				// Once 30 s have passed since startTime, the game is flagged finished, but the
				// rest of this pass still runs, so strength moves once more and one repaint shows
				// the results.
				if (currentTime >= startTime + durationSeconds * 1000) {
					gameThread = null; // ends the loop
					finished = true;
					engine.playSound("fanfare");
				}
				// Strength bounces between the limits, and a tick that reaches a limit only flips
				// direction and clamps while still counting the step. For example, 4500 plus a
				// step of 1000 gives 5500, clamped to 4999, and the next tick turns it downward.
				if (strengthRising) {
					if (strength >= 4999) {
						engine.playSound("click");
						strengthRising = false;
						strength = 4999;
						scoreTotal += strengthStep;
					} else {
						strength += strengthStep;
						scoreTotal += strengthStep;
						if (strength >= 5000)
							strength = 4999;
					}
				} else {
					if (strength <= 0) {
						strengthRising = true;
						strength = 0;
						scoreTotal += strengthStep;
					} else {
						strength -= strengthStep;
						scoreTotal += strengthStep;
						if (strength < 0)
							strength = 0;
					}
				}

				totalPossible += 1000;

				frameCount++;
			}
			repaint();
			// serviceRepaints waits for paint to finish, so each pass draws one frame before
			// sleeping.
			serviceRepaints();

			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}

			// The step decays after the sleep and never drops below 0. With the towel, a starting
			// step of 1000 falls to 0 after 67 untouched ticks, about 3.4 s.
			if (!showingIntro) {
				if (hasTowel)
					strengthStep -= 15;
				else
					strengthStep -= 20;

				if (strengthStep < 0)
					strengthStep = 0;
			}
		}
	}

	public final void startGame() {
		// resetGame nulls gameThread first, so this check always passes and a fresh thread starts;
		// any earlier thread sees the field change and stops.
		resetGame();
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	private void stopThread() {
		gameThread = null;
	}

	public final void resetGame() {
		gameThread = null;
		finished = false;
		resultShown = false;
		frameCount = 0;
		scoreTotal = 0;
		totalPossible = 0;
		strengthStep = 0;
		selectedDigit = 1;
		showingIntro = true;
		// The play clock is set again when the player leaves the intro in keyPressed, so this
		// value only covers the intro.
		startTime = System.currentTimeMillis();
		// check if user has sports towel.
		if (inventory.countOf("sports towel") > 0) {
			hasTowel = true;
			strengthStep = 1000;
		} else
			hasTowel = false;
	}

	// begin paint(Graphics)
	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());

		midlet.background.draw(g);
		// The clip is reset after the background draws so the rest of the scene covers the whole
		// screen.
		g.setClip(0, 0, getWidth(), getHeight());

		// draw train foreground
		int imgWidth = trainFrames[strength / 1000].getWidth();
		int imgHeight = trainFrames[strength / 1000].getHeight();
		int x = (getWidth() - imgWidth) / 2;
		int y = (getHeight() - imgHeight) / 2;
		g.drawImage(trainFrames[strength / 1000], x, y, Graphics.TOP
				| Graphics.LEFT);

		// draw button
		if (!showingIntro && !finished) {
			int imgWidth2 = buttonUpImage.getWidth();
			int imgHeight2 = buttonUpImage.getHeight();
			int x2 = (getWidth() - imgWidth2) / 2;
			int y2 = getHeight() - imgHeight2 - 5;

			// Bit 4 of frameCount flips every four ticks, so the button alternates up and down
			// every 200 ms, and the digit shifts 2 px in the down state.
			if ((frameCount & 4) == 4) {
				g.drawImage(buttonUpImage, x2, y2, Graphics.TOP | Graphics.LEFT);
				engine.digitDisplay.drawString(g, Integer.toString(selectedDigit),
						x2 + 10, y2 + 8);
			} else {
				g.drawImage(buttonDownImage, x2, y2, Graphics.TOP
						| Graphics.LEFT);
				engine.digitDisplay.drawString(g, Integer.toString(selectedDigit),
						x2 + 10 + 2, y2 + 8 + 2);
			}
		}

		g.setClip(0, 0, getWidth(), getHeight());

		// draw the bar at the top
		x = (getWidth() - engine.headerImage.getWidth()) >> 1;
		g.drawImage(engine.headerImage, x, 2, Graphics.TOP | Graphics.LEFT);

		if (showingIntro) {
			y = (2 + (engine.headerImage.getHeight()) + 3);
			g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
			y += 15;
			// The intro text is wrapped to 130 px, split on newlines, and each line is centred.
			String[] text = StringUtils.split("\n", engine.font.wrap(introText, 130));

			for (int i = 0; i < text.length; i++) {
				engine.font.drawString(g, text[i],
						(getWidth() - engine.font.stringWidth(text[i])) / 2, y);
				y += engine.font.lineHeight + 2;
			}
			engine.font.drawString(
					g,
					"Roll a Joint",
					(getWidth() - engine.font.stringWidth("Roll a Joint")) >> 1,
					13);
			engine.drawLeftKey(g, this, "Menu");
		} else if (resultShown) {
			y = (2 + (engine.headerImage.getHeight()) + 3);
			g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
			engine.font.drawString(g, "Roll a Joint Over!",
					(getWidth() - engine.font.stringWidth("Roll a Joint Over!")) >> 1,
					13);
			y += 15;
			g.drawImage(resultImage, ((getWidth() / 2) - (resultImage
					.getWidth() / 2)), y - 8, Graphics.TOP | Graphics.LEFT);
			engine.drawLeftKey(g, this, "Menu");
			engine.drawRightKey(g, this, "Continue");
		} else {
			if (!finished) {
				// Whole seconds elapsed are subtracted from 30; for example, 12.7 s elapsed shows
				// "Time: 18".
				long timeLeft = (System.currentTimeMillis() - startTime) / 1000;
				timeLeft = durationSeconds - timeLeft;
				String timeStr = "Time: " + timeLeft;
				engine.font.drawString(g, timeStr,
						(getWidth() - engine.font.stringWidth(timeStr)) >> 1, 13);
				engine.drawLeftKey(g, this, "Menu");
			} else {
				engine.font.drawString(g, "Roll a Joint Over!",
						(getWidth() - engine.font.stringWidth("Roll a Joint Over!")) >> 1,
						13);
				engine.drawLeftKey(g, this, "Menu");
				engine.drawRightKey(g, this, "Continue");

				y = (2 + (engine.headerImage.getHeight()) + 3);
				g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
				y += 15;

				// Labels are indented 15 px into the panel, with values 60 px further right.
				x += 15;
				engine.font.drawString(g, "RESULTS",
						(getWidth() - engine.font.stringWidth("RESULTS")) / 2, y);
				y += engine.font.lineHeight + 10;
				// Money shows half this percentage, matching what keyPressed pays.
				int score = (scoreTotal * 100) / totalPossible;
				engine.font.drawString(g, "Power", x, y);
				engine.font.drawString(g, score + "%", x + 60, y);
				y += engine.font.lineHeight + 5;
				engine.font.drawString(g, "Money", x, y);
				g.drawImage(moneyImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
				engine.font.drawString(g, Integer.toString(score / 2), x + 60
						+ moneyImage.getWidth() + 3, y);
				y += engine.font.lineHeight + 5;
				engine.font.drawString(g, "Sickness", x, y);
				g.drawImage(greenDownImage, x + 60, y, Graphics.TOP
						| Graphics.LEFT);
				y += engine.font.lineHeight + 5;
				engine.font.drawString(g, "Sadness", x, y);
				g.drawImage(greenDownImage, x + 60, y, Graphics.TOP
						| Graphics.LEFT);
				y += engine.font.lineHeight + 5;
				engine.font.drawString(g, "Paranoia", x, y);
				g.drawImage(redButtonImage, x + 60, y, Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	// end paint(Graphics)

	// begin Canvas callbacks and events
	public final void keyPressed(int keyCode) {
		// The score is computed before any branch; if the division throws, such as when
		// totalPossible is still 0, score stays 0.
		int score = 0;
		try {
			score = (scoreTotal * 100) / totalPossible;
		} catch (Exception e) {
		}
		bonus = score / 2;

		// Left soft key is -6 normally, or -21/21 with altKeys. It records scores only once
		// finished and not yet recorded by Continue, then leaves to the stats screen.
		if ((engine.altKeys == false && keyCode == -6)
				|| (engine.altKeys == true && (keyCode == -21 || keyCode == 21))) {
			if (finished && !resultShown) {
				// record score
				inventory.recordScore(score);
				inventory.addMoney(bonus);
			}
			stopThread();
			midlet.openStats();
		} else if ((engine.altKeys == false && keyCode == -7)
				|| (engine.altKeys == true && (keyCode == -22 || keyCode == 22))) {
			if (finished) {
				if (resultShown) {
					stopThread();
					midlet.openStats();
				} else {
					// record score
					inventory.recordScore(score);
					inventory.addMoney(bonus);
					// Below 33 is low, 33 to 65 is medium, and 66 or more is high; for example, 70
					// picks "high".
					String finalScore = "low";
					if (score >= 33)
						finalScore = "medium";
					if (score >= 66)
						finalScore = "high";
					resultShown = true;
					try {
						resultImage = Image.createImage("/games/result/"
								+ finalScore + ".png");
					} catch (Exception e) {
					}
					repaint();
				}
			}
		} else {
			// The first ordinary key leaves the intro and restarts the clock, so the 30 s begin
			// here.
			if (showingIntro) {
				showingIntro = false;
				startTime = System.currentTimeMillis();
			} else {
				// Only the key matching selectedDigit counts; any other key does nothing.
				if (keyCode == Canvas.KEY_NUM0 && selectedDigit == 0
						|| keyCode == Canvas.KEY_NUM1 && selectedDigit == 1
						|| keyCode == Canvas.KEY_NUM2 && selectedDigit == 2
						|| keyCode == Canvas.KEY_NUM3 && selectedDigit == 3
						|| keyCode == Canvas.KEY_NUM4 && selectedDigit == 4
						|| keyCode == Canvas.KEY_NUM5 && selectedDigit == 5
						|| keyCode == Canvas.KEY_NUM6 && selectedDigit == 6
						|| keyCode == Canvas.KEY_NUM7 && selectedDigit == 7
						|| keyCode == Canvas.KEY_NUM8 && selectedDigit == 8
						|| keyCode == Canvas.KEY_NUM9 && selectedDigit == 9)

				{
					selectedDigit = engine.randomInt(10);
					if (hasTowel) {
						// With the towel, a step below 750 gains 250, otherwise it becomes 1000;
						// for example, 700 becomes 950, and the next correct press makes it 1000.
						// Without the towel, a step below 800 gains 200, otherwise it also becomes 1000.
						if (strengthStep < 750)
							strengthStep += 250;
						else
							strengthStep = 1000;
					} else {
						if (strengthStep < 800)
							strengthStep += 200;
						else
							strengthStep = 1000;
					}
				}
			}
		}

	}

	public final void keyReleased(int keyCode) {
	}
}
