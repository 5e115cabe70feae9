/*
 * Starts the midlet in the emulator and checks that its screens appear in order: a transition,
 * then a splash, then the feed view after FIRE is pressed.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTransitionAndSplashToThePetView() {
        MobilePet midlet = Emulator.start();
        Emulator.waitFor(midlet, TransitionCanvas.class);
        ImageCanvas splash = Emulator.waitFor(midlet, ImageCanvas.class);
        // The splash must hold the midlet's own background object, not merely an equal one.
        assertSame(midlet.background, splash.scene);
        Emulator.press(midlet, Emulator.FIRE);
        Emulator.waitFor(midlet, PetFeedCanvas.class);
    }
}
