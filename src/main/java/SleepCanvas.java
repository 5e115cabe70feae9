/*
 * Runs a timed memory mini-game on a full-screen canvas. Sixteen pill tiles sit on two rings of
 * eight positions around the screen centre, and five of them are spiked. The player first sees
 * every tile during a short preview, then picks tiles with a cursor while unpicked tiles are no
 * longer drawn. A background thread repaints about every frameDelay milliseconds and moves the
 * game from preview to picking once timeLimitMillis has passed. paint picks one screen from the
 * flags intro, finished, badPicked and resultsShown, checked in that order, and keyPressed drives
 * every other transition, including saving score and money through the resource loader.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is both the drawn screen and the body of its frame
 * thread, which shares all its fields.
 */
public final class SleepCanvas extends Canvas implements Runnable
{	
	private MobilePet midlet = null;
	private ResourceLoader store = null;
	/**
	 * Supplies the header image, font, soft-key drawing, sounds and the altKeys switch used by
	 * paint and keyPressed.
	 */
	private GameContext context = null;
	/**
	 * The run loop keeps going only while this field refers to the thread running it, so assigning
	 * null or a new thread ends that loop after its current wait.
	 */
	private Thread gameThread = null;
	private Random random = new Random();
	/**
	 * cursorX is the ring position from 0 to 7 and cursorY picks the ring, 0 for the inner offsets
	 * and 1 for the outer; keyPressed keeps both in range. scrollY only shifts the background and
	 * is reset per level.
	 */
	private int cursorX, cursorY, scrollY;
	/**
	 * animFrame cycles 1, 2, 3 in run while not in the preview; variant is passed unchanged to
	 * each next level.
	 */
	private int level = 1, variant = 0, animFrame = 1;
	
	/**
	 * Preview length in milliseconds, recomputed in startLevel as (13 - level) * 1000, so 12000 at
	 * level 1.
	 */
	public int timeLimitMillis = 3000;
    /**
     * Set once Continue has saved the score; it blocks a second save and makes paint show the
     * result image.
     */
    private boolean finished;
    private Image resultImage;
    
    /**
     * Extra seconds on the picking deadline: at level 1 the deadline is 9 + 22 = 31 seconds away,
     * while formatTime caps the shown value at 9 + 21 = 30.
     */
    private int bonusSeconds = 21;
    /**
     * Good tiles picked over all levels of one game; cleared only in startGame and used as the
     * saved score.
     */
    public  int pillsFound = 0;
 
    private int areaWidth, areaHeight, frameDelay = 100;
    /**
     * timerRunning is true only during the preview, when every tile is drawn with its spiked
     * state; intro marks the instructions screen before it.
     */
    private boolean timerRunning, intro;
    /**
     * startTime is when the current phase began; deadline is the absolute time the picking phase
     * ends, set in startCountdown.
     */
    private long startTime, deadline;
    private boolean idle = true;
    
    /**
     * goodPicked and badPicked record the outcome of the last pick and block the cursor while set.
     */
    public boolean goodPicked, badPicked;
    /**
     * allFound is set when no good tile remains; resultsShown switches paint to the results
     * screen.
     */
    public boolean allFound, resultsShown;
    
    // per ring position and ring: x offset, y offset, index into tileStates
    private int[][][] tileOffsets = 
    {
        {{ 30, 12, 0}, { 50, 20, 0}},
        {{ 12, 30, 0}, { 21, 50, 0}},
        {{-12, 30, 0}, {-20, 50, 0}},
        {{-30, 12, 0}, {-50, 21, 0}},
        {{-30,-12, 0}, {-50,-20, 0}},
        {{-12,-30, 0}, {-21,-50, 0}},
        {{ 12,-30, 0}, { 20,-50, 0}},
        {{ 30,-12, 0}, { 50,-21, 0}}
    };
    
    // per tile: spiked flag, still present, already picked, spare
    public int[][] tileStates =
    {
        {1,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}, 
        {0,1,0,0}
    };
    /**
     * Index into tileStates of the last chosen tile, read from the third entry of the cursor's
     * tileOffsets cell.
     */
    private int selectedTile;    
    public  Image girlImage, bgImage, pointerImage, tileImage, panelImage;
    private Image redImage, greenImage, moneyImage;
    /**
     * money is recomputed from pillsFound on each good pick rather than added to.
     */
    private int money = 0, ticks;
    private int screenWidth, screenHeight;

    /**
     * Only stores references; images come from loadResources, which must run before the first
     * paint.
     */
    public SleepCanvas(MobilePet midlet, 
                        ResourceLoader store, 
                        GameContext context,
                        int screenWidth,
                        int screenHeight) 
    {
        setFullScreenMode (true);
        this.midlet = midlet;
        this.context = context;
        this.store = store;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        resetState();
    }

    /**
     * paint uses these images directly, so this must run before the canvas is shown.
     */
    public final void loadResources()
    {
        bgImage = GameContext.loadImage("/games/play/bg.png");
        girlImage = GameContext.loadImage("/games/play/girl.png");
        tileImage = GameContext.loadImage("/games/play/tile.png");
        pointerImage = GameContext.loadImage("/games/play/pointer.png");            
        panelImage = GameContext.loadImage("/game_panel.png");            
        GameContext.loadImage("/games/green_up.png");
        greenImage = GameContext.loadImage("/games/green_down.png");
        redImage = GameContext.loadImage("/games/red_up.png");
        GameContext.loadImage("/games/red_down.png");
        moneyImage = GameContext.loadImage("/money.png");
    }
    
    /**
     * Dropping gameThread also ends any running frame loop; loadResources has to run again before
     * the next paint.
     */
    public final void purgeResources()
    {
        resetState();
        resultImage = null;
        bgImage = null;
        girlImage = null;
        tileImage = null;
        pointerImage = null;
        panelImage = null;
        greenImage = null;
        redImage = null;
        moneyImage = null;
        gameThread = null;
    }
   
    public static boolean isResourcesPurged()
    {
        return true;
    }
    
    /**
     * Score and money start from zero, then level 1 begins with its own thread.
     */
    public final void startGame()
    {
        pillsFound = money = 0;
        resetState();
        startLevel(1, 1);
    }
    
    /**
     * Puts the level into its intro state, deals a freshly shuffled board and starts a new frame
     * thread; any previous thread exits because gameThread now refers elsewhere.
     */
    private void startLevel(int currentLevel, int variant)
    {
        System.out.println("puzzle level: " + currentLevel);
        areaWidth = screenWidth;
        areaHeight = screenHeight;
        scrollY = 0;
        timerRunning = false;
        intro = true;
        
        // Level 1 gives (10 - 1 + 3) * 1000 = 12000 ms of preview, and each level takes one second
        // off, so level 5 gives 8000.
        this.timeLimitMillis = (10 - currentLevel + 3) * 1000;
        level = currentLevel;
        this.variant = variant;
        
        // Marks tiles 0 to 4 as spiked before shuffling, so each board has five spiked and eleven
        // good tiles.
        initTileStates();
        
        selectedTile = 0;
        cursorX = 0;
        cursorY = 0;
        goodPicked = false;
        badPicked = false;
        allFound = false;
        resultsShown = false;
        startTime = System.currentTimeMillis();
        
        // The clock seed gives each level a different layout; the shuffle also resets every tile
        // to present and unpicked.
        tileStates = shuffleTiles(System.currentTimeMillis(), tileStates);
        // Ring position i on ring j is bound to tile 2 * i + j, so the random order lives in
        // tileStates while tileOffsets keeps a fixed numbering; position 3 on the outer ring reads
        // tile 7.
        int index = 0;
        for(int i = 0; i < tileOffsets.length; i++)
            for(int j = 0; j < 2; j++)
                tileOffsets[i][j][2] = index++;
        
        gameThread = new Thread(this);
        gameThread.start();
    }
    
    /**
     * Sets only the spiked column; presence and picked flags are reset later by shuffleTiles.
     */
    private void initTileStates()
    {        
        for (int i = 0; i < tileStates.length; i++) 
            tileStates[i][0] = (i < 5 ? 1 : 0);
    }
    
    /**
     * Advances one phase per call: from the intro it starts the preview clock, and from the
     * preview it starts picking with a deadline. run calls it when the preview time is up, and
     * keyPressed calls it on FIRE to end the preview early; during picking it does nothing.
     */
    private void startCountdown()
    {
        if (intro){
            startTime = System.currentTimeMillis();
            intro = false;
            timerRunning = true;
        } else if(timerRunning){
            timerRunning = false;
            startTime = System.currentTimeMillis();      
            // At level 1 this is now + (9 + 22) * 1000, that is 31000 ms ahead.
            deadline = startTime + (((10 - level) + (bonusSeconds+1)) * 1000);
        }
    }
    
    /**
     * Clears only the finished flag; the rest of the level state is set in startLevel.
     */
    public final void resetState()
    {
        finished = false;
    }
  
    /**
     * Works in place and returns the same array; the spiked flag in column 0 is kept.
     */
    private static int[][] resetTiles(int[][] array)
    {
        for(int i = 0; i < array.length; i++)
        {
            array[i][1] = 1;
            array[i][2] = 0;
            array[i][3] = 0;
        }
        return array;
    }
    
    /**
     * One pass swaps each row with a randomly chosen row; whole rows move, so a tile's spiked flag
     * travels with it.
     */
    private int[][] shuffleTiles(long seed, int[][] array) 
    {  
        int[][] swapArray = resetTiles(array);
        random.setSeed(seed);
        for(int i = 0; i < swapArray.length; i++)
        {
            swapArray[i][2] = 0;
            swapArray[i][3] = 0;
            // For the sixteen tile rows the remainder lies between -15 and 15, and Math.abs brings
            // it into 0 to 15.
            int swapIndex = Math.abs(random.nextInt() % swapArray.length);
            int[] swapped = swapArray[swapIndex];
            swapArray[swapIndex] = swapArray[i];
            swapArray[i] = swapped;
        }
        return swapArray;
    }
 
    /**
     * Draws one screen per call: intro, finished, bad pick, results or the board, each earlier
     * screen returning before the later checks.
     */
    public final void paint(Graphics g)
    {
        // Header, panel and text are centred on the header image width; anchor 20 is Graphics.TOP
        // | Graphics.LEFT.
        int headerX = (screenWidth - context.headerImage.getWidth())/2;
        int baseOffset = 0;
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(bgImage, 0, scrollY, 20);
        if (intro) {      
            g.drawImage(context.headerImage, headerX, 2, 20);            
            int y = 2 + (context.headerImage.getHeight() + 3);              
            g.drawImage(panelImage, headerX, y, 20);
            int textY = y + 15;
            String intro = "Your dealer's given you a dodgy batch that's got mixed up with the good stuff. Select the good E's, but be careful you don't pick any of the spiked ones!";
          	// Wrapped to a width of 130 and split on newlines so each line can be centred on its
          	// own.
          	String[] drawText = StringUtils.split("\n", context.font.wrap(intro + "\n\nPress Any Key To Start",130));

            for(int line = 0; line < drawText.length; line++) {
                String s = drawText[line];               
                
                int lineX = (screenWidth - context.font.stringWidth(s)) / 2;
                context.font.drawString(g, s, lineX, textY);
                
                textY += (context.font.lineHeight + 2);
            }
            context.drawLeftKey(g, this, "Menu");
            context.font.drawString(g, "Take Ecstasy!", ((screenWidth - context.font.stringWidth("Take Ecstasy!")) >> 1), 13);            
            return;
        }
        if(finished) {
			g.drawImage(context.headerImage, headerX, 2, 20);
			int y = 2 + (context.headerImage.getHeight() + 3);
			context.font.drawString(g, "Take Ecstasy Over!",
					((screenWidth - context.font
							.stringWidth("Take Ecstasy Over!")) >> 1), 13);
			g.drawImage(panelImage, headerX, y, 20);
			int imageY = y + 15;
			// resultImage is loaded in keyPressed at the point where finished is set.
			g.drawImage(this.resultImage, this.getWidth() / 2
					- (this.resultImage.getWidth() / 2), imageY - 8, 20);
			
			this.context.drawLeftKey(g, this, "Menu");
			this.context.drawRightKey(g, this, "Continue");
			return;
		}
        // Shown after a spiked tile is picked, until the right soft key moves on to the results.
        if(badPicked)
        {
         	g.drawImage(context.headerImage, headerX, 2, 20);
        	int y = 2 + (context.headerImage.getHeight() + 3);            
            g.drawImage(panelImage, headerX, y, 20);
            int textY = y + 15;
            String intro = "Bad Luck!\n\nYou chose a spiked E.\n\nPress the continue key.";
          	String[] drawText = StringUtils.split("\n", context.font.wrap(intro,130));
            
            for(int line = 0; line < drawText.length; line++) {
                String s = drawText[line];               
                
                int lineX = (screenWidth - context.font.stringWidth(s)) / 2;
                context.font.drawString(g, s, lineX, textY);
                
                textY += (context.font.lineHeight + 2);
            }
            context.drawLeftKey(g, this, "Menu");
            context.drawRightKey(g, this, "Continue");          
            context.font.drawString(g, "Take Ecstasy!", ((screenWidth - context.font.stringWidth("Take Ecstasy!")) >> 1), 13);            
            return;
        }
        
        // Lists pills found and money; the Hunger and Paranoia rows draw greenImage and Sickness
        // draws redImage, whatever happened in play.
        if(resultsShown)
        {
        	String txt_results = "Take Ecstasy Over!";	
        	g.drawImage(context.headerImage, headerX, 2, 20);
        	int y = 2 + (context.headerImage.getHeight() + 3);  
        	g.drawImage(panelImage, headerX, y, 20);
            context.font.drawString(g, txt_results, ((screenWidth - context.font.stringWidth(txt_results)) >> 1), 13);
            
            context.drawLeftKey(g, this, "Menu");
            context.drawRightKey(g, this, "Continue");     
            
            y += 15;
            
            // Labels are indented 15 pixels from the panel's left edge, with values 60 pixels
            // further right.
            headerX += 15;
            
            String results_txt = "RESULTS";
            context.font.drawString(g, results_txt, (screenWidth - context.font.stringWidth(results_txt)) / 2, y);
     
            y += (context.font.lineHeight + 10);                      
            context.font.drawString(g, "E's", headerX, y);
            context.font.drawString(g, Integer.toString(pillsFound), headerX + 60, y);
            
            y += (context.font.lineHeight + 5);        
            context.font.drawString(g, "Money", headerX, y);
            g.drawImage(moneyImage, headerX + 60, y, 20);
            context.font.drawString(g, Integer.toString(money), (headerX + 60) + moneyImage.getWidth() + 3, y);
            
            y += (context.font.lineHeight + 5);        
            context.font.drawString(g, "Hunger", headerX, y);
            g.drawImage(greenImage, headerX + 60, y, 20);
            y += (context.font.lineHeight + 5);        
            context.font.drawString(g, "Paranoia", headerX, y);
            g.drawImage(greenImage, headerX + 60, y, 20);
            y += (context.font.lineHeight + 5);        
            context.font.drawString(g, "Sickness", headerX, y);
            g.drawImage(redImage, headerX + 60, y, 20);
            return;
        }
        
        
        
        g.drawImage(context.headerImage, headerX, 2, 20);                            
        String prev_screen_txt = "Pills found: " + this.pillsFound;
       
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff); 

        // Preview phase: every tile is drawn, spiked or not, with a countdown of remaining preview
        // time.
        if(timerRunning)
        {
            int tileIndex = 0;
            for(int ty = 0; ty < tileOffsets.length; ty++)
                for(int tx = 0; tx < 2; tx++)
                {
                    // Each tile is centred on its ring offset from the middle of the play area; a
                    // quarter of the image width is subtracted because one visible frame is half
                    // the image wide.
                    int sx = (areaWidth >> 1) + tileOffsets[ty][tx][0] - (tileImage.getWidth() >> 2);
                    int sy = (areaHeight >> 1) + tileOffsets[ty][tx][1] - (tileImage.getHeight() >> 1);
                    int f = 0;
                    // The clip shows one half-width frame of the tile strip, and shifting the draw
                    // left by the spiked flag times that width shows the second frame for spiked
                    // tiles: for a 40-pixel-wide image a spiked tile is drawn from sx - 20.
                    g.setClip(sx, sy + 10, tileImage.getWidth() / 2, tileImage.getHeight());
                    g.drawImage(tileImage, sx - tileStates[tileIndex][f] * (tileImage.getWidth() / 2), sy + 10, 20);
                    tileIndex++;
                }

            g.setClip(0, 0, areaWidth, areaHeight);
            long time = (startTime + this.timeLimitMillis) - System.currentTimeMillis();
            long se = time/1000;
            String samount = "Time: " + ((se < 0) ? "0" : "") + se;
            context.font.drawString(g, samount, (getWidth() / 2) - (context.font.stringWidth(samount)/2), 13);
        }
        else
        {
            // Picking phase: shows pills found and the time left to the deadline.
            context.font.drawString(g, prev_screen_txt, headerX + 25, 13);  
            // Division truncates toward zero, so -999 to 0 ms remaining still gives 0; formatTime
            // ends the round only from -1 second on.
            long sec = (deadline - System.currentTimeMillis())/1000;
            String samount = "Time: " + formatTime(sec);            
            context.font.drawString(g, samount, headerX + 100, 13);
    
            // Only tiles already removed or flagged picked are drawn, showing their real frame;
            // tiles still in play stay undrawn, so the player works from memory of the preview.
            int tileIndex = 0;
            for(int j = 0; j < tileOffsets.length; j++)
               for(int k = 0; k < 2; k++)
               {
               	if(badPicked)
               	{
               		int f = 0;
               		int sx = (areaWidth >> 1) + tileOffsets[j][k][0] - (tileImage.getWidth() >> 2);
               		int sy = (areaHeight >> 1) + tileOffsets[j][k][1] - (tileImage.getHeight() >> 1);
               		g.setClip(sx, sy + 10, tileImage.getWidth() / 2, tileImage.getHeight());
               		g.drawImage(tileImage,  sx - tileStates[tileIndex][f] * (tileImage.getWidth() / 2), sy + 10, 20);
               	}
               	else if(tileStates[tileIndex][1] <= 0 || tileStates[tileIndex][2] > 0)
               	{
               		int f = 0;
               		int sx = (areaWidth >> 1) + tileOffsets[j][k][0] - (tileImage.getWidth() >> 2);
               		int sy = (areaHeight >> 1) + tileOffsets[j][k][1] - (tileImage.getHeight() >> 1);
               		g.setClip(sx, sy + 10, tileImage.getWidth() / 2, tileImage.getHeight());
               		g.drawImage(tileImage,  sx - tileStates[tileIndex][f] * (tileImage.getWidth() / 2), sy + 10, 20);
               	}               	              		               		       
                   tileIndex++;
               }

        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The pointer appears only in the picking phase while no pick outcome or results are
        // pending.
        if(!goodPicked && !badPicked && !intro && !timerRunning && !resultsShown)
        {
            // Placed at the raw ring offset with the same 10-pixel drop as the tiles, without the
            // tile centring.
            int px = (areaWidth >> 1) + tileOffsets[cursorX][cursorY][0];
            int py = (areaHeight >> 1) + tileOffsets[cursorX][cursorY][1];
            g.drawImage(pointerImage, px, py + 10, 20);
                        
            // evaluated for its time-out check
            formatTime((deadline - System.currentTimeMillis())/1000);
        }
        
        g.setColor(0xffffff);
        if(allFound)
        {
            g.drawImage(girlImage, (areaWidth - girlImage.getWidth()) / 2, (areaHeight - girlImage.getHeight()) / 2, 20);
            // Clearing gameThread stops the frame loop while this image stays up; a key press then
            // calls nextLevel, which starts a new thread.
            gameThread = null;
        }
    
        context.drawLeftKey(g, this, "Menu");
        return;
    }
    
    /**
     * Turns remaining seconds into at least two digits and, when time is below zero, ends picking
     * by playing the fanfare and setting resultsShown; so the time-out is found only while paint
     * draws the board. For sec = 7 it returns "07", and at level 1 any value above 30 shows as 30.
     */
    private String formatTime(long sec)
    {
    	
    	if(sec < 0) 
    	{
    		sec = 0;
    		context.playSound("fanfare");
    		resultsShown = true;
    	}
    	else if(sec > (10 - level) + bonusSeconds)
    		sec = (10 - level) + bonusSeconds;
       
    	String s = (sec < 10) ? ("0" +  sec) : (""+ sec);
    	
		return s; 
    }
    
    /**
     * Each pass holds the canvas lock, advances the phase clock, repaints the play area and waits
     * frameDelay ms, which also releases the lock for that time. Exceptions in a pass are
     * swallowed, so the loop runs until gameThread changes.
     */
    public final void run()
    { 
        Thread currentThread = Thread.currentThread();
        while(currentThread == gameThread) {
            try
            {
                synchronized(this) {                
                    try {
                        if(!idle && !resultsShown)
                            ticks++;
                        if (!intro) {
                            if (timerRunning) {
                                // Once the preview has lasted timeLimitMillis, startCountdown
                                // switches to picking.
                                if((System.currentTimeMillis() - startTime) > timeLimitMillis)
                                	startCountdown();                            
                            } else {
            					animFrame = (animFrame == 3) ? 1 : animFrame + 1;                                     
                            }
                        }                       
                        repaint(0, 0, areaWidth, areaHeight);
                        // Blocks until the pending paint has run, so the frame is drawn before the
                        // wait begins.
                        serviceRepaints();                     
                        wait(frameDelay);
                    } catch (InterruptedException interruptedexception) { }
                }
            } 
            catch(Exception exception) 
            {
            	
            }
        }
    }
    
    /**
     * Money is half the running total rounded down, so 5 pills give 2; the picked flag makes paint
     * reveal the tile and selectTile ignore it.
     */
    private void pickGood()
    {
        goodPicked = true;
        pillsFound++;
        money = pillsFound / 2;
        context.playSound("good");
        tileStates[selectedTile][2] = 1;
        checkAllFound();
    }
    
    /**
     * The spiked tile stays present but is flagged picked; badPicked sends paint to the bad-luck
     * screen.
     */
    private void pickBad()
    {  
    	context.playSound("bad");
         badPicked = true;
        tileStates[selectedTile][2] = 1; 
    }  
    
    /**
     * Acts only on a tile that is present and not yet picked, so choosing a revealed tile does
     * nothing.
     */
    private void selectTile()
    {
        selectedTile = tileOffsets[cursorX][cursorY][2];
        
        if(tileStates[selectedTile][1] >0 && tileStates[selectedTile][2] == 0)
        {
            if(tileStates[selectedTile][0] > 0)
            {
                pickBad();
                return;
            }
            else {
                // Good tiles are also removed, which is what checkAllFound counts.
                tileStates[selectedTile][1] = 0;
                pickGood();
                return;
            }
        }
    }
    private void stopThread()
    {
        gameThread = null;
    }
    
    /**
     * Counts good tiles still present, out of eleven per board. If any remain the pick flags are
     * cleared so the cursor works again at once; otherwise the level is won.
     */
    private void checkAllFound()
    {
        int i = 0;
        for (int tIndex = 0; tIndex < tileStates.length; tIndex++)
            if (tileStates[tIndex][0] == 0 && tileStates[tIndex][1] == 1)
                i++;
        
        if (i > 0) 
        {
            goodPicked = false;
            badPicked = false;
            intro = false;
            timerRunning = false;
        } else {          
            context.playSound("fanfare");
            allFound = true;       
        }
    }
    
    /**
     * pillsFound and money carry over; level 2 gets 11000 ms of preview.
     */
    private void nextLevel()
    {
        level++;
        startLevel(level, variant);
    }
    
    /**
     * Soft keys are matched by raw key code, with another code set when context.altKeys is on;
     * every other key goes through getGameAction.
     */
    public final void keyPressed(int keyCode)
    {
        // This is the key drawn as "Menu". Score and money are saved only if the results screen is
        // up and Continue has not saved them yet.
        if((!context.altKeys && keyCode == -6) || (context.altKeys && (keyCode == -21 || keyCode == 21))) {
            if (resultsShown && !finished) {
            	store.recordScore(pillsFound);
            	store.addMoney(money);
            }
            stopThread();
            midlet.openStats();
            return;
        }
        
        // Right soft key, drawn as Continue: it moves from the bad-luck screen to results, then
        // saves and shows the result image, then leaves for the stats screen.
        if (!context.altKeys && keyCode == -7 || context.altKeys && (keyCode == -22 || keyCode == 22)) {
			if (badPicked) {
				// game over screen
				context.playSound("fanfare");
				badPicked = false;
				resultsShown = true;
				repaint();
				return;
			}
        	
            if(resultsShown)
            {
            	if(finished)
                {
            		stopThread();
                    midlet.openStats();
                    return;
                }
            	int score = pillsFound;
            	System.out.println(score);
                store.recordScore(score);               
                store.addMoney(money);
                String results_img = "low";
                // A score of 40 gives "medium" and 70 gives "high", loading
                // /games/result/medium.png or high.png; anything below 33 stays "low".
                if (score >= 33)
                	results_img = "medium";
                if (score >= 66)
                	results_img = "high";
                finished = true;
                // A load failure is caught and ignored, leaving resultImage as it was.
                try {
        			resultImage = Image.createImage("/games/result/"
        					+ results_img + ".png");
        		} catch (Exception e) {
        		}
                repaint();
                return;
            }
            // Continue does nothing on the intro or board screens.
            return;
        }          
        // Any other key leaves the intro and starts the preview.
        if(intro){                
            startCountdown();
            return;
        }
        int gameAction = this.getGameAction(keyCode);    
        // After a level is won any key starts the next level.
        if (allFound) 
        {
            nextLevel();
        } 
        else if (goodPicked) 
        {
            checkAllFound();
        } 
        else if(resultsShown)
        {
        		// On the results screen any non-soft key only stops the frame loop.
        		gameThread = null;
        		return;
        }
        else
        {
            // FIRE picks the tile under the cursor while picking; during the preview it skips the
            // rest of the preview.
            if(gameAction == Canvas.FIRE){
            	if(!timerRunning && !intro)
            	{
            		selectTile();    
            	}
            	else
            	{
            		startCountdown();
            	}
            }
            else 
            {
            	// Arrows move only while picking. Positions run clockwise on screen from 0, right
            	// of and below centre, to 7 just above it; each key steps along the ring toward
            	// its direction or hops between rings on that side.
            	if(!timerRunning && !intro)
            	{
            		if(gameAction == Canvas.LEFT)
            		{
            			if(cursorY == 0)
            			{ 
            				// Inner ring: 0 to 2 step forward and 5 to 7 step back toward the
            				// left; at 3 or 4, already leftmost, the cursor hops outward, so from
            				// inner 0 four presses visit 1, 2, 3, then outer 3.
            				if(cursorX < 3)
            					cursorX++;
            				else if(cursorX > 4)
            					cursorX--;
            				else
            					cursorY = 1;
            			}
            			else
            			{
            				// Outer ring: rightmost 0 and 7 hop back inward, and 3 or 4 stay put.
            				if(cursorX > 0 && cursorX < 7)
            				{
            					if(cursorX < 3)
            						cursorX++;
            					else if(cursorX > 4)
            						cursorX--;
            				}
            				else
            					cursorY = 0;
            			}
            		}
            		else if(gameAction == Canvas.RIGHT)
            		{                 			
            			// Mirror of LEFT: inner 0 or 7 hop outward, inner 1 to 3 step back and 4
            			// to 6 forward; on the outer ring 3 or 4 hop inward and 0 or 7 stay put.
            			if(cursorY == 0)
            			{
            				if(cursorX == 0 || cursorX == 7)
            					cursorY = 1;
            				else if(cursorX < 4)
            					cursorX--;
            				else if(cursorX > 3)
            					cursorX++;
            			}
            			else
            			{
            				if(cursorX == 3 || cursorX == 4)
            					cursorY = 0;
            				else if(cursorX < 4 && cursorX > 0)
            					cursorX--;
            				else if(cursorX > 3 && cursorX < 7)
            					cursorX++;
            			}
            		}
            		else if(gameAction == Canvas.UP) 
            		{    			               
            			// Inner ring: 0 wraps to 7, 1 and 7 step back, 2 to 4 step forward, and 5
            			// or 6 at the top hop outward.
            			if(cursorY == 0)
            			{
            				if(cursorX == 0)
            					cursorX = 7;
            				else if(cursorX < 2 || cursorX > 6)
            					cursorX--;
            				else if(cursorX >= 5)
            					cursorY = 1;
            				else
            					cursorX++; 
            			}
            			else
            			{
            				// Outer ring: 1 or 2 at the bottom hop inward, 0 wraps to 7, 7 steps
            				// to 6, 3 and 4 step forward, and 5 or 6 stay put.
            				if(cursorX == 1 || cursorX == 2)
            					cursorY = 0;
            				else if(cursorX == 0)
            					cursorX = 7;
            				else if(cursorX >= 5){
            					if(cursorX > 6)
            						cursorX--;              
            				}
            				else
            					cursorX++;
            			}
            		}
            		else if(gameAction == Canvas.DOWN) 
            		{              
            			// Inner ring: 7 wraps to 0, 1 or 2 at the bottom hop outward, 3 to 5 step
            			// back, and 0 or 6 step forward.
            			if(cursorY == 0)
            			{
            				if(cursorX == 7)
            					cursorX = 0;
            				else if(cursorX == 1 || cursorX == 2)
            					cursorY = 1;
            				else
            				{
            					if(cursorX > 2 && cursorX < 6)
            						cursorX--;
            					else
            						cursorX++;
            				}
            			}
            			else
            			{
            				// Outer ring: 5 or 6 at the top hop inward, 7 wraps to 0, 3 and 4 step
            				// back, 0 steps forward, and 1 or 2 stay put.
            				if(cursorX == 5 || cursorX == 6)
            					cursorY = 0;
            				else if(cursorX == 7)
            					cursorX = 0;
            				else if(cursorX > 2 && cursorX < 6)
            					cursorX--;
            				else if(cursorX < 1 || cursorX > 5)
            					cursorX++;          			
            			}
            		}
        		}
            }
        }           
        // Reached after every non-soft key except leaving the intro or the results screen, so each
        // cursor move or pick is drawn at once.
        repaint();
    }
}
