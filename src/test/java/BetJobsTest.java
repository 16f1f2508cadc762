import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.intel.bluetooth.BlueCoveImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The betting jobs as players do them: the offline bet race (job 1) in the Derby of this JVM, and
 * the two-device bet race (job 2) against a second Derby in a child JVM (Peer), over BlueCove's
 * emulator server in this JVM. Both races are cut short by sending horses to their last waypoint.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BetJobsTest {

    private static final int UP = -1, DOWN = -2, RIGHT = -4, OK = -5, BACK = -6, SOFT = -7;
    private static Process peer;
    private static PrintWriter toPeer;
    private static final List<String> fromPeer = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File props = File.createTempFile("emu", ".properties");
        props.deleteOnExit();
        Files.writeString(props.toPath(), "deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        System.setProperty("bluecove.emulator.properties", props.getPath());
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(LinkRulesTest.device());
        peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port,
                "BetJobsTest$Peer").redirectError(new File("/tmp/bet_peer_err.log")).start();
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
        reader.setDaemon(true);
        reader.start();
        Harness.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        toPeer.close();
        peer.waitFor(5, TimeUnit.SECONDS);
        peer.destroy();
    }

    /** The peer's latest line that starts with prefix, waiting up to 30 s for one. */
    private static String peerSaid(String prefix) {
        String[] last = new String[1];
        Harness.waitFor(() -> {
            synchronized (fromPeer) {
                fromPeer.stream().filter(l -> l.startsWith(prefix)).forEach(l -> last[0] = l);
            }
            return last[0] != null;
        }, 30000);
        return last[0];
    }

    /** Presses keys; in the menu each waits until the frame has applied what the key queued. */
    private static void keys(int... codes) {
        for (int c : codes) {
            Harness.hold(c, 30);
            Harness.sleep(60);
            if (Harness.scene() instanceof MenuScreen2) {
                Harness.waitFor(() -> get("nextState") == 100, 5000);
            }
        }
    }

    private static int get(String field) {
        return Harness.intField(Harness.scene(), field);
    }

    /** A fresh main menu, then a new profile "A" in slot 0 (balance 200), back on the main menu. */
    private static void profile() {
        GameScreen.setScene(1);
        Harness.sleep(150);
        keys(OK, UP, OK, '2', OK, OK, BACK);
    }

    /** On the bet page: stake, kind of bet (0..2), horse (0..3). */
    private static void bet(int stake, int kind, int horse) {
        keys(OK, OK);
        for (char c : ("" + stake).toCharArray()) {
            keys(c);
        }
        keys(OK, OK);
        for (int i = 0; i < kind; i++) {
            keys(DOWN);
        }
        keys(OK, OK);
        for (int i = 0; i < horse; i++) {
            keys(RIGHT);
        }
        keys(OK);
    }

    /** Sends the horse of an Animator to its last waypoint, a few units from the start line. */
    private static void toLine(Animator a) throws Exception {
        Field path = Animator.class.getDeclaredField("path"), point = Animator.class.getDeclaredField("point");
        path.setAccessible(true);
        point.setAccessible(true);
        point.setInt(a, ((int[]) path.get(a)).length / 2 - 1);
    }

    @Test
    public void job1OfflineBetRaceSettlesAndTheBalanceHolds() throws Exception {
        profile();
        keys(OK, OK, DOWN, OK);
        assertEquals(21, get("state"));
        keys(OK);
        float[] table = Standings.times;
        assertEquals(20, table.length);
        keys(OK, OK, '1', OK);
        assertEquals(131, get("messageId"));
        keys('2', '0', '1', OK);
        assertEquals(0, BaseScreen.spent);
        keys(BACK, BACK);
        bet(50, 1, 1);
        assertEquals(25, get("state"));
        assertEquals(150, GameLoop.scores[0]);
        keys(RIGHT, OK);
        Harness.waitFor(() -> Harness.scene() instanceof RaceScene && get("stage") == 8, 10000);
        assertEquals(1, BaseScreen.level);

        // our horse (lane 5, label 109) reaches the line first, then the others
        BaseScreen race = Harness.scene();
        Animator[] runners = (Animator[]) Harness.field(race, "runners");
        toLine(runners[1]);
        Harness.waitFor(() -> BaseScreen.finishCount == 1, 10000);
        for (int i : new int[] {0, 2, 3}) {
            toLine(runners[i]);
        }
        Harness.waitFor(() -> get("stage") == 10, 10000);
        assertEquals(109, BaseScreen.placements[0]);
        int payout = get("payout");
        assertEquals(50 + 50 * Math.max(1, (int) table[16]) / 2, payout);
        assertEquals(150 + payout, GameLoop.scores[0]);
        assertNull(Standings.times);

        keys(SOFT);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 10000);
        GameLoop.scores = new int[4];
        new GameLoop().start();
        assertEquals(150 + payout, GameLoop.scores[0]);
    }

    @Test
    public void job2TwoDeviceBetRaceEndsTheSameOnBoth() throws Exception {
        peerSaid("peer-menu");
        profile();
        keys(DOWN, OK, '2', OK, OK, DOWN, OK);
        Harness.waitFor(() -> BaseScreen.hostSession != null && Harness.field(BaseScreen.hostSession, "notifier") != null, 15000);
        toPeer.println("join");
        Harness.waitFor(() -> get("state") == 21, 20000);
        keys(OK);
        assertEquals(22, get("state"));
        assertEquals("peer-table " + Arrays.toString(Standings.times), peerSaid("peer-table"));
        bet(20, 0, 1);
        Harness.waitFor(() -> Harness.scene() instanceof RaceScreen && get("raceState") == 1, 20000);
        Harness.waitFor(() -> get("subState") == 0, 10000);
        assertEquals(30, get("seed"));

        // the peer's horse (lane 6, label 114) wins; the host decides and tells the peer
        BaseScreen race = Harness.scene();
        toLine((Animator) Harness.field(race, "rightController"));
        Harness.waitFor(() -> BaseScreen.finishCount == 1, 10000);
        toLine((Animator) Harness.field(race, "leftController"));
        Harness.waitFor(() -> get("stage") == 10, 10000);
        assertArrayEquals(new int[] {114, 109}, BaseScreen.placements);
        assertEquals("peer-results 114 109", peerSaid("peer-results"));

        keys(SOFT);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 10000);
        assertEquals("peer-back", peerSaid("peer-back"));
        assertTrue(BaseScreen.hostPhase == 0 && Standings.times == null);
    }

    /** The other player of job 2: a new user who makes a profile, joins and bets 30 on horse 3. */
    public static class Peer {

        public static void main(String[] args) throws Exception {
            Harness.start();
            System.out.println("peer-menu");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            in.readLine();
            profile();
            keys(DOWN, OK, '3', OK, DOWN, OK);
            Harness.waitFor(() -> get("state") == 21, 20000);
            keys(OK);
            Harness.waitFor(() -> Standings.times != null, 10000);
            System.out.println("peer-table " + Arrays.toString(Standings.times));
            bet(30, 1, 2);
            Harness.waitFor(() -> Harness.scene() instanceof RaceScreen && get("stage") == 10, 30000);
            System.out.println("peer-results " + BaseScreen.placements[0] + " " + BaseScreen.placements[1]);
            keys(SOFT);
            Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 10000);
            BlueCoveImpl.shutdown();
            System.out.println("peer-back");
            in.readLine();
            System.exit(0);
        }
    }
}
