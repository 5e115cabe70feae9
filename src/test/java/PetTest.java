/*
 * Follows the pet through its life. From a first start it sleeps, wakes to content, takes a name
 * through a TextBox and turns needy. It is saved on exit and loaded on the next start with
 * file-backed record storage. Its moods also step through a fixed cycle on a ResourceLoader built
 * outside the emulator and driven one execute call at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PetTest {

    /**
     * Right soft opens a TextBox. commandAction is called directly with a null command to take the
     * typed name, and the pet view must come back afterwards.
     */
    private static void enterName(MobilePet midlet, PetFeedCanvas view, String name) {
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        TextBox box = Emulator.waitFor(midlet, TextBox.class);
        box.setString(name);
        view.commandAction(null, box);
        Emulator.waitFor(midlet, PetFeedCanvas.class);
    }

    @Test
    public void petWakesInTheViewAndTakesOnlyARealName() {
        MobilePet midlet = Emulator.start();
        Emulator.waitFor(midlet, TransitionCanvas.class);
        Emulator.waitFor(midlet, ImageCanvas.class);
        Emulator.press(midlet, Emulator.FIRE);
        PetFeedCanvas view = Emulator.waitFor(midlet, PetFeedCanvas.class);
        ResourceLoader pet = Emulator.pet(midlet);
        // While asleep the view draws Zzz and the soft labels Menu and Exit. Once awake and
        // content, the labels are Menu and Name.
        assertTrue(Emulator.text(view).endsWith("Zzz...\nMenu\nExit\n"));
        Emulator.waitUntil("the pet wakes", pet::isAwake);
        assertEquals(5, pet.petState);
        assertTrue(Emulator.text(view).endsWith("Content\nMenu\nName\n"));

        // A name of only spaces is refused, and " Rex " is kept trimmed to "Rex".
        enterName(midlet, view, "   ");
        assertFalse(pet.hasName());
        enterName(midlet, view, " Rex ");
        assertEquals("Rex", pet.name);
        assertTrue(Emulator.text(view).startsWith("Rex\n"));

        // The next life step: content turns needy.
        Emulator.waitUntil("the pet is needy", () -> pet.petState == 0);
        // Right soft is expected to exit, after which this MIDlet is no longer the current one.
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        Emulator.sleep(300);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void petIsSavedOnExitAndBackAtTheNextStart() throws Exception {
        // A fresh user.home gives the file record store an empty place of its own for this test.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        MobilePet midlet = Emulator.start("--rms", "file");
        Emulator.waitFor(midlet, TransitionCanvas.class);
        Emulator.waitFor(midlet, ImageCanvas.class);
        Emulator.press(midlet, Emulator.FIRE);
        Emulator.waitFor(midlet, PetFeedCanvas.class);
        ResourceLoader pet = Emulator.pet(midlet);
        pet.awake = true;
        pet.name = "Rex";
        pet.money = 23;
        pet.drugLevel = 140;
        pet.petState = 4;
        pet.counts[2] = 3;
        Emulator.press(midlet, Emulator.LEFT_SOFT);
        Emulator.waitFor(midlet, PetMenuCanvas.class);
        // UP from index 0 wraps to index 8, the last entry, which right soft runs to exit. The
        // next start has to find the pet saved.
        Emulator.press(midlet, Emulator.UP);
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        MobilePet again = Emulator.start("--rms", "file");
        Emulator.waitFor(again, TransitionCanvas.class);
        // The fields are read as soon as the splash shows, and the name, money, drug level, mood
        // and item count must already be back. awake, however, is false again.
        ResourceLoader loaded = Emulator.pet(again);
        assertEquals("Rex", loaded.name);
        assertEquals(23, loaded.money);
        assertEquals(140, loaded.drugLevel);
        assertEquals(4, loaded.petState);
        assertEquals(3, loaded.countOf("toy mouse"));
        assertFalse(loaded.isAwake());
    }

    @Test
    public void lifeStepsMoveTheMoodUntilTheLoaderStops() {
        // Built without the emulator, so each execute call is one life step run by hand. The first
        // call wakes the pet into mood 5.
        ResourceLoader pet = new ResourceLoader(new GameContext());
        pet.execute();
        assertTrue(pet.isAwake());
        assertEquals(5, pet.petState);
        // Each pair is mood before and mood after one step: 5 to 0, 0 stays 0, 1 to 3, 3 to 4, 4
        // to 2, and 2 to 0.
        int[][] steps = {{5, 0}, {0, 0}, {1, 3}, {3, 4}, {4, 2}, {2, 0}};
        for (int i = 0; i < steps.length; i++) {
            pet.petState = steps[i][0];
            pet.execute();
            assertEquals("from " + steps[i][0], steps[i][1], pet.petState);
        }
        // recordScore(30) sets the drug level to 30 and the mood to 1.
        pet.recordScore(30);
        assertEquals(1, pet.petState);
        assertEquals(30, pet.drugLevel);
        pet.stopLoader();
        // After stopLoader, a further step leaves mood 1 as it is instead of moving it to 3.
        pet.execute();
        assertEquals(1, pet.petState);
    }
}
