/*
 * Checks the betting rules directly against static game state instead of playing a full race.
 * Stake entry is driven through the menu with key codes, and the odds table is regenerated many
 * times and checked against its own invariants. settleBet is called by reflection for every kind
 * of bet and finishing place, and the standings exchange runs first as host, then as client, over
 * one proxied L2CAP connection. The tests share the static fields of BaseScreen, GameLoop and
 * Standings, so each one sets the fields it reads before acting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.bluetooth.L2CAPConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the bet jobs rest on: the stake limits, the odds table, the payout of each kind of bet
 * and the standings packet from host to client.
 */
public class BetRulesTest {

    private static final int UP = -1, DOWN = -2, OK = -5;

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    @Test
    public void stakesFromTwoUpToTheWholeBalanceAreTaken() {
        GameScreen.setScene(1);
        Harness.sleep(150);
        // A balance of 37 makes the upper limit easy to hit exactly: 2 is the smallest stake tried
        // and 37 the whole balance.
        GameLoop.balances[0] = 37;
        Harness.keys(OK, OK, DOWN, OK, OK, OK, OK, '2', OK);
        assertEquals(2, BaseScreen.stake);
        Harness.keys(UP, OK, '3', '7', OK);
        assertEquals(37, BaseScreen.stake);
        // State 23 is reached only after the whole-balance stake of 37 is accepted.
        assertEquals(23, Harness.get("state"));
    }

    @Test
    public void oddsAreFairAndShortestForTheFastestHorse() {
        // generate() draws from the shared Random, so many rounds are run to cover varied tables.
        for (int n = 0; n < 200; n++) {
            new Standings().generate();
            float[] t = Standings.times;
            for (int race = 0; race < 3; race++) {
                float best = Math.min(Math.min(t[race * 4], t[race * 4 + 1]), Math.min(t[race * 4 + 2], t[race * 4 + 3]));
                // Exact comparison holds because the bottom row copies one of the race times
                // unchanged.
                assertEquals(best, t[12 + race], 0f);
            }
            float chances = 0;
            for (int h = 0; h < 4; h++) {
                // 1 / (1 + odds) is the win chance implied by x-to-1 odds; generate sets odds to
                // (sum - w) / w for weight w, so this term equals w / sum and the four terms add
                // to 1. Four equal horses have weight 6 each, sum 24, odds 18 / 6 = 3.
                chances += 1 / (1 + t[15 + h]);
                for (int k = 0; k < 4; k++) {
                    if (t[h] + t[h + 4] + t[h + 8] < t[k] + t[k + 4] + t[k + 8]) {
                        // A strictly smaller three-race total gives a larger weight and so
                        // strictly shorter odds; equal totals are not compared.
                        assertTrue(t[15 + h] < t[15 + k]);
                    }
                }
            }
            assertEquals(1, chances, 1e-4);
        }
    }

    @Test
    public void eachKindOfBetPaysUpToItsLastPlaceAndTheBalanceIsSaved() throws Exception {
        BaseScreen.level = 0;
        BaseScreen.playerSlot = 5;
        RaceScene race = new RaceScene();
        Method settle = RaceScene.class.getDeclaredMethod("settleBet");
        settle.setAccessible(true);
        // horse 2 (label 109, odds entry 16) first, second, third, last
        int[][] orders = {{109, 104, 114, 119}, {104, 109, 114, 119}, {104, 114, 109, 119}, {104, 114, 119, 109}};
        BaseScreen.saveSlot = 2;
        BaseScreen.stake = 30;
        for (int kind = 0; kind < 3; kind++) {
            for (int place = 0; place < 4; place++) {
                BaseScreen.placements = orders[place];
                BaseScreen.betType = kind;
                Standings.times = new float[20];
                Standings.times[16] = 4.7f;
                GameLoop.balances[2] = 100;
                settle.invoke(race);
                // Kind k pays on places 0..k, as stake plus stake times the odds cut to an
                // integer, divided by k + 1. With odds 4.7 read as 4, kind 0 pays 30 + 120 = 150,
                // kind 1 pays 30 + 60 = 90 and kind 2 pays 30 + 40 = 70.
                int won = place <= kind ? 30 + 30 * 4 / (kind + 1) : 0;
                assertEquals(won, Harness.intField(race, "payout"));
                assertEquals(100 + won, GameLoop.balances[2]);
                // settleBet clears the table after every settlement, which is why the table is
                // rebuilt at the top of each round.
                assertNull(Standings.times);
            }
        }
        // odds below 1 pay as 1; the balance stops at 999999 and is saved
        BaseScreen.placements = orders[0];
        BaseScreen.betType = 0;
        Standings.times = new float[20];
        Standings.times[16] = 0.4f;
        GameLoop.balances[2] = 999990;
        settle.invoke(race);
        // Odds of 0.4 count as 1, so a winning bet of 30 pays 30 + 30 = 60, and 999990 + 60 is
        // held at 999999.
        assertEquals(60, Harness.intField(race, "payout"));
        GameLoop.balances = new int[4];
        // Clearing the balances and reloading with start() shows the capped value came back from
        // storage, not from memory.
        new GameLoop().start();
        assertEquals(999999, GameLoop.balances[2]);
        // the two-device result shows a stake times the horse's odds, at least 1
        Standings.times = new float[20];
        Standings.times[16] = 0.4f;
        Standings.times[17] = 4.7f;
        // Argument 2 reads the 0.4 at index 16, raised to 1, so 20 × 1 = 20; argument 3 reads the
        // 4.7 at index 17, cut to 4, so 20 × 4 = 80.
        assertEquals(20, Camera.winningsFor(2, 20));
        assertEquals(80, Camera.winningsFor(3, 20));
    }

    @Test
    public void standingsPacketCarriesTheWholeTableAndTheClientWaitsForIt() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        BlockingQueue<byte[]> arriving = new LinkedBlockingQueue<>();
        // One proxy stands in for both ends: send records each outgoing packet, while receive
        // blocks on the queue until a packet is added, copies it into the caller's buffer and
        // returns its length; every other call returns null.
        L2CAPConnection pipe = (L2CAPConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {L2CAPConnection.class}, (p, m, a) -> {
                    if (m.getName().equals("send")) {
                        sent.add((byte[]) a[0]);
                    } else if (m.getName().equals("receive")) {
                        byte[] b = arriving.take();
                        System.arraycopy(b, 0, a[0], 0, b.length);
                        return b.length;
                    }
                    return null;
                });
        GameScreen.setScene(1);
        Harness.sleep(150);
        BaseScreen menu = Harness.scene();
        // The host side sends through BluetoothServer.lastSession, so wrapping the proxy there
        // captures the standings packet.
        BluetoothServer.lastSession = new Session(pipe);
        BaseScreen.linked = true;
        BaseScreen.hosting = true;
        BaseScreen.hostPhase = 3;
        Standings.times = null;
        // subState 2 and state 21 put the menu on the page before the form table, with hostPhase 3
        // and a null table so the OK press must build the table and send it.
        Harness.set(menu, "subState", 2);
        Harness.set(menu, "state", 21);
        Harness.keys(OK);
        Harness.waitFor(() -> Harness.get("state") == 22 && BaseScreen.hostPhase == 4, 2000);
        byte[] packet = sent.get(0);
        // 81 bytes are one leading byte, 12, followed by the 20 floats of the table at 4 bytes
        // each.
        assertEquals(81, packet.length);
        assertEquals(12, packet[0]);
        float[] table = Standings.times;

        // the same menu as a client: a stray packet is passed over, then the table is taken
        Standings.times = null;
        BaseScreen.hosting = false;
        Link.inbound = new Connection(pipe);
        BaseScreen.clientPhase = 3;
        // Queuing the stray packet before OK means the first receive gets it; the client must skip
        // it and keep waiting.
        arriving.add(new byte[] {14, 1});
        Harness.keys(OK);
        // The client moves to state 22 at once and takes the table in the background, which is why
        // clientPhase is polled.
        assertEquals(22, Harness.get("state"));
        arriving.add(packet);
        Harness.waitFor(() -> BaseScreen.clientPhase == 4, 2000);
        // The client decodes the host's own packet, so every value must match with zero tolerance.
        assertArrayEquals(table, Standings.times, 0f);
    }

}
