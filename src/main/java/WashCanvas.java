/*
 * Runs a full-screen, three-attempt timed mini-game in which the player steers a cursor over a
 * triangular grid of cells, clearing each cell it touches, and then shows a results screen that
 * records a score and money. After start or nextAttempt, a background thread runs run() about
 * every 50 ms. Each tick applies velocity to the cursor, detects the end of an attempt (fall below
 * the base line, grid cleared or time up) and repaints. keyPressed moves the game through its
 * states: intro, play, end of attempt, next attempt or results, result image, then the stats
 * screen. loadResources must run before any paint, because paint dereferences the loaded images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WashCanvas extends Canvas implements Runnable {
	private MobilePet midlet = null;
	private ResourceLoader loader = null;
	private GameContext context = null;
	/**
	 * The loop in run keeps going only while this field still refers to its own thread, so setting
	 * it to null (stopThread, reset, time-up) ends that loop at its next check.
	 */
	private Thread thread = null;
	private int money = 0;

	private String introText = "You have 3 attempts to snort as much cocaine as possible, see how much you can snort\n\nPress Any Key To Start";
	private boolean showingIntro = true;
	
	/**
	 * Vertical acceleration per frame while up or down is held: 2 after reset, and attempt+1 from
	 * nextAttempt.
	 */
	private int speed = 0;
	private int velocityX = 0;
	private int velocityY = 0;
	private Image resultImage;
	private boolean resultShown;
	/**
	 * Counts every grid cell created since the last reset, so nextAttempt adds each new grid to
	 * it. With attempt 1 the grid is 10 by 10 and holds 45 cells, so a full three-attempt run
	 * totals 45 + 55 + 66 = 166.
	 */
	public int totalGrams = 0;
	public int gramsSnorted = 0;
	private boolean caught = false;
	private Image panelImage;
	private Image redArrowImage;
	private Image downImage;
	private Image deskImage;	
	private Image cocaImage;
	/**
	 * Rows are indexed upward from baseY, and a cell holds grams while its value is above zero.
	 */
	private int[][] grid;
	private boolean movingLeft;
	private boolean movingRight;
	private boolean movingUp;
	private boolean movingDown;
	private boolean timeUp;
	private boolean gridCleared;
	/**
	 * Drives the grid size (attempt+9 per side), the downward drift when no vertical key is held,
	 * and whether the right soft key offers another attempt.
	 */
	private int attempt;

	private Image[] addictImages = new Image[3];
	private int cursorX;
	private int cursorY;
	/**
	 * Offsets that place the addict images relative to the cursor, so the sprite moves with it.
	 */
	private int addictOffsetX = 174;
	private int addictOffsetY = 228;
	/**
	 * Written by paint and read by checkCollision, so collisions use the left edge from the last
	 * frame drawn, which is 0 before the first paint.
	 */
	private int gridLeft;
	private int baseY;
	private Image moneyImage;	
	private long timeLimitSeconds = 30;
	private long startTime = 0;
	private boolean showingResults = false;
	private int screenWidth;
	private int screenHeight;
	
	public WashCanvas(final MobilePet midlet, final ResourceLoader loader, final GameContext context, int screenWidth, int screenHeight) {
		super();
		setFullScreenMode(true);
		this.midlet = midlet;
		this.context = context;
		this.loader = loader;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		reset();

	}

	public final void loadResources() {

		if (context.debug) {
			context.log("WashCanvas.loadResources()", true);
		}

		// Load images
		panelImage = GameContext.loadImage("/game_panel.png");
		deskImage = GameContext.loadImage("/games/feed/desk.png");
		cocaImage = GameContext.loadImage("/games/feed/coca.png");
		addictImages[0] = GameContext.loadImage("/games/feed/addict1.png");
		addictImages[1] = GameContext.loadImage("/games/feed/addict2.png");
		addictImages[2] = GameContext.loadImage("/games/feed/addict3.png");
		GameContext.loadImage("/games/green_up.png");
		downImage = GameContext.loadImage("/games/green_down.png");
		redArrowImage = GameContext.loadImage("/games/red_up.png");		
		GameContext.loadImage("/games/red_down.png");
		moneyImage = GameContext.loadImage("/money.png");

		if (context.debug) {
			context.log("WashCanvas.loadResources(): Resources loaded.",
					true);
		}

	}

	public final void purgeResources() {

		reset();
		
		if (context.debug) {
			context.log("WashCanvas.purgeResources()", true);
		}

		thread = null;
		resultImage = null;
		panelImage = null;
		redArrowImage = null;
		downImage = null;
		cocaImage = null;
		deskImage = null;
		addictImages[2] = addictImages[1] =addictImages[0] =null;
		moneyImage = null;
		

		if (context.gcEnabled) {
			System.gc();
		}
		
		if (context.debug) {
			context.log("WashCanvas.purgeResources(): Resources purged.",
					true);
		}

	}

	/**
	 * Always returns true, whatever the image fields hold.
	 */
	public static boolean isResourcesPurged() {
		return true;
	}

	public final void run() {
		final Thread thread = Thread.currentThread();
		
		while (this.thread == thread) {
			try {
				// Ending the loop by clearing this.thread stops both ticking and repainting once
				// time runs out; nextAttempt starts a fresh thread. The results screen has no clock.
				if(!showingIntro && !this.caught && !gridCleared && !showingResults && System.currentTimeMillis() >=this.startTime+timeLimitSeconds*1000){
				this.thread = null;
				this.timeUp = true;
				}
				if(!showingIntro && ! this.timeUp && ! this.caught && ! this.gridCleared
						&& ! this.showingResults){
				
				if (movingRight) {
					// Horizontal speed grows by 1 per frame while a side key is held. Once
					// released, integer halving decays it to zero, for example 7, 3, 1, 0.
					velocityX += 1;
				} else if (movingLeft) {
					velocityX -= 1;
				} else {
					velocityX /= 2;

				}
				if (movingUp) {
					velocityY -= speed;
				} else if (movingDown) {
					
					velocityY += speed;
				}else{
					// With no vertical key held, the cursor accelerates downward by attempt per
					// frame, so later attempts fall faster.
					velocityY += attempt;
				}

				 // Dividing by 5 truncates toward zero, so velocityY from -4 to 4 moves nothing.
				 // Falling from rest in attempt 1 gives velocities 1 through 5, and the first
				 // pixel of movement comes on the fifth frame.
				 cursorY += velocityY/5;
				 cursorX += velocityX;

				// The cursor is held within 11 pixels of each side and below y 51, and its
				// velocity on that axis is zeroed so it does not push against the edge.
				if (cursorX < 10) {
					 cursorX =11;
					velocityX = 0;
				} else if (cursorX > getWidth() - 10) {
					 cursorX = getWidth()-11;
					velocityX = 0;
				}
				if (cursorY < 50) {
					 cursorY =51;
					velocityY= 0;
				} else if (cursorY > baseY+10 ) {
					// cathit sound
					context.playSound("cathit");
					caught = true;
				}

				// check collision
				checkCollision();
				
				}

				// Refresh rate code
				long time = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				final long endTime = System.currentTimeMillis();
				// Sleeps whatever remains of a 50 ms frame, which caps the rate at about 20 frames
				// per second. A frame that takes longer than 50 ms runs on with no sleep.
				if (endTime - time < 50) {
					Thread.sleep(50 - (endTime - time));
				}
			} catch (final Exception ex) {
			}
		}

	}
	private void onGridCleared(){
		context.playSound("mouse");
		this.gridCleared = true;
		
	}
	/**
	 * Converts the cursor position to a grid cell. The row is the distance above baseY divided by
	 * the cell height, for example 12 pixels with 5-pixel cells gives row 2. Each row's left edge
	 * moves half a cell width further left per row, and the column is the remaining horizontal
	 * distance divided by the cell width. Positions outside the grid's rows or columns are
	 * ignored.
	 */
	private void checkCollision() {
		// check collision
		int distY = baseY - cursorY;
		if(distY > 0
				&& distY < grid.length*cocaImage.getHeight() ){
			int y = distY / cocaImage.getHeight();
			int distX = cursorX - (gridLeft - y*(cocaImage.getWidth()/2));
			if(distX > 0
					&& distX < grid[0].length*cocaImage.getWidth() ){
				int x = distX / cocaImage.getWidth();		
				// Any exception from the lookup or the drop pass is swallowed, and the frame goes
				// on.
				try{
				if(grid[y][x] >0){
					grid[y][x] = 0;
					
					gramsSnorted+=1;
					// Clearing the last remaining cell ends the attempt through onGridCleared.
					boolean hasCoca = false;
					for(int a = 0; a < grid.length;a+=1){
						for(int b = 0; b < grid[0].length;b+=1){
							hasCoca |= grid[a][b] > 0;
						}
					}
					if(hasCoca){
						// let the remaining lines drop down
						for(int a = 0; a < grid.length-1;a+=1){
							for(int b = 0; b < grid[0].length;b+=1){
								if(grid[a][b]== 0 && grid[a+1][b] >0){
									grid[a][b] = grid[a+1][b];
									grid[a+1][b] = 0;
								}
							}
							
						}

						
					}else{	
						onGridCleared();
					}
				}

				}catch(Exception ex){
					
				}
			}
		}
	}
	/**
	 * reset clears thread first, so a new game thread is always created here, and the previous
	 * loop ends when it next compares the field.
	 */
	public final void start() {
		reset();
		if (thread == null) {
			thread = new Thread(this);
			// Thread start
			thread.start();
		}
	}
		private void stopThread() {
			thread = null;
			
			
				
		}
		/**
		 * Restores a new game: three attempts, a 30-second clock, the intro shown and the thread
		 * stopped. The grid is sized from attempt before attempt is set back to 1. In the
		 * constructor, for example, attempt is still 0, so that grid is 9 by 9.
		 */
		public final void reset() {
			money = 0;
			resultShown = false;
			caught = false;
			gridCleared = false;
			velocityX = 0;
			velocityY = 0;
			speed = 2;
			totalGrams = 0;
			gramsSnorted = 0;
			cursorX =screenWidth/2;
			 cursorY =screenHeight- screenHeight /3;
			baseY =screenHeight- 20;
			grid = new int[attempt+9][attempt+9];
			for(int y = 0; y < grid.length;y+=1){
				for(int x = 0; x < grid[0].length;x+=1){
					
					// Filling only cells with x greater than y gives a triangle of n(n-1)/2 cells
					// for an n by n grid, for example 45 when n is 10.
					if(x> y){
						grid[y][x] = 1;
						totalGrams +=1;
					}else{
						grid[y][x] = 0;
					}
				}
				
			}
			timeUp  =false;
			movingDown = false;
			movingUp = false;
			movingRight = false;
			movingLeft = false;
			 attempt = 1;
			 showingResults = false;
			 showingIntro = true;
			 startTime = System.currentTimeMillis();
			thread = null;
			
			
		}
		/**
		 * Starts the following attempt without clearing totalGrams or gramsSnorted, so the final
		 * percentage covers all attempts. The cursor starts at mid-height, and a thread is started
		 * only if none is running, as after a time-up.
		 */
		private void nextAttempt(){
			resultShown = false;
			System.out.println("continue");
			caught = false;		
			gridCleared = false;
			attempt+=1;
			speed  =attempt+1;
			grid = new int[attempt+9][attempt+9];
			for(int y = 0; y < grid.length;y+=1){
				for(int x = 0; x < grid[0].length;x+=1){
					
					if(x> y){
						grid[y][x] = 1;
						totalGrams +=1;
					}else{
						grid[y][x] = 0;
					}
				}
				
			}
			velocityX = 0;
			velocityY = 0;
			cursorX =screenWidth/2;
			 cursorY =screenHeight/2;
			baseY =screenHeight- 20;
			
			timeUp  =false;
			movingDown = false;
			movingUp = false;
			movingRight = false;
			movingLeft = false;
			showingResults = false;				
			startTime = System.currentTimeMillis();

			// When the attempt ended by being caught or clearing the grid, the old loop is still
			// running and is reused.
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}		
			  
			
			
		}

	public final void paint(final Graphics g) {		
		// Clean BG
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth,screenHeight);
		
		
		g.drawImage(deskImage, screenWidth /2 - deskImage.getWidth() /2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		
		// The clip keeps the cursor's column out of the bottom 43 pixels, where the desk is drawn.
		g.setClip(0, 0, screenWidth, screenHeight- 43);
		g.setColor(0x628341);
		g.fillRect(cursorX - 100, cursorY -25, 100,screenHeight- 43);		
		g.setColor(0xccff99);
		g.fillRect(cursorX - 96, cursorY -25, 92,screenHeight- 43);
		g.setClip(0, 0, screenWidth, screenHeight);
		
		
		gridLeft = (getWidth()/2) - ((this.attempt+9) *  cocaImage.getWidth() / 2); 
		int x = gridLeft;
		g.setColor(0xffffff);
		for(int y = 0; y < grid.length;y+=1){
			for(int c = 0; c < grid[y].length;c+=1){
				
				if(grid[y][c] > 0){
					
					
						g.fillArc(x+ c*cocaImage.getWidth(), this.baseY - (y+1)*cocaImage.getHeight(),8,5,0,360);
				}
			}
			// Each higher row is drawn 4 pixels further left, giving the stepped shape that
			// checkCollision's per-row offset follows.
			x-=4;
			
		}
		
		// Panel
		int panelOffsetX = (screenWidth - context.headerImage.getWidth()) / 2;

		// addict
		if(caught){
			g.drawImage(addictImages[1], cursorX- addictOffsetX , cursorY-addictOffsetY+14, Graphics.TOP | Graphics.LEFT);
			context.font.drawString(g, "Score: "+this.gramsSnorted, panelOffsetX + 100, 13);
			
			context.drawRightKey(g,this, "Continue");
		}else if(gridCleared){
			g.drawImage(addictImages[2], cursorX- addictOffsetX , cursorY-addictOffsetY+15, Graphics.TOP | Graphics.LEFT);
			context.font.drawString(g, "Score: "+this.gramsSnorted, panelOffsetX + 100, 13);
			
			context.drawRightKey(g,this, "Continue");
		}else{
			g.drawImage(addictImages[0], cursorX- addictOffsetX , cursorY-addictOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		// panel
		int panelLine = 2;
		
		g.drawImage(context.headerImage, panelOffsetX, panelLine, Graphics.TOP | Graphics.LEFT);
		
		//intro
		if(showingIntro){
			panelLine += context.headerImage.getHeight()+35;
			g.drawImage(panelImage, panelOffsetX	, panelLine	, Graphics.TOP	| Graphics.LEFT);
			panelLine += 15;
			String[] s = StringUtils.split("\n",
					context.font.wrap(introText, 130));
			for (int c = 0; c < s.length; c++) {
				context.font.drawString(g, s[c],
						(screenWidth - context.font.stringWidth(s[c])) / 2, panelLine);
				panelLine += context.font.lineHeight + 2;
			}
					
			context.font.drawString(g, "Snort Cocaine", (screenWidth-context.font.stringWidth("Snort Cocaine"))>>1, 13 );
			context.drawLeftKey(g,this,"Menu");
			
		}else if (timeUp) {
			
			panelLine += context.headerImage.getHeight()+35;
			g.drawImage(panelImage, panelOffsetX	, panelLine	, Graphics.TOP	| Graphics.LEFT);
			panelLine += 15;
			String s = "grams total: "+this.totalGrams;
			context.font.drawString(g, s,(screenWidth - context.font.stringWidth(s)) / 2, panelLine);
			panelLine += context.font.lineHeight + 2;
			s = "grams snorted: "+this.gramsSnorted;
			context.font.drawString(g, s,	(screenWidth - context.font.stringWidth(s)) / 2, panelLine);
			panelLine += context.font.lineHeight + 2;
					
			context.font.drawString(g, "Result", (screenWidth-context.font.stringWidth("Result"))>>1, 13 );
			context.drawLeftKey(g,this,"Menu");
			if( attempt < 3){
			context.drawRightKey(g,this,"Continue");
			}else{
				context.drawRightKey(g,this,"Done");
			}
		}else if(resultShown){
			panelLine += context.headerImage.getHeight()+35;
			context.font.drawString(g, "Snort Cocaine over", (screenWidth-context.font.stringWidth("Snort Cocaine over"))>>1, 13 );
			g.drawImage(panelImage, panelOffsetX	, panelLine	, Graphics.TOP	| Graphics.LEFT);
			panelLine += 15;
			g.drawImage(resultImage, (getWidth() / 2 - resultImage.getWidth() / 2) 		, panelLine -8	, Graphics.TOP	| Graphics.LEFT);
			context.drawLeftKey(g,this,"Menu");
			context.drawRightKey(g,this, "Continue");			
		}else{
		if (!showingResults) {
			String s;
			
			// Elapsed whole seconds, so the display counts down from 30 to 0.
			long time = (System.currentTimeMillis()-startTime)/1000;
			
			s = "Time: "+(this.timeLimitSeconds-time);
			if(!this.caught && !this.gridCleared){				
				context.font.drawString(g, s, panelOffsetX + 100, 13);
			}
			s = "Attempt: "+this.attempt;
			context.font.drawString(g, s, panelOffsetX + 25, 13);
			context.drawLeftKey(g,this,"Menu");
			
		} else {
			panelLine += context.headerImage.getHeight()+35;
			g.drawImage(panelImage, panelOffsetX	, panelLine	, Graphics.TOP	| Graphics.LEFT);
		
			context.font.drawString(g, "Snort Cocaine over", (screenWidth-context.font.stringWidth("Snort Cocaine over"))>>1, 13 );
			context.drawLeftKey(g,this,"Menu");
			context.drawRightKey(g,this,"Continue");
			panelLine += 15;
			panelOffsetX += 15;
			String s = "RESULTS";
			context.font.drawString(g, s,(screenWidth - context.font.stringWidth(s)) / 2, panelLine);
			panelLine += context.font.lineHeight + 10;
			// Example: 83 of 166 grams gives 50%. totalGrams is above zero after any reset, since
			// every grid has at least 9 rows.
			int percent = (gramsSnorted *100) / totalGrams ;
			// Snorted
			context.font.drawString(g, "Snorted", panelOffsetX, panelLine);
			context.font.drawString(g, percent +"%", panelOffsetX + 60, panelLine);
			panelLine += context.font.lineHeight + 5;
			// Money
			context.font.drawString(g, "Money", panelOffsetX, panelLine);
			g.drawImage(moneyImage, panelOffsetX + 60, panelLine, 20);
			context.font.drawString(g, Integer.toString(money), panelOffsetX
					+ 60 + moneyImage.getWidth() + 3, panelLine);
			panelLine += context.font.lineHeight + 5;	
			// Hunger
			context.font.drawString(g, "Hunger", panelOffsetX, panelLine);
			g.drawImage(downImage, panelOffsetX + 60, panelLine, 20);
			panelLine += context.font.lineHeight + 5;
			// Paranoia
			context.font.drawString(g, "Paranoia", panelOffsetX, panelLine);
			g.drawImage(downImage, panelOffsetX + 60, panelLine, 20);
			panelLine += context.font.lineHeight + 5;
			// Sadness
			context.font.drawString(g, "Sadness", panelOffsetX, panelLine);
			g.drawImage(redArrowImage, panelOffsetX + 60, panelLine, 20);
			
			
		}
		}
			
	}

	// *** KEY LISTENER ***
	public final void keyPressed(final int key) {
		// money
		money =( (gramsSnorted *100) / totalGrams ) /5 ;
		// Soft keys are checked before the intro, so they never dismiss it. The left soft key
		// always stops the loop and leaves for the stats screen.
		if ( (context.altKeys == false && key == -6) // left soft key
				|| (context.altKeys == true && (key == -21 || key == 21)) // altKeys: left soft button
		) {
			// Back to pet stats
			stopThread();
			midlet.openStats();
		} else if ((context.altKeys == false && key == -7) // right soft key
				|| (context.altKeys == true && (key == -22 || key == 22)) // altKeys: right soft button
		) {
			// Back to game panel
			if(showingResults){
				// On the results screen the first right-key press records the score and money and
				// shows the result image. The second press leaves for the stats screen.
				if(resultShown){
					// back to stats
					stopThread();
					midlet.openStats();	
					
				}else{
					int result = (gramsSnorted *100) / totalGrams;
					System.out.println(result);
					loader.recordScore(result);
					loader.addMoney(money);
					// result effects
					String strength = "low";
					// The thresholds give low below 33%, medium for 33 to 65%, and high from 66%,
					// so 50% selects medium.
					if(result >= 33){
						strength = "medium";
					}
					if(result >= 66){
						strength = "high";
					}
					
					resultShown = true;
					// result image
					try{
						// If the image fails to load, resultImage keeps its previous value, which
						// purgeResources sets to null.
						resultImage = Image.createImage("/games/result/"+strength+".png");
					}catch(Exception ex){						
					}
					// After time-up no thread runs to draw the result image.
					repaint();
					return;
				}
			}else{
			// The right soft key acts only once an attempt has ended. After the third attempt it
			// clears the end flags so that paint falls through to the results table.
			if(gridCleared || caught || timeUp){
				if(attempt < 3){
					nextAttempt();
				}else{
					timeUp = false;
					caught = false;
					gridCleared = false;
				showingResults = true;
				context.playSound("fanfare");
				repaint();
				return;
				}
			}
			}
		} else if(showingIntro){
			showingIntro = false;
			startTime = System.currentTimeMillis();
		}else if(getGameAction(key) == Canvas.RIGHT){
			movingRight = true;
		}else if(getGameAction(key) == Canvas.LEFT){			
			movingLeft = true;
		}else if(getGameAction(key) == Canvas.UP){
			movingUp= true;
		}else if(getGameAction(key) == Canvas.DOWN){
			movingDown = true;
		}
	}
	/**
	 * During the intro, releases are ignored, which matches keyPressed, where no movement flag can
	 * be set while the intro is shown.
	 */
	public final void keyReleased(final int key) {
		if(showingIntro){
			return;
		}
		 if(getGameAction(key) == Canvas.LEFT){
			movingLeft = false;
		}else if(getGameAction(key) == Canvas.RIGHT){			
			movingRight = false;
		}else if(getGameAction(key) == Canvas.UP){
			movingUp = false;
		}else if(getGameAction(key) == Canvas.DOWN){			
			movingDown = false;
		}
	}

}
