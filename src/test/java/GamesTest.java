/*
 * Plays the four game screens, main menu entries 1 to 4, through the emulator and checks what
 * their results pay the pet. Instead of playing for real, the tests rewrite private game state:
 * they move startTime into the past to run out the clock, and set scores, attempts or tile states.
 * They then press Continue, the right soft key, and read drugLevel, money and petState on the pet.
 * Some tests skip the menu and call a game method directly, on a canvas read from the MIDlet's
 * fields, to pin one rule: line collision, the strength step, or what counts as a vein hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamesTest {

    /** Starts to the main menu with an awake, named, content pet. */
    private static MobilePet startAwake() {
        MobilePet midlet = Emulator.startToMenu();
        ResourceLoader pet = Emulator.pet(midlet);
        pet.awake = true;
        pet.name = "Rex";
        return midlet;
    }

    /** Opens a game from the menu and checks that its loop is still running once shown. */
    private static <T> T open(MobilePet midlet, int index, Class<T> type, String threadField) {
        T game = Emulator.choose(midlet, index, type);
        Emulator.sleep(200);
        assertNotNull("the game loop runs", Emulator.field(game, threadField));
        assertTrue(Emulator.text(game).indexOf("Press Any Key To Start") > 0);
        return game;
    }

    private static void backToMenu(MobilePet midlet) {
        // From a results screen, right soft is expected to return to the main menu.
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        Emulator.waitFor(midlet, PetMenuCanvas.class);
    }

    @Test
    public void snortCocaineRunsThreeAttemptsAndRecordsTheResult() {
        MobilePet midlet = startAwake();
        ResourceLoader pet = Emulator.pet(midlet);
        WashCanvas game = open(midlet, 1, WashCanvas.class, "thread");
        // FIRE leaves the title prompt and starts the first attempt.
        Emulator.press(midlet, Emulator.FIRE);
        for (int attempt = 1; attempt <= 3; attempt++) {
            // attempt starts at 1 and rises by one for each right soft press after an attempt has
            // ended.
            assertEquals(attempt, (int) Emulator.<Integer>field(game, "attempt"));
            // With no key held the cursor falls off the desk and the attempt ends.
            Emulator.waitUntil("attempt " + attempt + " ends", () -> Emulator.<Boolean>field(game, "caught")
                    || Emulator.<Boolean>field(game, "gridCleared") || Emulator.<Boolean>field(game, "timeUp"));
            // Continues to the next attempt; after the third, the results are expected instead.
            Emulator.press(midlet, Emulator.RIGHT_SOFT);
        }
        assertTrue(Emulator.<Boolean>field(game, "showingResults"));
        // The clock runs out while the results are shown: they stay.
        Emulator.setField(game, "startTime", System.currentTimeMillis() - 31000);
        Emulator.sleep(200);
        assertFalse(Emulator.<Boolean>field(game, "timeUp"));
        // The three attempts' totals add up to 45 + 55 + 66 = 166 grams.
        assertEquals(45 + 55 + 66, game.totalGrams);
        // 83 of 166 grams is half, and Continue is expected to record 83 * 100 / 166 = 50 as the
        // drug level and pay 10 money.
        game.gramsSnorted = 83;
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        assertEquals(50, pet.drugLevel);
        assertEquals(10, pet.money);
        // Mood 1 follows any recorded result; PetTest sees recordScore do the same.
        assertEquals(1, pet.petState);
        backToMenu(midlet);
    }

    @Test
    public void snortCocaineDrawsTheResultAfterTheClockRunsOut() {
        MobilePet midlet = startAwake();
        WashCanvas game = open(midlet, 1, WashCanvas.class, "thread");
        Emulator.press(midlet, Emulator.FIRE);
        // With attempt set to 3, running out of time ends the last attempt, so the next presses
        // lead to the results.
        Emulator.setField(game, "attempt", 3);
        Emulator.setField(game, "startTime", System.currentTimeMillis() - 31000);
        Emulator.waitUntil("time is up", () -> Emulator.<Boolean>field(game, "timeUp"));
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        Emulator.sleep(200);
        // paint sets gridLeft, so a changed value shows that the result screen was drawn.
        Emulator.setField(game, "gridLeft", -1);
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        Emulator.waitUntil("the result is drawn", () -> (int) Emulator.<Integer>field(game, "gridLeft") != -1);
    }

    @Test
    public void snortCocaineCountsEachLineOnce() {
        MobilePet midlet = startAwake();
        // The MIDlet's own wash canvas is used without being shown, so loadResources and reset
        // have to be called by hand before checkCollision.
        WashCanvas game = Emulator.field(midlet, "washCanvas");
        game.loadResources();
        game.reset();
        // With the grid's left edge at x 80, a cursor at (90, 298) lies on the line held in
        // grid[0][1]. One collision adds one gram and sets that cell to 0.
        Emulator.setField(game, "gridLeft", 80);
        Emulator.setField(game, "cursorY", 298);
        Emulator.setField(game, "cursorX", 90);
        Emulator.call(game, "checkCollision");
        assertEquals(1, game.gramsSnorted);
        assertEquals(0, ((int[][]) Emulator.field(game, "grid"))[0][1]);
        // The cell is now 0, so the same position adds nothing more.
        Emulator.call(game, "checkCollision");
        assertEquals(1, game.gramsSnorted);
        // Left of the first line's cells: nothing to snort.
        Emulator.setField(game, "cursorX", 82);
        Emulator.call(game, "checkCollision");
        assertEquals(1, game.gramsSnorted);
    }

    @Test
    public void takeEcstasyRecordsThePillsFound() {
        MobilePet midlet = startAwake();
        ResourceLoader pet = Emulator.pet(midlet);
        SleepCanvas game = open(midlet, 2, SleepCanvas.class, "gameThread");
        Emulator.press(midlet, Emulator.FIRE);
        Emulator.press(midlet, Emulator.FIRE);
        // Seven pills already found, plus one good pick below, makes 8. The results screen is
        // expected to show 8 pills and 4 money, and Continue pays the same amounts.
        game.pillsFound = 7;
        // The last key is a good pick, then the clock ends the round.
        game.tileStates[((int[][][]) Emulator.field(game, "tileOffsets"))[0][0][2]][0] = 0;
        Emulator.press(midlet, Emulator.FIRE);
        // Move the pick deadline into the past.
        Emulator.setField(game, "deadline", System.currentTimeMillis() - 2000);
        Emulator.waitUntil("the round ends", () -> game.resultsShown);
        assertTrue(Emulator.text(game).indexOf("E's\n8\nMoney\n4\n") > 0);
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        assertEquals(8, pet.drugLevel);
        assertEquals(4, pet.money);
        assertEquals(1, pet.petState);
        // Menu after Continue pays nothing more.
        Emulator.press(midlet, Emulator.LEFT_SOFT);
        Emulator.waitFor(midlet, PetMenuCanvas.class);
        assertEquals(8, pet.drugLevel);
        assertEquals(4, pet.money);
    }

    @Test
    public void takeEcstasyCountsGoodPillsAndEndsOnASpikedOne() {
        MobilePet midlet = startAwake();
        SleepCanvas game = open(midlet, 2, SleepCanvas.class, "gameThread");
        Emulator.press(midlet, Emulator.FIRE);
        Emulator.press(midlet, Emulator.FIRE);
        // The tile is set to 0 before the pick, and the pick then raises pillsFound from 0 to 1.
        int tile = ((int[][][]) Emulator.field(game, "tileOffsets"))[0][0][2];
        game.tileStates[tile][0] = 0;
        Emulator.press(midlet, Emulator.FIRE);
        assertEquals(1, game.pillsFound);
        assertFalse(game.goodPicked);
        // The same tile again does nothing.
        Emulator.press(midlet, Emulator.FIRE);
        assertEquals(1, game.pillsFound);
        // DOWN moves to the second row, whose tile is set to state 1 so the pick is a spiked one
        // that sets badPicked.
        Emulator.press(midlet, Emulator.DOWN);
        tile = ((int[][][]) Emulator.field(game, "tileOffsets"))[1][0][2];
        game.tileStates[tile][0] = 1;
        Emulator.press(midlet, Emulator.FIRE);
        assertTrue(game.badPicked);
        // A spiked pill adds nothing to pillsFound.
        assertEquals(1, game.pillsFound);
        // After a spiked pick, right soft is expected to bring up the results.
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        assertTrue(game.resultsShown);
    }

    @Test
    public void rollAJointPaysHalfThePowerAndShowsIt() {
        MobilePet midlet = startAwake();
        ResourceLoader pet = Emulator.pet(midlet);
        // counts[5] is the item that rollAJointStepDependsOnTheTowel treats as the towel.
        pet.counts[5] = 1;
        EatCanvas game = open(midlet, 3, EatCanvas.class, "gameThread");
        Emulator.press(midlet, Emulator.FIRE);
        Emulator.sleep(300);
        Emulator.setField(game, "startTime", System.currentTimeMillis() - 31000);
        Emulator.waitUntil("the game finishes", () -> Emulator.<Boolean>field(game, "finished"));
        Emulator.sleep(200);
        // Integer percent of the best score. For example, 73 of 100 gives 73, and the money paid
        // is half of that, rounded down: 36.
        int score = (int) Emulator.<Integer>field(game, "scoreTotal") * 100 / (int) Emulator.<Integer>field(game, "totalPossible");
        assertTrue(score > 0);
        // The screen has to show the same power and money figures that Continue then pays.
        assertTrue(Emulator.text(game).indexOf("Power\n" + score + "%\nMoney\n" + score / 2 + "\n") > 0);
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        assertEquals(score, pet.drugLevel);
        assertEquals(score / 2, pet.money);
        assertEquals(1, pet.petState);
        // Menu after Continue pays nothing more.
        Emulator.press(midlet, Emulator.LEFT_SOFT);
        Emulator.waitFor(midlet, PetMenuCanvas.class);
        assertEquals(score, pet.drugLevel);
        assertEquals(score / 2, pet.money);
    }

    @Test
    public void rollAJointStepDependsOnTheTowel() {
        MobilePet midlet = startAwake();
        ResourceLoader pet = Emulator.pet(midlet);
        EatCanvas game = Emulator.field(midlet, "eatCanvas");
        // Each row is towel count, step before, and expected step after. With a towel, pressing
        // the selected digit adds 250 (700 to 950); without one it adds 200 (700 to 900). Both
        // stop at 1000, so 800 with a towel and 900 without each give 1000.
        int[][] cases = {
            // towel, step before, step after the right digit
            {1, 700, 950}, {1, 800, 1000}, {0, 700, 900}, {0, 900, 1000}};
        for (int i = 0; i < cases.length; i++) {
            pet.counts[5] = cases[i][0];
            game.resetGame();
            // resetGame sets the step to 1000 when the towel is owned and to 0 when it is not.
            assertEquals(cases[i][0] * 1000, (int) Emulator.<Integer>field(game, "strengthStep"));
            // FIRE starts the round, so the digit keys that follow are handled as play.
            game.keyPressed(Emulator.FIRE);
            Emulator.setField(game, "strengthStep", cases[i][1]);
            Emulator.setField(game, "selectedDigit", 3);
            // Key '4' does not match selected digit 3, so the step stays where it was.
            game.keyPressed('4');
            assertEquals(cases[i][1], (int) Emulator.<Integer>field(game, "strengthStep"));
            game.keyPressed('3');
            assertEquals(cases[i][2], (int) Emulator.<Integer>field(game, "strengthStep"));
        }
    }

    @Test
    public void injectHeroinRecordsTheHitRate() {
        MobilePet midlet = startAwake();
        ResourceLoader pet = Emulator.pet(midlet);
        CleanCanvas game = open(midlet, 4, CleanCanvas.class, "thread");
        Emulator.press(midlet, Emulator.FIRE);
        // Setting score equal to attempts makes the hit rate 100 percent; the expected payment is
        // drug level 100 and 50 money.
        Emulator.setField(game, "score", Emulator.<Integer>field(game, "attempts"));
        // 61 s back is enough to end this game's clock, which the wait below confirms through
        // timeUp.
        Emulator.setField(game, "startTime", System.currentTimeMillis() - 61000);
        Emulator.waitUntil("time is up", () -> Emulator.<Boolean>field(game, "timeUp"));
        // The money shown is the money that Continue pays.
        assertTrue(Emulator.text(game).indexOf("Injections\n100%\nMoney\n50\n") > 0);
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        assertEquals(100, pet.drugLevel);
        assertEquals(50, pet.money);
        assertEquals(1, pet.petState);
        backToMenu(midlet);
        // Entry 0, the pet info screen, has to show the values Continue just paid.
        String info = Emulator.text(Emulator.choose(midlet, 0, FoodCanvas.class));
        assertTrue(info, info.indexOf("Drug level: 100\nMoney: 50\n") > 0);
    }

    @Test
    public void injectHeroinScoresOnlyAHitOnTheVein() {
        MobilePet midlet = startAwake();
        CleanCanvas game = open(midlet, 4, CleanCanvas.class, "thread");
        Emulator.press(midlet, Emulator.FIRE);
        // The thread field is cleared, with a 100 ms pause after, before the vein, offsets and
        // needle are placed by hand.
        Emulator.setField(game, "thread", null);
        Emulator.sleep(100);
        // With the vein at {20, 50} and no offset, a needle at x 45 scores and sets hitState 1. At
        // x 15 it scores nothing and sets hitState 2.
        Emulator.setField(game, "veinPos", new int[] {20, 50});
        Emulator.setField(game, "offsetX", 0);
        Emulator.setField(game, "offsetY", 0);
        Emulator.setField(game, "needleX", 45);
        Emulator.setField(game, "needleY", 110);
        Emulator.press(midlet, Emulator.FIRE);
        assertEquals(1, (int) Emulator.<Integer>field(game, "score"));
        assertEquals(1, (int) Emulator.<Integer>field(game, "hitState"));
        // Keys wait for the cooldown.
        Emulator.press(midlet, Emulator.FIRE);
        assertEquals(1, (int) Emulator.<Integer>field(game, "score"));
        // Zeroing the cooldown lets the next FIRE be handled straight away.
        Emulator.setField(game, "hitCooldown", 0);
        Emulator.setField(game, "needleX", 15);
        Emulator.press(midlet, Emulator.FIRE);
        assertEquals(1, (int) Emulator.<Integer>field(game, "score"));
        assertEquals(2, (int) Emulator.<Integer>field(game, "hitState"));
    }
}
