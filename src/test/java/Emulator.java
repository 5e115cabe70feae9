/*
 * Drives MobilePet inside the headless MicroEmulator. start launches the MIDlet on a 240x320
 * resizable device and polls MIDletBridge until a MobilePet is current. press, waitFor and
 * waitUntil then step through screens: press calls the key methods of the Displayable that is
 * shown, and the two waits poll every 20 ms. text records what a screen draws by painting it onto
 * a Graphics that keeps only its drawString calls. field, setField and call read, set and invoke
 * private members by reflection, so tests depend on the screens' member names. Every wait throws
 * AssertionError when it times out, so a hang fails the test.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MobilePet in the headless MicroEmulator and drives it as a user would,
 * by pressing keys on the screen that is shown.
 */
public final class Emulator {
    /**
     * These are the key codes the tests pass to keyPressed for the soft, direction and fire keys.
     * Digit and symbol keys are pressed as their char values.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static MobilePet start(String... options) {
        // Extra options are copied in front of these arguments, so options such as "--rms file"
        // come before the MIDlet class name, which stays last.
        String[] args = {"--resizableDevice", "240", "320", "--appclassloader", "system", "MobilePet"};
        String[] all = new String[options.length + args.length];
        System.arraycopy(options, 0, all, 0, options.length);
        System.arraycopy(args, 0, all, options.length, args.length);
        Headless.main(all);
        // Startup may take up to 10 s; the other waits allow 15 s.
        long end = System.currentTimeMillis() + 10000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof MobilePet)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MobilePet did not start");
            }
            sleep(20);
        }
        return (MobilePet) MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current(MobilePet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until a screen of that type is shown. */
    public static <T> T waitFor(MobilePet midlet, Class<T> type) {
        long end = System.currentTimeMillis() + 15000;
        while (!type.isInstance(current(midlet))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + type.getName() + " but " + current(midlet) + " is shown");
            }
            sleep(20);
        }
        // Once the screen type matches, a further 300 ms passes before it is returned, so a test
        // does not act on a screen the instant it becomes current.
        sleep(300);
        return type.cast(current(midlet));
    }

    /** Waits, up to 15 s, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    /** Presses and releases a key on the screen that is shown. */
    public static void press(MobilePet midlet, int keyCode) {
        Displayable screen = current(midlet);
        // Both the press and the release are delivered. A screen lacking either public method just
        // skips that call.
        call(screen, "keyPressed", keyCode);
        call(screen, "keyReleased", keyCode);
        // Each key is followed by a 50 ms pause before the caller checks state.
        sleep(50);
    }

    /**
     * getMethod finds public methods only, inherited ones included. A missing handler is ignored,
     * and any other failure, including one thrown inside the handler, becomes a RuntimeException.
     */
    private static void call(Object target, String name, int keyCode) {
        try {
            Method method = target.getClass().getMethod(name, int.class);
            method.invoke(target, keyCode);
        } catch (NoSuchMethodException e) {
            // the screen does not listen to this
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts MobilePet and walks from the splash through the pet view to the main menu. */
    public static MobilePet startToMenu() {
        // Walks the start-up path in order: splash, image screen, FIRE to reach the pet view, then
        // left soft to open the menu.
        MobilePet midlet = start();
        waitFor(midlet, TransitionCanvas.class);
        waitFor(midlet, ImageCanvas.class);
        press(midlet, FIRE);
        waitFor(midlet, PetFeedCanvas.class);
        press(midlet, LEFT_SOFT);
        waitFor(midlet, PetMenuCanvas.class);
        return midlet;
    }

    public static ResourceLoader pet(MobilePet midlet) {
        return field(midlet, "resourceLoader");
    }

    /** Runs main menu entry index from the main menu and waits for its screen. */
    public static <T> T choose(MobilePet midlet, int index, Class<T> type) {
        // The entry is chosen by writing selectedIndex directly instead of stepping with UP and
        // DOWN; right soft then runs it.
        setField(waitFor(midlet, PetMenuCanvas.class), "selectedIndex", index);
        press(midlet, RIGHT_SOFT);
        return waitFor(midlet, type);
    }

    /** The strings that the screen draws, one a line, in drawing order. */
    public static String text(Object screen) {
        final StringBuilder text = new StringBuilder();
        // Only drawString records anything; the listed drawing calls do nothing, so text holds
        // nothing but strings, each one followed by a newline.
        Graphics graphics = new Graphics() {
            public void drawString(String string, int x, int y, int anchor) {
                text.append(string).append('\n');
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void fillArc(int x, int y, int width, int height, int start, int arc) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int color) {
            }

            public void setFont(Font font) {
            }
        };
        try {
            // paint runs on the calling test thread, against whatever state the screen holds at
            // that moment.
            screen.getClass().getMethod("paint", Graphics.class).invoke(screen, graphics);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return text.toString();
    }

    /** Calls a method that takes no arguments, private ones too. */
    public static void call(Object target, String name) {
        try {
            // getDeclaredMethod looks only at the target's own class, so a method declared in a
            // superclass is not found and the call fails.
            Method method = target.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cast is unchecked: a wrong type surfaces as a ClassCastException where the caller uses
     * the value. Like call, getDeclaredField looks only at the target's own class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setField(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt while sleeping is rethrown unchecked, so it fails the test.
            throw new RuntimeException(e);
        }
    }
}
