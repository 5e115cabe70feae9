/*
 * Switches the game between its screens for a MIDlet. The constructor shows titleCanvas as a
 * loading screen and starts run on a new thread. run waits until that screen is current, then acts
 * on currentStage. On the first pass it builds the shared loader, scene and every canvas. On later
 * passes it purges the images of screens not needed and loads the target's before showing it. The
 * open methods show a target at once when its images are still loaded, and otherwise go through
 * startStage. releaseResources saves state and ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Each call to startStage starts a fresh thread on this object, so run holds the loading work for
 * one stage change and then returns.
 */
public class MobilePet extends MIDlet implements Runnable {

    /**
     * Stage ids are plain ints compared with ==; 7 is unused.
     */
    private int stageIdle = 0;
    private int stagePet = 1;
    private int stageWash = 2;
    private int stageSleep = 3;
    private int stageEat = 4;
    private int stageClean = 5;
    private int stageHealth = 6;
    private int stageStats = 8;
    private int stagePetInfo = 9;
    private int stageMenu = 10;
    private int stageCommunicate = 11;
    /**
     * Written by startStage just before it starts the run thread, and read by that thread. It
     * starts at stageIdle, so the run started by the constructor takes the initialisation branch.
     */
    private int currentStage = 0;
    /**
     * Shared with the loader and every canvas; its display field is set first in the constructor
     * because everything after it shows screens through it.
     */
    public GameContext gameContext = new GameContext();
    private ImageCanvas splashCanvas;
    /**
     * Doubles as the loading screen. run polls until this exact object is the current displayable
     * before doing any loading.
     */
    public ImageCanvas titleCanvas;
    private ResourceLoader resourceLoader;
    private PetFeedCanvas petCanvas;
    private FoodCanvas feedCanvas;
    private PetMenuCanvas statsCanvas;
    private WashCanvas washCanvas;
    private SleepCanvas sleepCanvas;
    private EatCanvas eatCanvas;
    private CleanCanvas cleanCanvas;
    private HealthCanvas healthCanvas;
    /**
     * One scene object handed to several canvases. Stage branches reload it only when it has been
     * purged, so a loaded copy is reused across screens.
     */
    public BackgroundScene background;
    private MenuCanvas menuCanvas;
    private PhoneNumberCanvas phoneCanvas;
    private TransitionCanvas transitionCanvas;

    /**
     * Setup happens once in the constructor and its run thread, so a start or a resume after
     * pauseApp reloads nothing.
     */
    public void startApp() {
        // Not used
    }

    public void pauseApp() {
        // Not used
    }

    public MobilePet() {
        gameContext.display = Display.getDisplay(this);
        titleCanvas = new ImageCanvas("/timer/0.png", this, true);
        titleCanvas.backgroundColor = 0xffffff;

        // Shown before the loading thread starts so the user sees it while resources load.
        gameContext.display.setCurrent(titleCanvas);
        currentStage = stageIdle;
        // Loading runs on its own thread so the constructor returns to the platform without
        // waiting for it.
        Thread thread = new Thread(this);
        thread.start();
    }

    public void run() {
        // setCurrent may take effect later than the call, so the loop polls every 10 ms. The heavy
        // work below begins only once the loading screen is actually current.
        while (gameContext.display.getCurrent() != titleCanvas) {
            // Wait until the loading screen is shown
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        if (currentStage == stageIdle) {
            // Initialise the game...
            try {
                // Order matters: the context is initialised before the loader is built on it, and
                // the loader is initialised before its cache is loaded.
                gameContext.initialize();
                resourceLoader = new ResourceLoader(gameContext);
                resourceLoader.init();
                resourceLoader.loadCache();
                splashCanvas = new ImageCanvas("/splash.png", this, true);
                splashCanvas.backgroundColor = 0x99ccff;
                transitionCanvas = new TransitionCanvas(this, gameContext);
                transitionCanvas.loadResources();
                transitionCanvas.backgroundColor = 0x99ccff;
                // The scene is sized from titleCanvas because that full-screen canvas is already
                // on the display and reports the real drawing area.
                background = new BackgroundScene(titleCanvas.getWidth(), titleCanvas.getHeight(), gameContext);
                background.loadResources();
                splashCanvas.scene = background;
                transitionCanvas.scene = background;
                // Only transitionCanvas and background have loadResources called in this branch.
                // The canvases built from here on load their images in the stage branches below.
                feedCanvas = new FoodCanvas(this, resourceLoader, gameContext);
                statsCanvas = new PetMenuCanvas(this, resourceLoader, gameContext);
                petCanvas = new PetFeedCanvas(this, resourceLoader, gameContext);
                washCanvas = new WashCanvas(this, resourceLoader, gameContext, titleCanvas.getWidth(), titleCanvas.getHeight());
                sleepCanvas = new SleepCanvas(this, resourceLoader, gameContext, titleCanvas.getWidth(), titleCanvas.getHeight());
                eatCanvas = new EatCanvas(this, resourceLoader, gameContext);
                cleanCanvas = new CleanCanvas(this, resourceLoader, gameContext);
                healthCanvas = new HealthCanvas(this, resourceLoader, gameContext);
                menuCanvas = new MenuCanvas(this, resourceLoader, gameContext);
                phoneCanvas = new PhoneNumberCanvas(this, resourceLoader, gameContext);
                // Reached only if every step above succeeded. If any of them throws, the stack
                // trace is printed and the loading screen stays current.
                gameContext.display.setCurrent(transitionCanvas);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (currentStage == stagePet) {
            // splashCanvas is non-null only until the first pet-stage load. This block frees the
            // one-time intro screens and nulls them, so it runs just once.
            if (splashCanvas != null) {
                splashCanvas.purgeResources();
                transitionCanvas.purgeResources();
                background.purgeResources();
                splashCanvas = null;
                transitionCanvas = null;
                if (gameContext.gcEnabled) {
                    System.gc();
                }
            }
            statsCanvas.purgeResources();
            feedCanvas.purgeResources();
            background.purgeResources();
            healthCanvas.purgeResources();
            // Purges the four mini-game canvases; none of them is kept for the pet stage.
            releaseInactiveCanvases(currentStage);
            menuCanvas.purgeResources();
            phoneCanvas.purgeResources();
            // Images are loaded before the timers and animation start, and all three happen before
            // the canvas is shown, so its first paint has what it needs.
            petCanvas.loadResources();
            petCanvas.startTimers();
            petCanvas.startAnimation();
            gameContext.display.setCurrent(petCanvas);
        } else if (currentStage == stageClean || currentStage == stageWash || currentStage == stageEat || currentStage == stageSleep) {
            statsCanvas.purgeResources();
            feedCanvas.purgeResources();
            background.purgeResources();
            healthCanvas.purgeResources();
            phoneCanvas.purgeResources();
            petCanvas.purgeResources();
            menuCanvas.purgeResources();
            releaseInactiveCanvases(currentStage);
            if (currentStage == stageEat) {
                // The eat, sleep and clean branches reload the background, which was purged above;
                // the wash branch does not reload it.
                background.loadResources();
                eatCanvas.loadResources();
                eatCanvas.startGame();
                gameContext.display.setCurrent(eatCanvas);
            } else if (currentStage == stageSleep) {
                background.loadResources();
                sleepCanvas.loadResources();
                sleepCanvas.startGame();
                gameContext.display.setCurrent(sleepCanvas);
            } else if (currentStage == stageWash) {
                washCanvas.loadResources();
                washCanvas.start();
                gameContext.display.setCurrent(washCanvas);
            } else if (currentStage == stageClean) {
                background.loadResources();
                cleanCanvas.loadResources();
                cleanCanvas.startThread();
                gameContext.display.setCurrent(cleanCanvas);
            }
        } else if (currentStage == stageHealth) {
            statsCanvas.purgeResources();
            feedCanvas.purgeResources();
            petCanvas.purgeResources();
            phoneCanvas.purgeResources();
            releaseInactiveCanvases(currentStage);
            menuCanvas.purgeResources();
            // Reloads the scene only when it was purged, so a scene still holding its images is
            // reused as is.
            if (background.isResourcesPurged()) {
                background.loadResources();
            }
            healthCanvas.loadResources();
            // Assigned on every load so the canvas draws the current shared scene.
            healthCanvas.background = background;
            gameContext.display.setCurrent(healthCanvas);
        } else if (currentStage == stageStats || currentStage == stagePetInfo) {
            petCanvas.purgeResources();
            healthCanvas.purgeResources();
            releaseInactiveCanvases(currentStage);
            phoneCanvas.purgeResources();
            menuCanvas.purgeResources();
            if (background.isResourcesPurged()) {
                background.loadResources();
            }
            statsCanvas.loadResources();
            feedCanvas.loadResources();
            statsCanvas.background = background;
            feedCanvas.background = background;
            if (currentStage == stagePetInfo) {
                gameContext.display.setCurrent(feedCanvas);
            } else {
                gameContext.display.setCurrent(statsCanvas);
            }
        } else if (currentStage == stageMenu) {
            petCanvas.purgeResources();
            healthCanvas.purgeResources();
            releaseInactiveCanvases(currentStage);
            phoneCanvas.purgeResources();
            statsCanvas.purgeResources();
            feedCanvas.purgeResources();
            if (background.isResourcesPurged()) {
                background.loadResources();
            }
            menuCanvas.loadResources();
            // A load through this branch always starts the menu at its first entry. The direct
            // path in openMenu keeps whatever was selected before.
            menuCanvas.selectedIndex = 0;
            menuCanvas.background = background;
            gameContext.display.setCurrent(menuCanvas);
        } else if (currentStage == stageCommunicate) {
            petCanvas.purgeResources();
            healthCanvas.purgeResources();
            releaseInactiveCanvases(currentStage);
            phoneCanvas.purgeResources();
            statsCanvas.purgeResources();
            feedCanvas.purgeResources();
            menuCanvas.purgeResources();
            if (background.isResourcesPurged()) {
                background.loadResources();
            }
            phoneCanvas.loadResources();
            phoneCanvas.background = background;
            gameContext.display.setCurrent(phoneCanvas);
        }
    }

    /**
     * Sets the stage before starting the thread so run sees the new value. It shows the loading
     * screen first, so run's wait loop passes only once that screen is up.
     */
    public final void startStage(int nextStage) {
        System.out.println("Starting loading stage: " + nextStage);
        currentStage = nextStage;
        gameContext.display.setCurrent(titleCanvas);
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Purges each mini-game canvas except the one matching nextStage. For example, nextStage =
     * stageWash (2) keeps wash and purges sleep, eat and clean. A non-mini-game stage such as
     * stageStats (8) purges all four.
     */
    public final void releaseInactiveCanvases(int nextStage) {
        if (nextStage != stageSleep) {
            sleepCanvas.purgeResources();
        }
        if (nextStage != stageWash) {
            washCanvas.purgeResources();
        }
        if (nextStage != stageEat) {
            eatCanvas.purgeResources();
        }
        if (nextStage != stageClean) {
            cleanCanvas.purgeResources();
        }
    }

    public final void openStats() {
        // Mini-games are freed even when the stats screen is reused directly without a reload.
        releaseInactiveCanvases(stageStats);
        if (statsCanvas.isResourcesPurged()) {
            startStage(stageStats);
        } else {
            gameContext.display.setCurrent(statsCanvas);
        }
    }

    public final void openPetView() {
        gameContext.trackPage("showpet");
        // If the pet images are still loaded the canvas is shown at once, with its timers as they
        // were; otherwise the full pet-stage load runs.
        if (petCanvas.isResourcesPurged()) {
            startStage(stagePet);
        } else {
            gameContext.display.setCurrent(petCanvas);
        }
    }

    public final void openPetInfo() {
        if (feedCanvas.isResourcesPurged()) {
            startStage(stagePetInfo);
        } else {
            gameContext.display.setCurrent(feedCanvas);
        }
    }

    public final void openMenu() {
        if (menuCanvas.isResourcesPurged()) {
            startStage(stageMenu);
        } else {
            gameContext.display.setCurrent(menuCanvas);
        }
    }

    public final void openWash() {
        // The purged check here goes through the class rather than the instance, unlike the
        // non-mini-game screens.
        if (WashCanvas.isResourcesPurged()) {
            startStage(stageWash);
        } else {
            // A canvas that still holds its images is reused, so its state is reset before it is
            // shown instead of going through startStage.
            washCanvas.reset();
            gameContext.display.setCurrent(washCanvas);
        }
    }

    public final void openSleep() {
        if (SleepCanvas.isResourcesPurged()) {
            startStage(stageSleep);
        } else {
            sleepCanvas.resetState();
            gameContext.display.setCurrent(sleepCanvas);
        }
    }

    public final void openEat() {
        if (EatCanvas.isResourcesPurged()) {
            startStage(stageEat);
        } else {
            eatCanvas.resetGame();
            gameContext.display.setCurrent(eatCanvas);
        }
    }

    public final void openClean() {
        if (CleanCanvas.isResourcesPurged()) {
            startStage(stageClean);
        } else {
            cleanCanvas.resetGame();
            gameContext.display.setCurrent(cleanCanvas);
        }
    }

    public final void openHealth() {
        if (healthCanvas.isResourcesPurged()) {
            startStage(stageHealth);
        } else {
            gameContext.display.setCurrent(healthCanvas);
        }
    }

    public final void openCommunicate() {
        if (phoneCanvas.isResourcesPurged()) {
            startStage(stageCommunicate);
        } else {
            gameContext.display.setCurrent(phoneCanvas);
        }
    }

    /**
     * Saves all loader data first, then shuts down through releaseResources, which ends the
     * MIDlet.
     */
    public final void exitToMenu() {
        resourceLoader.saveAll();
        releaseResources();
    }

    /**
     * Uses the same shutdown path as exitToMenu but without calling saveAll first.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        releaseResources();
    }

    /**
     * The loader is stopped before the pet state is saved and closed only afterwards.
     * notifyDestroyed comes last, once the saving is done.
     */
    public final void releaseResources() {
        resourceLoader.stopLoader();
        petCanvas.saveState();
        resourceLoader.closeLoader();
        notifyDestroyed();
    }

    public final void handleSplashTap(Canvas t) {
        // Only a tap on the splash screen starts the pet stage; taps reported from any other
        // canvas do nothing.
        if (t == splashCanvas) {
            startStage(stagePet);
        }
    }

    public final void showSplash() {
        gameContext.trackPage("splash");
        gameContext.display.setCurrent(splashCanvas);
    }
}
