/*
 * Checks the race rules on plain objects, without the emulator: how waypoint text becomes lanes,
 * that the shipped lanes start and end at the line without touching a rail, how an Animator runs,
 * finishes and records its place, and how KartPhysics holds horses inside the rails and pushes
 * bumped horses apart. The classes read static BaseScreen fields such as level, frameDelta,
 * placements and finishCount, so each test sets the ones it needs before building objects. A horse
 * is a Model3D over an empty Group, which is enough to carry a position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.m3g.Group;
import org.junit.Test;

/** The rules the single-player race rests on: lanes, AI runs, rails and bumps (no emulator). */
public class RaceRulesTest {

    /** Start-line z of tracks 0..3 (RaceCanvas.resetRace) and the sign of the run across it. */
    private static final int[] LINE_Z = {275, 175, -450, 450};
    /**
     * 1 means z grows as a horse crosses the line, -1 means z falls.
     */
    private static final int[] DIRECTION = {1, -1, 1, 1};

    private static Model3D horse() {
        return new Model3D(new Group());
    }

    @Test
    public void waypointsReadTheChosenLanesRowByRow() {
        // The lane arguments 2, 0, 1 pick column pairs: lane A takes pair 2 (7, -9), B takes pair
        // 0 (313, 275) and C takes pair 1 (-18, 5); the blank line is skipped and the next row
        // adds its matching pairs.
        String text = "313 275 -18 5 7 -9\r\n\r\n1 2 3 4 5 6";
        AssetLoader.readWaypoints(new ByteArrayInputStream(text.getBytes()), 2, 0, 1, 0);
        assertArrayEquals(new int[] {7, -9, 5, 6}, AssetLoader.laneA);
        assertArrayEquals(new int[] {313, 275, 1, 2}, AssetLoader.laneB);
        assertArrayEquals(new int[] {-18, 5, 3, 4}, AssetLoader.laneC);
    }

    /** Every lane of every track starts on the line, ends just past it and never meets a rail. */
    @Test
    public void shippedLanesRunFromLineToLineInsideTheRails() {
        for (int level = 0; level < 4; level++) {
            // Set before the rails are built and checked, so they belong to this track.
            BaseScreen.level = level;
            Model3D h = horse();
            KartPhysics rails = new KartPhysics(new Model3D[] {h, h, h, h}, null);
            // first 0 and then 3 read lanes 0 to 2 and then 3 to 5, six lanes per file.
            for (int first = 0; first < 6; first += 3) {
                AssetLoader.readWaypoints(RaceRulesTest.class.getResourceAsStream(
                        "/Data_Music/Gen_WayPoint" + (level + 1) + ".txt"), first, first + 1, first + 2, 0);
                for (int[] lane : new int[][] {AssetLoader.laneA, AssetLoader.laneB, AssetLoader.laneC}) {
                    String at = "track " + level + " lane x " + lane[0];
                    assertEquals(at, LINE_Z[level], lane[1]);
                    // Example: on track 1 the line is at z 175 and the direction is -1, so a last
                    // z of 172 gives (172 - 175) * -1 = 3, which lies in 1..4.
                    int past = (lane[lane.length - 1] - LINE_Z[level]) * DIRECTION[level];
                    assertTrue(at, past > 0 && past < 5);
                    for (int i = 0; i < lane.length; i += 2) {
                        h.setPosition(lane[i], 0, lane[i + 1]);
                        assertFalse(at + " point " + i / 2, rails.checkWalls(h));
                    }
                }
            }
        }
    }

    @Test
    public void aRaceRunKeepsPushesFinishesOnceAndOnlyRacersRecord() {
        // With frameDelta 100 and pace 30 the first update moves 3 units, from z 0 to -3 toward
        // the point at z -10.
        BaseScreen.frameDelta = 100;
        BaseScreen.raceSeconds = 42;
        BaseScreen.placements = new int[2];
        BaseScreen.finishCount = 0;
        int[] path = {0, 0, 0, -10, 0, -20};
        Model3D m = horse();
        Animator racer = new Animator(m, path, 2);
        racer.setRange(9, 17);
        racer.pace = 30;
        racer.update();
        assertEquals(-3, m.getZ(), 0.01);
        // A sideways push to x 2 is kept by the next update rather than being undone.
        m.setPosition(2, 0, -3);
        racer.update();
        assertTrue("a push is kept", m.getX() > 1);
        for (int i = 0; i < 20; i++) {
            racer.update();
        }
        // Twenty updates reach the last waypoint: the racer is done and recorded once, id 2 in
        // place 0 with raceSeconds 42 as its time.
        assertTrue(racer.done);
        assertEquals(1, BaseScreen.finishCount);
        assertArrayEquals(new int[] {2, 0}, BaseScreen.placements);
        assertEquals(42, BaseScreen.raceTimes[0]);
        // Setting the range again clears done and puts the horse back at the start of the path.
        racer.setRange(9, 17);
        assertFalse(racer.done);
        assertEquals(0, m.getZ(), 0.01);

        // the rig never records; a full table and no table (a menu run) are left alone
        run(new Animator(horse(), path, 10));
        assertEquals(1, BaseScreen.finishCount);
        // With a two-place table already full, a finish adds nothing; with a null table the run
        // still ends.
        BaseScreen.finishCount = 2;
        run(new Animator(horse(), path, 3));
        assertEquals(2, BaseScreen.finishCount);
        BaseScreen.placements = null;
        run(new Animator(horse(), path, 1));
    }

    private static void run(Animator a) {
        // Ten updates at 3 units each cover the 20-unit path, so every run ends done.
        a.setRange(0, 0);
        a.pace = 30;
        for (int i = 0; i < 10; i++) {
            a.update();
        }
        assertTrue(a.done);
    }

    @Test
    public void railsHoldTheHorseAndItsAnchorAndBumpsPushApart() {
        BaseScreen.level = 0;
        Model3D player = horse();
        Model3D anchor = horse();
        Model3D other = horse();
        KartPhysics physics = new KartPhysics(new Model3D[] {player, other, horse(), horse()}, anchor);
        // track 0: spine x 150, z -75..375; centre line 175 out, rails 17 inside and 18 outside
        player.setPosition(300, 0, 100);
        anchor.setPosition(295, 0, 95);
        // The centre line sits at x 150 + 175 = 325 with the inner rail at 308; the player at 300
        // is pushed out 8 units and the anchor moves by the same 8, to 303. A second check finds
        // nothing to correct.
        assertTrue(physics.checkPlayerWalls());
        assertEquals(308, player.getX(), 0.01);
        assertEquals(303, anchor.getX(), 0.01);
        assertFalse(physics.checkPlayerWalls());
        other.setPosition(150, 0, 600);
        assertTrue(physics.checkWalls(other));
        // Past the spine's end at z 375, the outer rail at 175 + 18 = 193 pulls the horse back
        // from 600 to 568.
        assertEquals(375 + 193, other.getZ(), 0.01);

        player.setPosition(320, 0, 100);
        other.setPosition(321, 0, 100);
        // Horses 1 apart are pushed 1.5 each way to 4 apart, after which they no longer collide.
        assertTrue(physics.collide(player, other));
        assertEquals(318.5, player.getX(), 0.01);
        assertEquals(322.5, other.getX(), 0.01);
        assertFalse(physics.collide(player, other));
    }
}
