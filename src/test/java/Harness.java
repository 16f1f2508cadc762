import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.intel.bluetooth.BlueCoveImpl;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Derby in MicroEmulator's headless device inside the test JVM (record stores in
 * memory) and presses keys through the emulator's display, as the host does for a player. For the
 * two-device jobs it runs BlueCove's emulator server in this JVM and a second Derby in a child JVM
 * (the peer), which takes lines on its standard input and answers on its standard output.
 */
final class Harness {

    /**
     * One peer at a time: startPeer replaces these, and stopPeer acts on whichever was started
     * last.
     */
    private static Process peer;
    private static PrintWriter toPeer;
    /**
     * The reader thread adds to this list and peerSaid scans it, both while holding the list
     * itself. Lines are never removed, so an older line can still match a prefix.
     */
    private static final List<String> fromPeer = new ArrayList<>();

    private Harness() {
    }

    /** Starts Derby and waits until its game thread runs a scene. */
    static void start() {
        // Loads Derby through the system class loader, so the statics this test reads (Derby,
        // GameScreen, BaseScreen) are the ones the MIDlet runs on.
        Headless.main(new String[] {"--appclassloader", "system", "Derby"});
        // All three must be set before any key is sent. Until a scene exists, scene() returns
        // null.
        waitFor(() -> Derby.saveData != null && BaseScreen.font != null && scene() != null, 20000);
    }

    /** The scene GameScreen is running. */
    static BaseScreen scene() {
        try {
            // "scene" is a static field, hence get(null).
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
            // getDeclaredField looks only at the object's own class. A field declared in a
            // superclass fails here with an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a private field of an object (an int field takes an Integer). */
    static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object owner, String name) {
        // Going through Number also accepts byte and short fields, such as a scene's byte "state".
        return ((Number) field(owner, name)).intValue();
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int keyCode) {
        // The key is held for 60 ms, then 140 ms more are allowed after release for the frames to
        // react.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(140);
    }

    /** Presses keys; in the menu each waits until the frame has applied what the key queued. */
    static void keys(int... codes) {
        for (int c : codes) {
            // A 30 ms hold is long enough for one frame to see the key.
            hold(c, 30);
            sleep(60);
            // The scene is read after the key. If the key replaced the menu, the wait below ends
            // at once.
            BaseScreen menu = scene();
            if (menu instanceof MenuScreen2) {
                // Waits until the menu's nextState reads 100 again, so the next key is not sent
                // before this one is applied.
                waitFor(() -> scene() != menu || intField(menu, "nextState") == 100, 5000);
            }
        }
    }

    /** An int field of the running scene. */
    static int get(String name) {
        return intField(scene(), name);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Waits until no loading screen holds the keys (they are dropped while one is up). */
    static void loaded() {
        waitFor(() -> Derby.state == 0, 10000);
    }

    /** Waits until the condition holds; fails the test after the timeout. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked before the deadline, so a true condition passes even with a
        // zero timeout. It is polled every 20 ms.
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
            // Restores the interrupt flag. Later sleeps on this thread then return at once.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * BlueCove's emulator stack with short inquiries, its server in this JVM on a free port (0: no
     * registry, this JVM only). Returns the port.
     */
    static int bluetooth(boolean registry) throws Exception {
        int port = 0;
        if (registry) {
            // The socket is closed straight away; only its number is kept for the registry.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            System.setProperty("bluecove.emu.rmiRegistry", "true");
            System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        }
        File props = File.createTempFile("emu", ".properties");
        props.deleteOnExit();
        // Two-second inquiries with no random delay keep device discovery short in tests.
        Files.writeString(props.toPath(), "deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        System.setProperty("bluecove.emulator.properties", props.getPath());
        System.setProperty("bluecove.stack", "emulator");
        // Set in both branches. With no registry the port stays 0.
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        return port;
    }

    /** A new emulated device (a BlueCove stack made on a thread of its own). */
    static Object device() throws Exception {
        // A one-slot array, because the lambda can only capture effectively final locals.
        Object[] id = new Object[1];
        Thread t = new Thread(() -> {
            try {
                // The stack ID comes from the thread that asks for it, so each call on a new
                // thread makes a separate device.
                id[0] = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
                // This error stays on the worker thread. The caller then gets null back.
                throw new AssertionError(e);
            }
        });
        t.start();
        // join makes the worker's write to id[0] visible here.
        t.join();
        return id[0];
    }

    /** Starts the peer: mainClass in a child JVM on the emulator server at port. */
    static void startPeer(String mainClass, int port) throws Exception {
        // The child runs on the same Java binary and class path. Its standard error is discarded,
        // so only standard output can be read back.
        peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port,
                mainClass).redirectError(Redirect.DISCARD).start();
        // Autoflush sends each println to the peer at once.
        toPeer = new PrintWriter(peer.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
                for (String l; (l = in.readLine()) != null;) {
                    synchronized (fromPeer) {
                        fromPeer.add(l);
                    }
                }
            } catch (Exception e) {
            }
        });
        // A daemon thread, so a peer that never closes its output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends the peer a line. */
    static void tellPeer(String line) {
        toPeer.println(line);
    }

    /** The peer's latest line that starts with prefix, waiting up to 30 s for one. */
    static String peerSaid(String prefix) {
        String[] last = new String[1];
        waitFor(() -> {
            synchronized (fromPeer) {
                // Scans every line and keeps the last match, so the newest answer with this prefix
                // wins.
                fromPeer.stream().filter(l -> l.startsWith(prefix)).forEach(l -> last[0] = l);
            }
            return last[0] != null;
        }, 30000);
        return last[0];
    }

    static void stopPeer() throws Exception {
        // Closing standard input ends the peer's input. It then has 5 s to exit before destroy is
        // called regardless.
        toPeer.close();
        peer.waitFor(5, TimeUnit.SECONDS);
        peer.destroy();
    }
}
