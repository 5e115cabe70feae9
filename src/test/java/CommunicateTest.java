/*
 * Drives the phone-number screen, main menu entry 6, the way a user would. It types digits as key
 * presses and sends with the right soft key. It then checks three things: the line written to the
 * outbox file named by the sms.outbox system property, the number saved in DataStore, and which
 * message text each mood, owned item and drug level produces. Each test starts from the main menu,
 * and openCommunicate first makes the pet able to use the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class CommunicateTest {

    /**
     * The pet is made awake and named before entry 6 is chosen, because MenuTest expects entries 1
     * to 6 to show a wait or name message instead of opening their screen.
     */
    private static PhoneNumberCanvas openCommunicate(MobilePet midlet) {
        ResourceLoader pet = Emulator.pet(midlet);
        pet.awake = true;
        pet.name = "Rex";
        return Emulator.choose(midlet, 6, PhoneNumberCanvas.class);
    }

    /** The screen's text with its wrapped lines joined. */
    private static String shown(PhoneNumberCanvas screen) {
        return Emulator.text(screen).replace('\n', ' ');
    }

    /**
     * Each character goes to press as its own char value, so typing "7" presses key code '7'.
     */
    private static void type(MobilePet midlet, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            Emulator.press(midlet, digits.charAt(i));
        }
    }

    @Test
    public void aFullNumberSendsThePetsTextToTheOutbox() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        MobilePet midlet = Emulator.startToMenu();
        // Mood 0 picks the needy text that the outbox line below must hold.
        Emulator.pet(midlet).petState = 0;
        PhoneNumberCanvas screen = openCommunicate(midlet);
        // Only nine digits are typed, yet the expected number is 07770090012: eleven digits, with
        // "07" ahead of the typed ones.
        type(midlet, "770090012");
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        Emulator.waitUntil("the message is sent", () -> shown(screen).indexOf("Message sent.") >= 0);
        // The expected outbox line is the number, a tab, the message text and a newline.
        assertEquals("07770090012\tI've pissed my pants, clean it up!\n",
                     new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        Emulator.waitFor(midlet, PetMenuCanvas.class);
        // The number is read in two steps: the value stored under "mobnum" is itself the key that
        // is read to get the digits.
        assertEquals("07770090012", DataStore.read(DataStore.read("mobnum")));
        // The saved number is what a new screen starts from.
        PhoneNumberCanvas next = new PhoneNumberCanvas(midlet, Emulator.pet(midlet), midlet.gameContext);
        // Index 10 is the last of the eleven digits, the final 2 of 07770090012, so a new screen
        // starts from the saved number.
        assertEquals(2, ((int[]) Emulator.field(next, "digits"))[10]);
    }

    @Test
    public void aShortNumberIsRefusedAndDigitsCanBeCleared() throws Exception {
        MobilePet midlet = Emulator.startToMenu();
        PhoneNumberCanvas screen = openCommunicate(midlet);
        type(midlet, "770090012");
        // LEFT and then '#' take one digit away; the value saved below shows the final 2 gone,
        // which leaves ten digits.
        Emulator.press(midlet, Emulator.LEFT);
        Emulator.press(midlet, '#');
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        // The check uses > 0, so the warning is expected after some other text, not at the very
        // start of the screen.
        assertTrue(shown(screen).indexOf("you must enter your complete phone number") > 0);
        // A second right soft press dismisses the warning, which the next check confirms.
        Emulator.press(midlet, Emulator.RIGHT_SOFT);
        assertFalse(shown(screen).indexOf("complete phone number") > 0);
        // Back is the way out; the number is kept as typed, gap closed.
        Emulator.press(midlet, Emulator.LEFT_SOFT);
        Emulator.waitFor(midlet, PetMenuCanvas.class);
        assertEquals("0777009001", DataStore.read(DataStore.read("mobnum")));
    }

    /** Sends as Continue does and returns the text, once it is sent. */
    private static String send(PhoneNumberCanvas screen) {
        Emulator.call(screen, "sendNumber");
        SmsSender sender = Emulator.field(screen, "sender");
        Emulator.waitUntil("the message is sent", () -> sender.status == 2);
        return Emulator.field(sender, "message");
    }

    @Test
    public void theTextFollowsMoodItemsAndDrugLevel() throws Exception {
        System.setProperty("sms.outbox", File.createTempFile("outbox", ".txt").getPath());
        MobilePet midlet = Emulator.startToMenu();
        ResourceLoader pet = Emulator.pet(midlet);
        PhoneNumberCanvas screen = openCommunicate(midlet);
        type(midlet, "770090012");
        // Items add up from case to case: a case with an item sets that item's count to 1 on top
        // of the earlier ones. Only a null item resets every count to zero.
        Object[][] cases = {
            // petState, item owned or null, drugLevel, text begins with
            {0, null, 0, "I've pissed my pants"},
            {0, "cat shampoo", 50, "I need more drugs!"},
            {0, "cat shampoo", 500, "I need a new syringe"},
            {0, "skateboard", 1500, "I need a fix!"},
            {0, "skateboard", 500, "I need some Ecstasy"},
            {1, null, 0, "I'm totally mashed"},
            {1, "toy mouse", 0, "The voices!!"},
            {2, null, 0, "Are you spying on me?"},
            {2, "vegetable pie", 0, "I'm hungry"},
            {3, null, 0, "I'm getting some wicked visuals"},
            {4, null, 0, "I'm on a savage comedown"},
            {4, "running shoes", 0, "Im feeling sick"}};
        for (int i = 0; i < cases.length; i++) {
            pet.petState = (Integer) cases[i][0];
            if (cases[i][1] == null) {
                pet.counts = new int[ResourceLoader.ITEMS.length];
            } else {
                pet.counts[java.util.Arrays.asList(ResourceLoader.ITEMS).indexOf(cases[i][1])] = 1;
            }
            pet.drugLevel = (Integer) cases[i][2];
            // send runs twice for each case, once for the failure message and once for the check,
            // and each call sends the text again.
            assertTrue(i + ": " + send(screen), send(screen).startsWith((String) cases[i][3]));
        }
        // For mood 5 the test accepts either of two texts, so the result is not fixed by the state
        // set here.
        pet.petState = 5;
        String text = send(screen);
        assertTrue(text, text.equals("Wohooo im happy!") || text.startsWith("You're not looking after me"));
    }
}
