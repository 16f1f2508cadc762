import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import com.intel.bluetooth.BlueCoveImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The Bluetooth jobs as players do them. Derby runs here on one emulated device; a second device
 * here stands in for another player's phone when hosting and joining; the race is against a second
 * Derby in a child JVM (Peer). BlueCove's emulator server runs in this JVM on a free port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothJobsTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, OK = -5, BACK = -6, SOFT = -7;
    private static Object game, phone;

    @BeforeClass
    public static void start() throws Exception {
        int port = Harness.bluetooth(true);
        game = Harness.device();
        phone = Harness.device();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(game);
        Harness.startPeer("BluetoothJobsTest$Peer", port);
        Harness.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        Harness.stopPeer();
    }

    /** Runs c on a thread that uses the given emulated device. */
    private static <T> T on(Object device, Callable<T> c) throws Exception {
        // The stack ID is bound per thread, so a fresh thread is set to the device before c runs.
        FutureTask<T> task = new FutureTask<>(() -> {
            BlueCoveImpl.setThreadBluetoothStackID(device);
            return c.call();
        });
        new Thread(task).start();
        // Gives up after 20 s, so a hung search fails the test.
        return task.get(20, TimeUnit.SECONDS);
    }

    private static boolean racing(int slot) {
        // Racing means a RaceScene2 is shown and carStates[slot] is 1.
        return Harness.scene() instanceof RaceScene2 && ((byte[]) Harness.field(Harness.scene(), "carStates"))[slot] == 1;
    }

    /** A fresh main menu, then multiplayer, a one-letter name, and host (riding) or join. */
    private static void multiplayer(boolean host) {
        GameScreen.setScene(1);
        Harness.sleep(150);
        Harness.loaded();
        Harness.keys(DOWN, OK, '2', OK);
        if (host) {
            Harness.keys(OK, OK);
        } else {
            Harness.keys(DOWN, OK);
        }
        assertEquals(10, Harness.get("state"));
    }

    private static void awaitService(BluetoothServer server) {
        Harness.waitFor(() -> Harness.field(server, "notifier") != null, 5000);
    }

    @Test
    public void test1HostOpensItsServiceWaitsAndBacksOut() throws Exception {
        multiplayer(true);
        awaitService(BaseScreen.hostServer);
        // A non-null result from the other device's search shows the service can be found.
        assertNotNull(on(phone, () -> LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                new UUID("F0E0D0C0B0A000908070", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)));
        // Finding the service does not connect, so the host stays in phase 1 and state 10.
        assertEquals(1, BaseScreen.hostPhase);
        assertEquals(10, Harness.get("state"));
        Harness.keys(BACK);
        Harness.waitFor(() -> Harness.get("state") == 0 && !BaseScreen.linked && !BaseScreen.hosting, 2000);
    }

    @Test
    public void test3JoinFailsWithNoHostThenFindsOne() throws Exception {
        multiplayer(false);
        assertEquals(1, BaseScreen.clientPhase);
        // With no host around, the search gives up and returns to state 0 within 15 s.
        Harness.waitFor(() -> Harness.get("state") == 0 && !BaseScreen.linked, 15000);

        // the phone hosts through the game's own server
        BlueCoveImpl.setDefaultThreadBluetoothStackID(phone);
        BluetoothServer host = new BluetoothServer();
        awaitService(host);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(game);
        multiplayer(false);
        Harness.waitFor(() -> BaseScreen.hostPhase == 2, 15000);
        // Sent once the game has joined (hostPhase 2); the asserts below check what the game took
        // from it.
        BluetoothServer.lastSession.send(new byte[] {13, 4, 1, 3, 2});
        Harness.waitFor(() -> Harness.scene() instanceof RaceScene2, 5000);
        assertFalse(BaseScreen.hosting);
        assertEquals(2, BaseScreen.level);
        assertEquals(3, BaseScreen.sharedBytes[1]);

        // out through the pause menu's quit row
        Harness.waitFor(() -> racing(1), 15000);
        Harness.keys(SOFT, DOWN, SOFT);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 5000);
        // Quitting through the pause menu also drops the client's connection.
        assertNull(Link.connectionOf(BaseScreen.clientLink));
        host.close();
    }

    @Test
    public void test2TwoDeviceRace() throws Exception {
        Harness.peerSaid("peer-menu");
        // BlueCove 2.1's selectService may skip a device found during another's search: one to find
        on(phone, () -> LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE));
        multiplayer(true);
        awaitService(BaseScreen.hostServer);
        Harness.tellPeer("join");
        Harness.waitFor(() -> racing(0), 30000);
        BaseScreen race = Harness.scene();
        Model3D[] horse = (Model3D[]) Harness.field(race, "carModels");
        float[] speed = (float[]) Harness.field(race, "throttles");

        // the peer's keys turn and speed up its own horse only
        Harness.waitFor(() -> Math.abs(horse[1].getMatrixElement(2)) > 0.05f && speed[1] > 20, 5000);
        assertEquals(0, horse[0].getMatrixElement(2), 0.01f);
        // the peer shows both horses where the host has them
        Harness.waitFor(() -> {
            String[] p = Harness.peerSaid("peer-pos").split(" ");
            float[] h = {horse[0].getX(), horse[0].getZ(), horse[1].getX(), horse[1].getZ()};
            for (int i = 0; i < 4; i++) {
                // Allows 5 units, because the peer prints its positions every 40 ms and they lag
                // behind the host's.
                if (Math.abs(Float.parseFloat(p[i + 1]) - h[i]) > 5) {
                    return false;
                }
            }
            return true;
        }, 5000);

        // paused, both horses go just before the line, the peer's nearer; progress is at the end
        Harness.keys(SOFT);
        // Sets the checkpoint index past the last entry so that the race counts as at its end.
        Harness.set(race, "checkpointIndex", ((int[]) Harness.field(race, "checkpointTable")).length);
        Harness.set(race, "raceProgress", 94);
        float line = (Float) Harness.field(race, "finishZ") + 1;
        // dir flips the offsets with the track's direction. The peer's horse is placed nearer, at
        // 8 units against 20.
        float dir = BaseScreen.level == 1 ? 1 : -1;
        horse[0].setMatrixValues(horse[0].getX(), line + 20 * dir, 0, dir);
        horse[1].setMatrixValues(horse[1].getX(), line + 8 * dir, 0, dir);
        // BACK resumes the paused race.
        Harness.keys(BACK);

        // the host decides the finish and both show its results
        Harness.waitFor(() -> Harness.get("gameState") == 7, 10000);
        // The expected labels are 5 * slot byte + 30, so a byte of 4 gives 50.
        int[] first = {BaseScreen.sharedBytes[0] * 5 + 30, BaseScreen.sharedBytes[1] * 5 + 30};
        assertArrayEquals(first, BaseScreen.placements);
        assertEquals("peer-results " + first[0] + " " + first[1] + " 2", Harness.peerSaid("peer-results"));

        // both go back to their menus with the link closed
        Connection in = BluetoothServer.lastLink;
        Harness.keys(SOFT, SOFT);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 5000);
        assertNull(Harness.field(BluetoothServer.lastSession, "connection"));
        assertNull(Harness.field(BaseScreen.hostServer, "connection"));
        assertFalse((Boolean) Harness.field(in, "running"));
        assertEquals("peer-back true", Harness.peerSaid("peer-back"));
    }

    /**
     * The other player of the two-device race: a second Derby that joins when told, holds the throttle, steers
     * left once, prints its horses and results, then goes back to its menu.
     */
    public static class Peer {

        public static void main(String[] args) throws Exception {
            Harness.start();
            System.out.println("peer-menu");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            in.readLine();
            multiplayer(false);
            Harness.waitFor(() -> racing(1), 30000);
            BaseScreen race = Harness.scene();
            Model3D[] h = (Model3D[]) Harness.field(race, "carModels");
            // Pressed and never released, so the throttle stays held.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(UP);
            Harness.hold(LEFT, 300);
            while (Harness.intField(race, "gameState") != 7) {
                System.out.println("peer-pos " + h[0].getX() + " " + h[0].getZ() + " " + h[1].getX() + " " + h[1].getZ());
                Harness.sleep(40);
            }
            System.out.println("peer-results " + BaseScreen.placements[0] + " " + BaseScreen.placements[1] + " " + BaseScreen.finishCount);
            Harness.keys(SOFT, SOFT);
            Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 5000);
            // Read before the stack is shut down, so it reflects the game's own close.
            boolean closed = Link.connectionOf(BaseScreen.clientLink) == null;
            BlueCoveImpl.shutdown();
            System.out.println("peer-back " + closed);
            in.readLine();
            System.exit(0);
        }
    }
}
