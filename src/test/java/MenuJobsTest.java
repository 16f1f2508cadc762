import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu jobs as a player does them, in one running Derby: intro, main menu, settings, help and
 * about, profiles, pause, then exit (last, it ends the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -6;

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    /** Presses keys a little faster than Harness.press: each still gets two frames. */
    private static void keys(int... codes) {
        for (int c : codes) {
            Harness.hold(c, 30);
            Harness.sleep(60);
        }
    }

    private static int get(String field) {
        return Harness.intField(Harness.scene(), field);
    }

    private static void waitState(int state) {
        Harness.waitFor(() -> get("state") == state, 20000);
    }

    /** A fresh main menu, as the game builds it after the intro. */
    private static void menu() {
        GameScreen.setScene(1);
        Harness.sleep(150);
    }

    /** Restart: reload the saved data as Derby.run does at start. */
    private static void restart() {
        GameLoop.pendingScene = 0;
        Derby.vibrationOn = false;
        Derby.soundOn = false;
        // slot 3 is never used here, so it holds the empty-slot name
        java.util.Arrays.fill(GameLoop.labels, 0, 3, GameLoop.labels[3]);
        GameLoop.scores = new int[4];
        GameLoop.unlocked = new int[4];
        new GameLoop().start();
    }

    @Test
    public void job1IntroThenMenuAndSavedLanguageSkipsTheList() {
        assertTrue(Harness.scene() instanceof MenuScreen);
        waitState(1);
        keys(DOWN, OK);
        waitState(3);
        keys(OK);
        assertTrue(Derby.vibrationOn);
        waitState(4);
        waitState(5);
        waitState(7);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 20000);
        assertEquals(0, get("state"));
        restart();
        assertEquals(2, GameLoop.pendingScene);
        GameScreen.setScene(0);
        Harness.sleep(150);
        assertEquals(3, get("state"));
        keys(OK);
        assertTrue(Derby.vibrationOn);
    }

    @Test
    public void job2MainMenuRowsMoveAndOpen() {
        menu();
        keys(UP);
        assertEquals(5, get("trackRow"));
        keys(DOWN, OK);
        assertEquals(4, get("state"));
        int[] opens = {2, 3, 4, 5};
        keys(BACK);
        for (int row : opens) {
            while (get("trackRow") < row) {
                keys(DOWN);
            }
            keys(OK);
            assertEquals(1, get("state"));
            keys(BACK);
            assertEquals(0, get("state"));
        }
        keys(UP, UP, UP, UP, OK);
        assertEquals(8, get("state"));
    }

    @Test
    public void job3SettingsToggleAndHoldAfterRestart() {
        menu();
        keys(DOWN, DOWN, OK, LEFT);
        assertFalse(Derby.vibrationOn);
        AudioPlayer.current = 0;
        keys(LEFT);
        assertTrue(Derby.vibrationOn);
        assertEquals(1, AudioPlayer.current);
        boolean vibration = Derby.soundOn;
        keys(DOWN, RIGHT, DOWN, RIGHT, BACK);
        assertEquals(0, get("state"));
        restart();
        assertTrue(Derby.vibrationOn);
        assertEquals(!vibration, Derby.soundOn);
        assertEquals(3, GameLoop.pendingScene);
    }

    @Test
    public void job4HelpAndAboutScroll() {
        menu();
        keys(DOWN, DOWN, DOWN, OK, DOWN, DOWN, UP);
        assertEquals(1, get("scrollPos"));
        for (int i = 0; i < 12; i++) {
            keys(DOWN);
        }
        int end = get("scrollPos");
        assertTrue(end > 1 && end < 13);
        keys(BACK, DOWN, OK, DOWN);
        assertEquals(1, get("scrollPos"));
    }

    @Test
    public void job6ProfileNameRulesSlotAndRestart() {
        menu();
        keys(OK, UP, OK, OK);
        assertEquals(5, get("state"));
        keys('2', '3', OK, DOWN, OK);
        assertEquals(3, get("state"));
        assertEquals(1, BaseScreen.saveSlot);
        keys(BACK, OK, UP, OK, '2', '3', OK);
        assertTrue(TextInput.codeEntered);
        keys(OK);
        restart();
        byte[] name = {33, 36};
        assertArrayEquals(name, GameLoop.labels[1]);
        assertEquals(200, GameLoop.scores[1]);
        assertEquals(1, GameLoop.unlocked[1]);
        assertFalse(GameLoop.scores[0] == 200);
        keys(BACK, OK, DOWN, OK);
        assertEquals(3, get("state"));
        assertEquals(1, BaseScreen.saveSlot);
    }

    @Test
    public void job7HidingPausesAndAKeyResumesWithMusic() {
        menu();
        assertEquals(1, AudioPlayer.current);
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        Harness.waitFor(() -> Derby.state == 1, 5000);
        assertEquals(0, AudioPlayer.current);
        display.setCurrent(game);
        Harness.sleep(200);
        keys('5');
        assertEquals(0, Derby.state);
        assertEquals(1, AudioPlayer.current);
    }

    @Test
    public void job9ExitEndsTheMidlet() {
        menu();
        keys(UP, OK, OK);
        Harness.waitFor(() -> Derby.world == null, 5000);
        assertNull(Harness.scene());
    }
}
