/*
 * Checks the main menu and the screens it opens: index wrapping, entering and leaving entries with
 * the soft keys, and the messages that hold back entries 1 to 6 until the pet is awake, named and
 * in a fitting mood. It also checks the pet info text, buying from the dealer, and help topics.
 * message picks an entry by writing selectedIndex and reads messageVisible and messageText
 * directly, then closes the message with LEFT and checks that it is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void mainMenuWrapsShowsPetAndRunsTheSelection() {
        MobilePet midlet = Emulator.startToMenu();
        PetMenuCanvas menu = Emulator.waitFor(midlet, PetMenuCanvas.class);
        String text = Emulator.text(menu);
        // The menu ends by drawing its two soft key labels, Show Pet and Select.
        assertTrue(text, text.endsWith("Show Pet\nSelect\n"));
        // UP from index 0 wraps to the last index, 8, and DOWN from there wraps back to 0.
        Emulator.press(midlet, Emulator.UP);
        assertEquals(8, (int) Emulator.<Integer>field(menu, "selectedIndex"));
        Emulator.press(midlet, Emulator.DOWN);
        assertEquals(0, (int) Emulator.<Integer>field(menu, "selectedIndex"));
        Emulator.press(midlet, Emulator.FIRE);
        Emulator.waitFor(midlet, FoodCanvas.class);
        // Left soft leaves pet info for the menu, and from the menu it goes back to the pet view.
        Emulator.press(midlet, Emulator.LEFT_SOFT);
        Emulator.waitFor(midlet, PetMenuCanvas.class);
        Emulator.press(midlet, Emulator.LEFT_SOFT);
        Emulator.waitFor(midlet, PetFeedCanvas.class);
    }

    /** Runs the entry and returns the message it shows, closing it with a key. */
    private static String message(MobilePet midlet, int index) {
        PetMenuCanvas menu = Emulator.waitFor(midlet, PetMenuCanvas.class);
        Emulator.setField(menu, "selectedIndex", index);
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        // When the entry shows no message, an empty string is returned; since every check below
        // uses > 0, an empty result fails it.
        String text = Emulator.field(menu, "messageVisible") ? (String) Emulator.field(menu, "messageText") : "";
        Emulator.press(midlet, Emulator.LEFT);
        assertFalse(Emulator.<Boolean>field(menu, "messageVisible"));
        return text;
    }

    @Test
    public void gamesWaitForAnAwakeNamedPetInTheRightMood() {
        MobilePet midlet = Emulator.startToMenu();
        ResourceLoader pet = Emulator.pet(midlet);
        // The awake check comes first: with a sleeping pet, every one of entries 1 to 6 asks to
        // wait, even though no name is set yet.
        for (int index = 1; index <= 6; index++) {
            assertTrue(message(midlet, index).indexOf("wait for your drug addict to wake") > 0);
        }
        pet.awake = true;
        for (int index = 1; index <= 6; index++) {
            assertTrue(message(midlet, index).indexOf("name your pet") > 0);
        }
        pet.name = "Rex";
        // Mood 3 blocks entries 1 to 3. Mood 4 is checked only on entry 2, and mood 2 on entries 2
        // and 3.
        pet.petState = 3;
        assertTrue(message(midlet, 1).indexOf("losing it") > 0);
        assertTrue(message(midlet, 2).indexOf("losing it") > 0);
        assertTrue(message(midlet, 3).indexOf("losing it") > 0);
        pet.petState = 4;
        assertTrue(message(midlet, 2).indexOf("too mashed") > 0);
        pet.petState = 2;
        assertTrue(message(midlet, 2).indexOf("can't take ecstasy") > 0);
        assertTrue(message(midlet, 3).indexOf("can't smoke weed") > 0);
        // Inject Heroin takes any mood.
        Emulator.choose(midlet, 4, CleanCanvas.class);
    }

    @Test
    public void petInfoShowsThePet() {
        MobilePet midlet = Emulator.startToMenu();
        ResourceLoader pet = Emulator.pet(midlet);
        pet.name = "Rex";
        pet.petState = 2;
        pet.drugLevel = 42;
        pet.money = 17;
        pet.counts[3] = 2;
        String text = Emulator.text(Emulator.choose(midlet, 0, FoodCanvas.class));
        // Mood 2 is drawn as Paranoid, and counts[3] appears as the vegetable pie count.
        assertTrue(text, text.startsWith("Name: Rex\nMood: Paranoid\nDrug level: 42\nMoney: 17\n"));
        assertTrue(text, text.indexOf("vegetable pie: 2\n") > 0 && text.indexOf("sports towel: 0\n") > 0);
    }

    @Test
    public void dealerSellsForTenAndRefusesWithoutMoney() {
        MobilePet midlet = Emulator.startToMenu();
        ResourceLoader pet = Emulator.pet(midlet);
        pet.awake = true;
        pet.name = "Rex";
        pet.money = 15;
        // With 15 money, one purchase at 10 leaves 5. The second item then costs more than the 5
        // left, so it is refused.
        HealthCanvas dealer = Emulator.choose(midlet, 5, HealthCanvas.class);
        // UP moves the selection onto the sports towel, which right soft then buys.
        Emulator.press(midlet, Emulator.UP);
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        assertEquals(1, pet.countOf("sports towel"));
        assertEquals(5, pet.money);
        String text = Emulator.text(dealer);
        assertTrue(text, text.indexOf("Money: 5\n") >= 0 && text.indexOf("sports towel (1)\n10\n") > 0);
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        assertEquals(0, pet.countOf("cat shampoo"));
        assertEquals(5, pet.money);
        assertTrue(Emulator.text(dealer).indexOf("Not enough money") >= 0);
        // The first left soft clears the not-enough-money notice; the second leaves the dealer for
        // the menu.
        Emulator.press(midlet, Emulator.LEFT_SOFT);
        assertFalse(Emulator.text(dealer).indexOf("Not enough money") >= 0);
        Emulator.press(midlet, Emulator.LEFT_SOFT);
        Emulator.waitFor(midlet, PetMenuCanvas.class);
    }

    @Test
    public void helpShowsTheChosenTopic() {
        MobilePet midlet = Emulator.startToMenu();
        MenuCanvas help = Emulator.choose(midlet, 7, MenuCanvas.class);
        String topics = Emulator.text(help);
        // UP lands on topic 3, whose text has to mention SMS and end with the key prompt.
        Emulator.press(midlet, Emulator.UP);
        assertEquals(3, help.selectedIndex);
        Emulator.press(midlet, Emulator.FIRE);
        String shown = Emulator.text(help);
        assertTrue(shown, shown.indexOf("SMS") > 0 && shown.endsWith("Press Any Key\n"));
        MenuOption chosen = ((MenuOption[]) Emulator.field(help, "options"))[3];
        // The chosen option is expected to have been laid out with a width and placed below option
        // 2.
        assertTrue(chosen.width > 0 && chosen.y > ((MenuOption[]) Emulator.field(help, "options"))[2].y);
        // Any key after a topic returns to the topic list, drawn exactly as before.
        Emulator.press(midlet, Emulator.DOWN);
        assertEquals(topics, Emulator.text(help));
        Emulator.press(midlet, Emulator.LEFT_SOFT);
        Emulator.waitFor(midlet, PetMenuCanvas.class);
    }
}
