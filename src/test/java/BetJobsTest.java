import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import com.intel.bluetooth.BlueCoveImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The betting jobs as players do them: the offline bet race in the Derby of this JVM, and
 * the two-device bet race against a second Derby in a child JVM (Peer), over BlueCove's
 * emulator server in this JVM. Both races are cut short by sending horses to their last waypoint.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BetJobsTest {

    /**
     * Arrows and soft keys are sent as negative key codes, and digits as their character codes.
     */
    private static final int UP = -1, DOWN = -2, RIGHT = -4, OK = -5, BACK = -6, SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        // The server's port goes to the child JVM, so both JVMs share one emulated Bluetooth
        // world.
        int port = Harness.bluetooth(true);
        // Threads started after this, the game's own included, default to this device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(Harness.device());
        Harness.startPeer("BetJobsTest$Peer", port);
        Harness.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        Harness.stopPeer();
    }

    /** A fresh main menu, then a new profile "A" in slot 0 (balance 200), back on the main menu. */
    private static void profile() {
        GameScreen.setScene(1);
        Harness.sleep(150);
        Harness.keys(OK, UP, OK, '2', OK, OK, BACK);
    }

    /** On the bet page: stake, kind of bet (0..2), horse (0..3). */
    private static void bet(int stake, int kind, int horse) {
        Harness.keys(OK, OK);
        // The stake is typed one digit at a time, so 50 sends '5' and then '0'.
        for (char c : ("" + stake).toCharArray()) {
            Harness.keys(c);
        }
        Harness.keys(OK, OK);
        for (int i = 0; i < kind; i++) {
            Harness.keys(DOWN);
        }
        Harness.keys(OK, OK);
        for (int i = 0; i < horse; i++) {
            Harness.keys(RIGHT);
        }
        Harness.keys(OK);
    }

    /** Sends the horse of an Animator to its last waypoint, a few units from the start line. */
    private static void toLine(Animator a) {
        // path holds two ints per waypoint, so the last waypoint index is length / 2 - 1.
        Harness.set(a, "point", ((int[]) Harness.field(a, "path")).length / 2 - 1);
    }

    @Test
    public void test1OfflineBetRaceSettlesAndTheBalanceHolds() throws Exception {
        profile();
        Harness.keys(OK, OK, DOWN, OK);
        assertEquals(21, Harness.get("state"));
        Harness.keys(OK);
        float[] table = Standings.times;
        assertEquals(20, table.length);
        // A stake of 1 is below the minimum of 2 and is refused with message 131.
        Harness.keys(OK, OK, '1', OK);
        assertEquals(131, Harness.get("messageId"));
        // 201 is more than the balance of 200, so no stake is taken.
        Harness.keys('2', '0', '1', OK);
        assertEquals(0, BaseScreen.stake);
        Harness.keys(BACK, BACK);
        bet(50, 1, 1);
        assertEquals(25, Harness.get("state"));
        // The stake leaves the balance as soon as the bet is placed: 200 - 50 = 150.
        assertEquals(150, GameLoop.balances[0]);
        Harness.keys(RIGHT, OK);
        Harness.waitFor(() -> Harness.scene() instanceof RaceScene && Harness.get("stage") == 8, 10000);
        assertEquals(1, BaseScreen.level);

        // our horse (lane 5, label 109) reaches the line first, then the others
        BaseScreen race = Harness.scene();
        Animator[] runners = (Animator[]) Harness.field(race, "runners");
        toLine(runners[1]);
        Harness.waitFor(() -> BaseScreen.finishCount == 1, 10000);
        for (int i : new int[] {0, 2, 3}) {
            toLine(runners[i]);
        }
        Harness.waitFor(() -> Harness.get("stage") == 10, 10000);
        assertEquals(109, BaseScreen.placements[0]);
        int payout = Harness.get("payout");
        // A kind-1 bet pays the stake plus the stake times the odds (at least 1), halved. With
        // odds of 4.7 that is 50 + 50 * 4 / 2 = 150.
        assertEquals(50 + 50 * Math.max(1, (int) table[16]) / 2, payout);
        assertEquals(150 + payout, GameLoop.balances[0]);
        // Settling clears the table, so the next bet race draws a new one.
        assertNull(Standings.times);

        Harness.keys(SOFT);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 10000);
        // Wiping the balances and loading again shows that the payout was saved, not only held in
        // memory.
        GameLoop.balances = new int[4];
        new GameLoop().start();
        assertEquals(150 + payout, GameLoop.balances[0]);
    }

    @Test
    public void test2TwoDeviceBetRaceEndsTheSameOnBoth() throws Exception {
        // The host opens its service only once the peer stands on its menu.
        Harness.peerSaid("peer-menu");
        profile();
        Harness.keys(DOWN, OK, '2', OK, OK, DOWN, OK);
        // The peer is told to join only after the notifier exists, so its search can find the
        // service.
        Harness.waitFor(() -> BaseScreen.hostServer != null && Harness.field(BaseScreen.hostServer, "notifier") != null, 15000);
        Harness.tellPeer("join");
        Harness.waitFor(() -> Harness.get("state") == 21, 20000);
        Harness.keys(OK);
        assertEquals(22, Harness.get("state"));
        // The peer prints the table it received, which must equal the host's own.
        assertEquals("peer-table " + Arrays.toString(Standings.times), Harness.peerSaid("peer-table"));
        bet(20, 0, 1);
        Harness.waitFor(() -> Harness.scene() instanceof RaceScreen && Harness.get("raceState") == 1, 20000);
        Harness.waitFor(() -> Harness.get("subState") == 0, 10000);
        // 30 is the stake the peer placed on its own device.
        assertEquals(30, Harness.get("peerStake"));

        // the peer's horse (lane 6, label 114) wins; the host decides and tells the peer
        BaseScreen race = Harness.scene();
        toLine((Animator) Harness.field(race, "rightController"));
        Harness.waitFor(() -> BaseScreen.finishCount == 1, 10000);
        toLine((Animator) Harness.field(race, "leftController"));
        Harness.waitFor(() -> Harness.get("stage") == 10, 10000);
        assertArrayEquals(new int[] {114, 109}, BaseScreen.placements);
        assertEquals("peer-results 114 109", Harness.peerSaid("peer-results"));

        Harness.keys(SOFT);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 10000);
        assertEquals("peer-back", Harness.peerSaid("peer-back"));
        // Leaving the race resets the host phase and clears the table on this side too.
        assertTrue(BaseScreen.hostPhase == 0 && Standings.times == null);
    }

    /** The other player of the two-device bet race: a new user who makes a profile, joins and bets 30 on horse 3. */
    public static class Peer {

        public static void main(String[] args) throws Exception {
            Harness.start();
            System.out.println("peer-menu");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Blocks until the host sends "join".
            in.readLine();
            profile();
            Harness.keys(DOWN, OK, '3', OK, DOWN, OK);
            Harness.waitFor(() -> Harness.get("state") == 21, 20000);
            Harness.keys(OK);
            Harness.waitFor(() -> Standings.times != null, 10000);
            System.out.println("peer-table " + Arrays.toString(Standings.times));
            bet(30, 1, 2);
            Harness.waitFor(() -> Harness.scene() instanceof RaceScreen && Harness.get("stage") == 10, 30000);
            System.out.println("peer-results " + BaseScreen.placements[0] + " " + BaseScreen.placements[1]);
            Harness.keys(SOFT);
            Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 10000);
            BlueCoveImpl.shutdown();
            System.out.println("peer-back");
            // Stays alive until the parent writes a line or closes the stream.
            in.readLine();
            System.exit(0);
        }
    }
}
