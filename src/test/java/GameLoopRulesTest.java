/*
 * Round-trips saved data through GameLoop: values are set in the static arrays and settings
 * fields, written with commit() or saveSettings(), overwritten in memory, then read back by
 * start(). The music check then drives Config.audio.play with music off and on and reads
 * AudioPlayer.current.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the saved data (profiles, settings) and of the music switch. */
public class GameLoopRulesTest {

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    @Test
    public void commitWritesOnlyTheSelectedProfileAtItsNameLength() {
        // Slot 0 is taken to hold the empty label, the value a slot has when nothing was saved for
        // it.
        byte[] empty = GameLoop.labels[0];
        byte[] name = {33, 34, 35, 36, 37, 38, 39};
        GameLoop.labels[2] = name;
        GameLoop.balances[2] = 999999;
        GameLoop.unlocked[2] = 4;
        // Slot 1 gets a name in memory only, to show that commit() writes just the slot chosen
        // with select().
        GameLoop.labels[1] = new byte[] {40};
        GameLoop world = new GameLoop();
        world.select(2);
        world.commit();
        GameLoop.labels[1] = GameLoop.labels[2] = empty;
        GameLoop.balances[2] = GameLoop.unlocked[2] = 0;
        world.start();
        assertArrayEquals(name, GameLoop.labels[2]);
        assertEquals(999999, GameLoop.balances[2]);
        assertEquals(4, GameLoop.unlocked[2]);
        // Slot 1 still holds the very array set before start(), so nothing was stored for it.
        assertSame(empty, GameLoop.labels[1]);
        // matchCode accepts the seven saved bytes but neither their first six nor the empty label.
        assertTrue(GameLoop.matchCode(name));
        assertFalse(GameLoop.matchCode(new byte[] {33, 34, 35, 36, 37, 38}));
        assertFalse(GameLoop.matchCode(empty));
    }

    @Test
    public void settingsHoldAndMusicPlaysOnlyWhenOn() {
        GameLoop.language = 6;
        Derby.musicOn = false;
        Derby.vibrationOn = true;
        new GameLoop().saveSettings();
        // Language and vibration are changed after saving, so start() must restore them from
        // storage.
        GameLoop.language = 0;
        Derby.vibrationOn = false;
        new GameLoop().start();
        assertEquals(6, GameLoop.language);
        assertTrue(Derby.vibrationOn);
        AudioPlayer.current = 0;
        Config.audio.play(1, -1);
        // With music off, play(1) leaves current at 0; with music on, play(3) sets it to 3.
        assertEquals(0, AudioPlayer.current);
        Derby.musicOn = true;
        Config.audio.play(0, -1);
        assertEquals(0, AudioPlayer.current);
        Config.audio.play(3, -1);
        assertEquals(3, AudioPlayer.current);
    }
}
