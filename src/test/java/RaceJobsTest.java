import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The single-player race as a player rides it, in one running Derby: ride setup, the race itself,
 * then a win and a loss with what they leave in the profile. The races of the win and the loss are cut short: the
 * player's lap is put on its last leg and the AI horses sent to their last waypoint.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {

    /**
     * SOFT (-7) opens and confirms the race menus.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -6, SOFT = -7;

    /** Starts Derby with profile "A" in slot 0 (balance 200, track 1 open), made as the menu makes it. */
    @BeforeClass
    public static void start() {
        Harness.start();
        // Written and committed as the menu would, so slot 0 loads as an existing profile.
        GameLoop.labels[0] = new byte[] {33};
        GameLoop.balances[0] = 200;
        GameLoop.unlocked[0] = 1;
        Derby.saveData.select(0);
        Derby.saveData.commit();
    }

    private static Object field(String name) {
        return Harness.field(Harness.scene(), name);
    }

    /** Holds the game loop between two frames, so horses can be moved. */
    private static void hold() {
        // Derby.state 1 stops the frames. The sleep lets the frame already running finish.
        Derby.state = 1;
        Harness.sleep(60);
    }

    /** Lets the game loop run a few frames again. */
    private static void resume() {
        Derby.state = 0;
        Harness.sleep(150);
    }

    private static void waitRace() {
        // The race canvas must reach load step 73 and drop its loading screen before keys count.
        Harness.waitFor(() -> Harness.scene() instanceof RaceCanvas && BaseScreen.loadStep >= 73, 20000);
        Harness.loaded();
    }

    /** A fresh main menu. */
    private static void menu() {
        GameScreen.setScene(1);
        Harness.loaded();
        Harness.sleep(150);
    }

    /** From a fresh main menu: profile 0, ride, horse, all three colour rows, track 1. */
    private static void ride(int horse) {
        menu();
        // Profile 0, then ride, then the horse page.
        Harness.keys(OK, OK, OK);
        Harness.loaded();
        for (int i = 0; i < horse; i++) {
            Harness.keys(RIGHT);
        }
        // The two DOWNs visit colour rows 2 and 3. Setup refuses to go on until every row has been
        // seen.
        Harness.keys(OK, DOWN, DOWN, OK, OK, OK);
        waitRace();
    }

    /** Opens the gate at once (the race test sees the countdown run): the race is on. */
    private static void go() {
        // Waits for phase 5 or later; a start offset of 45 and phase 10 then skip the rest of the
        // countdown.
        Harness.waitFor(() -> Harness.get("phase") >= 5, 5000);
        Harness.set(Harness.scene(), "startOffset", 45);
        Harness.set(Harness.scene(), "phase", 10);
        Harness.waitFor(() -> Harness.get("state") == 1, 5000);
        // One second of UP gets the player's horse running.
        Harness.hold(UP, 1000);
    }

    /** Track 1: the player's lap is on its last leg (legs 1..6 make 1500), so the line ends it. */
    private static void lastLeg() {
        // 1500 is the length of legs 1 to 6 on track 1. Segment 7 and waypoint 12 put the horse on
        // the last leg.
        Harness.set(Harness.scene(), "lapDistance", 1500f);
        Harness.set(Harness.scene(), "waypointSeg", 7);
        Harness.set(Harness.scene(), "waypointIndex", 12);
    }

    /** Sends the AI horses to their last waypoint, a few units past the line. */
    private static void aisToLine() {
        for (String racer : new String[] {"racer1", "racer2", "racer3"}) {
            Animator a = (Animator) field(racer);
            // The path holds x,z pairs, so length/2 - 1 is the last waypoint; 40 ints give 20
            // points and index 19.
            Harness.set(a, "point", ((int[]) Harness.field(a, "path")).length / 2 - 1);
        }
    }

    private static void reload() {
        // Fresh arrays, so the checked values come from storage.
        GameLoop.balances = new int[4];
        GameLoop.unlocked = new int[4];
        new GameLoop().start();
    }

    /** Diffuse colour of submesh part of child (0 horse, 1 jockey) of a race horse. */
    private static int colour(Model3D horse, int child, int part) {
        // children[0] is a Group whose child 0 is the horse and child 1 the jockey.
        Mesh mesh = (Mesh) ((Group) horse.children[0]).getChild(child);
        return (Integer) Harness.field(mesh.getAppearance(part).getMaterial(), "diffuse");
    }

    /** The colour AssetLoader.tint gives for variant v. */
    private static int variant(int v) {
        // A freshly loaded model each time, so only variant v's tint is read.
        Node mesh = AssetLoader.load("/Models/7s_Horse.m3g");
        AssetLoader.tint(mesh, 0, v);
        return (Integer) Harness.field(((Mesh) ((Group) mesh).getChild(0)).getAppearance(0).getMaterial(),
                "diffuse");
    }

    @Test
    public void test1RideSetupTakesHorseColoursAndOnlyAnOpenTrack() {
        menu();
        Harness.keys(OK, OK, OK);
        Harness.loaded();
        // State 11 is the horse page and 12 the colour page.
        assertEquals(11, Harness.get("state"));
        Harness.keys(RIGHT, RIGHT, OK);
        assertEquals(12, Harness.get("state"));
        Harness.keys(OK);
        assertEquals("rows 2 and 3 not seen yet", 12, Harness.get("state"));
        Harness.keys(RIGHT, DOWN, DOWN, RIGHT, RIGHT, RIGHT, OK, OK);
        assertEquals(14, Harness.get("state"));
        Harness.keys(RIGHT, OK);
        assertEquals("track 2 is locked", 14, Harness.get("state"));
        Harness.keys(LEFT, OK);
        waitRace();
        // Level 0 is track 1.
        assertEquals(0, BaseScreen.level);
        Model3D[] horses = (Model3D[]) field("carModels");
        // The variants the colour presses above leave on the player's four jockey parts.
        int[] jockey = {2, 1, 0, 3};
        for (int part = 0; part < 4; part++) {
            assertEquals(variant(jockey[part]), colour(horses[0], 1, part));
        }
        // Horse bodies take variants 4 to 7; the player's horse (k 0) gets 6.
        int[] others = {2, 0, 1, 3};
        for (int k = 0; k < 4; k++) {
            assertEquals(variant(4 + others[k]), colour(horses[k], 0, 0));
        }
    }

    @Test
    public void test2RaceCountsDownRunsOnKeysAndHasItsMenu() {
        ride(1);
        Harness.keys(SOFT);
        Harness.waitFor(() -> Harness.get("phase") == 8, 10000);
        Harness.waitFor(() -> field("currentSprite") == field("countdown2"), 3000);
        Harness.waitFor(() -> Harness.get("state") == 1, 5000);
        Model3D[] horses = (Model3D[]) field("carModels");
        float[] z = new float[4];
        for (int k = 0; k < 4; k++) {
            z[k] = horses[k].getZ();
        }
        Harness.hold(UP, 800);
        // After 800 ms of UP the speed must be over 29.
        assertTrue(((Float) field("speed")) > 29);
        assertTrue(horses[0].getZ() > z[0] + 10);
        for (int k = 1; k < 4; k++) {
            assertTrue("AI " + k + " runs", horses[k].getZ() > z[k] + 5);
        }
        assertTrue(Harness.get("progressPercent") > 0);
        float heading = horses[0].getMatrixElement(2);
        Harness.hold(LEFT, 300);
        // Steering turns the model, which changes matrix element 2.
        assertNotEquals(heading, horses[0].getMatrixElement(2), 0.01);
        int distance = Harness.get("cameraDistance");
        // The '3' key moves the camera further out.
        Harness.hold('3', 300);
        assertTrue(Harness.get("cameraDistance") > distance);

        // position badge: by the rig that runs ahead is first, behind the others is last
        Model3D rig = (Model3D) field("shadowModel");
        hold();
        for (int k = 1; k < 4; k++) {
            horses[k].setPosition(horses[k].getX(), 0, rig.getZ() - 30);
        }
        horses[0].setPosition(rig.getX(), 0, rig.getZ());
        resume();
        assertSame(field("posImg1"), field("currentSprite"));
        hold();
        // Far from the rig, so the player counts as last.
        horses[0].setPosition(325, 0, 200);
        resume();
        assertSame(field("posImg4"), field("currentSprite"));
        // a bump pushes the two horses apart
        hold();
        // Same spot as horse 1. One frame later they must be more than 3 units apart (9 is 3
        // squared).
        horses[0].setPosition(horses[1].getX(), 0, horses[1].getZ());
        resume();
        float dx = horses[0].getX() - horses[1].getX();
        float dz = horses[0].getZ() - horses[1].getZ();
        assertTrue(dx * dx + dz * dz > 9);

        Harness.keys(SOFT);
        assertTrue((Boolean) field("menuOpen"));
        int ms = Harness.get("elapsedMs");
        Harness.sleep(300);
        // elapsedMs stays fixed while the race menu is open.
        assertEquals("paused", ms, Harness.get("elapsedMs"));
        Derby.musicOn = false;
        Harness.keys(DOWN, SOFT, RIGHT);
        assertTrue("music on", Derby.musicOn);
        // 2 is the music the race plays.
        assertEquals(2, AudioPlayer.current);
        Harness.keys(BACK, DOWN, SOFT);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 5000);
        assertEquals(0, Harness.get("state"));
    }

    @Test
    public void test3WinPaysAndUnlocksLossChangesNothingBothBackToMenu() {
        int balance = GameLoop.balances[0];
        ride(0);
        Harness.keys(SOFT);
        go();
        lastLeg();
        // placements holds racer IDs in finish order, and the player's ID is 4. It must be the
        // first entry.
        Harness.waitFor(() -> BaseScreen.finishCount == 1, 3000);
        assertEquals(4, BaseScreen.placements[0]);
        aisToLine();
        Harness.waitFor(() -> Harness.get("state") == 7, 15000);
        Harness.keys(SOFT);
        Harness.waitFor(() -> Harness.get("phase") == 7, 3000);
        // A win on track 1 pays 800 and opens track 2.
        assertEquals(balance + 800, GameLoop.balances[0]);
        assertEquals(2, GameLoop.unlocked[0]);
        reload();
        assertEquals(balance + 800, GameLoop.balances[0]);
        assertEquals(2, GameLoop.unlocked[0]);

        // the next race, from the track page, is lost
        Harness.keys(SOFT, SOFT);
        assertEquals(16, Harness.get("phase"));
        Harness.keys(SOFT);
        go();
        aisToLine();
        // The three AI horses finish first, then the player's last leg makes it fourth.
        Harness.waitFor(() -> BaseScreen.finishCount == 3, 5000);
        lastLeg();
        Harness.waitFor(() -> Harness.get("phase") == 7, 5000);
        assertEquals(4, BaseScreen.placements[3]);
        reload();
        assertEquals(balance + 800, GameLoop.balances[0]);
        assertEquals(2, GameLoop.unlocked[0]);
        Harness.keys(SOFT, SOFT, BACK);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 5000);
        assertEquals(0, Harness.get("state"));
    }

    /** The results step of a won race: prize by track, capped; only the highest open track unlocks. */
    @Test
    public void test4PrizeByTrackCappedAndUnlockOnlyFromTheLastOpenTrack() {
        ride(0);
        BaseScreen.placements[0] = 4;
        // Each row is {level, unlocked, balance before, balance after, unlocked after}. Track 2
        // pays 1500 (100 to 1600) and unlocks nothing because 3 tracks are open. Track 3 pays 2000
        // and opens a fourth. 998000 plus a prize is capped at 999999.
        int[][] cases = {{1, 3, 100, 1600, 3}, {2, 3, 0, 2000, 4}, {3, 4, 998000, 999999, 4}};
        for (int[] c : cases) {
            BaseScreen.level = c[0];
            GameLoop.unlocked[0] = c[1];
            GameLoop.balances[0] = c[2];
            Harness.set(Harness.scene(), "phase", 0);
            // The field is a byte, so it takes a Byte. Phase 0 with state 3 reruns the results
            // step.
            Harness.set(Harness.scene(), "state", (byte) 3);
            Harness.waitFor(() -> Harness.get("phase") == 7, 3000);
            reload();
            assertEquals(c[3], GameLoop.balances[0]);
            assertEquals(c[4], GameLoop.unlocked[0]);
        }
    }
}
