import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Derby in MicroEmulator's headless device inside the test JVM (record stores in
 * memory) and presses keys through the emulator's display, as the host does for a player.
 */
final class Harness {

    private Harness() {
    }

    /** Starts Derby and waits until its game thread runs a scene. */
    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "Derby"});
        waitFor(() -> Derby.world != null && BaseScreen.font != null && scene() != null, 20000);
    }

    /** The scene GameScreen is running. */
    static BaseScreen scene() {
        try {
            Field f = GameScreen.class.getDeclaredField("scene");
            f.setAccessible(true);
            return (BaseScreen) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the running scene (or of any object). */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(140);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Waits until the condition holds; fails the test after the timeout. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
