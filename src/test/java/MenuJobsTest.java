/*
 * Drives one running Derby through its menus with key presses, reading scene fields to check where
 * each key led. The NAME_ASCENDING order runs test1 to test7 in sequence, and each test starts
 * from what the earlier ones left: the saved language, music and vibration settings, the profile
 * in slot 1, and the music track. Each test after the first rebuilds the main menu with menu()
 * instead of replaying the intro. restart clears the in-memory settings and tables before loading
 * the saved data again, so any value checked after it must have come from what was saved.
 */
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

    /**
     * Arrow, fire and back key codes as the display takes them; digit keys are sent as their
     * character codes.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -6;

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    private static void waitState(int state) {
        // Polls the running scene's state field; 20 s leaves room for the intro's timed steps.
        Harness.waitFor(() -> Harness.get("state") == state, 20000);
    }

    /** A fresh main menu, as the game builds it after the intro. */
    private static void menu() {
        // The short sleep lets a frame build the scene before any key is sent.
        GameScreen.setScene(1);
        Harness.sleep(150);
    }

    /** Restart: reload the saved data as Derby.run does at start. */
    private static void restart() {
        // These are cleared first, so any value seen after loading came from the saved data.
        GameLoop.language = 0;
        Derby.musicOn = false;
        Derby.vibrationOn = false;
        // slot 3 is never used here, so it holds the empty-slot name
        java.util.Arrays.fill(GameLoop.labels, 0, 3, GameLoop.labels[3]);
        // Fresh arrays, so balances and unlocks read back come only from the save.
        GameLoop.balances = new int[4];
        GameLoop.unlocked = new int[4];
        new GameLoop().start();
    }

    @Test
    public void test1IntroThenMenuAndSavedLanguageSkipsTheList() {
        // The intro steps through states 1, 3, 4, 5 and 7 before the main menu scene takes over;
        // DOWN then OK picks a language, and OK in state 3 turns music on.
        assertTrue(Harness.scene() instanceof MenuScreen);
        waitState(1);
        Harness.keys(DOWN, OK);
        waitState(3);
        Harness.keys(OK);
        assertTrue(Derby.musicOn);
        waitState(4);
        waitState(5);
        waitState(7);
        Harness.waitFor(() -> Harness.scene() instanceof MenuScreen2, 20000);
        assertEquals(0, Harness.get("state"));
        // After the reload the saved language 2 is back, so restarting the intro skips the list
        // and opens at state 3.
        restart();
        assertEquals(2, GameLoop.language);
        GameScreen.setScene(0);
        Harness.sleep(150);
        assertEquals(3, Harness.get("state"));
        Harness.keys(OK);
        assertTrue(Derby.musicOn);
    }

    @Test
    public void test2MainMenuRowsMoveAndOpen() {
        menu();
        Harness.keys(UP);
        // UP from row 0 wraps to the last row, 5; DOWN then wraps back to row 0, whose OK opens
        // state 4.
        assertEquals(5, Harness.get("cursorRow"));
        Harness.keys(DOWN, OK);
        assertEquals(4, Harness.get("state"));
        int[] opens = {2, 3, 4, 5};
        Harness.keys(BACK);
        for (int row : opens) {
            // The cursor moves one row per DOWN, so this steps down until it reaches the row.
            while (Harness.get("cursorRow") < row) {
                Harness.keys(DOWN);
            }
            Harness.keys(OK);
            assertEquals(1, Harness.get("state"));
            Harness.keys(BACK);
            assertEquals(0, Harness.get("state"));
        }
        // Four UPs from row 5 land on row 1, which opens state 8.
        Harness.keys(UP, UP, UP, UP, OK);
        assertEquals(8, Harness.get("state"));
    }

    @Test
    public void test3SettingsToggleAndHoldAfterRestart() {
        menu();
        Harness.keys(DOWN, DOWN, OK, LEFT);
        assertFalse(Derby.musicOn);
        // Cleared so the next check shows that turning music back on sets it to 1.
        AudioPlayer.current = 0;
        Harness.keys(LEFT);
        assertTrue(Derby.musicOn);
        assertEquals(1, AudioPlayer.current);
        boolean vibration = Derby.vibrationOn;
        // The lower rows flip vibration and move the language on; the reload below shows vibration
        // flipped and language 3.
        Harness.keys(DOWN, RIGHT, DOWN, RIGHT, BACK);
        assertEquals(0, Harness.get("state"));
        restart();
        assertTrue(Derby.musicOn);
        assertEquals(!vibration, Derby.vibrationOn);
        assertEquals(3, GameLoop.language);
    }

    @Test
    public void test4HelpAndAboutScroll() {
        menu();
        // Row 3 opens help; DOWN, DOWN, UP leaves the scroll at 1.
        Harness.keys(DOWN, DOWN, DOWN, OK, DOWN, DOWN, UP);
        assertEquals(1, Harness.get("scrollPos"));
        for (int i = 0; i < 12; i++) {
            Harness.keys(DOWN);
        }
        int end = Harness.get("scrollPos");
        // Twelve more DOWNs stop at the end of the text, somewhere between 2 and 12.
        assertTrue(end > 1 && end < 13);
        // Back, then row 4 opens about, whose scroll starts over, so one DOWN gives 1.
        Harness.keys(BACK, DOWN, OK, DOWN);
        assertEquals(1, Harness.get("scrollPos"));
    }

    @Test
    public void test5ProfileNameRulesSlotAndRestart() {
        menu();
        Harness.keys(OK, UP, OK, OK);
        assertEquals(5, Harness.get("state"));
        // The name typed with these keys is confirmed, and DOWN, OK picks slot 1, landing in state
        // 3.
        Harness.keys('2', '3', OK, DOWN, OK);
        assertEquals(3, Harness.get("state"));
        assertEquals(1, BaseScreen.saveSlot);
        // The same keys typed again as a code set codeEntered.
        Harness.keys(BACK, OK, UP, OK, '2', '3', OK);
        assertTrue(TextInput.codeEntered);
        Harness.keys(OK);
        // After the reload slot 1 holds the name, a balance of 200 and one open track, and slot 0
        // did not get the 200.
        restart();
        byte[] name = {33, 36};
        assertArrayEquals(name, GameLoop.labels[1]);
        assertEquals(200, GameLoop.balances[1]);
        assertEquals(1, GameLoop.unlocked[1]);
        assertFalse(GameLoop.balances[0] == 200);
        Harness.keys(BACK, OK, DOWN, OK);
        assertEquals(3, Harness.get("state"));
        assertEquals(1, BaseScreen.saveSlot);
    }

    @Test
    public void test6HidingPausesAndAKeyResumesWithMusic() {
        menu();
        assertEquals(1, AudioPlayer.current);
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable game = display.getCurrent();
        // Showing another displayable hides the game: Derby pauses (state 1) and the music stops
        // (current 0).
        display.setCurrent(new Form("call"));
        Harness.waitFor(() -> Derby.state == 1, 5000);
        assertEquals(0, AudioPlayer.current);
        display.setCurrent(game);
        Harness.sleep(200);
        // Once the game is shown again, any key resumes it and starts the music again.
        Harness.keys('5');
        assertEquals(0, Derby.state);
        assertEquals(1, AudioPlayer.current);
    }

    @Test
    public void test7ExitEndsTheMidlet() {
        menu();
        // UP wraps to row 5, and two OKs confirm exit; this must stay last, as the MIDlet clears
        // saveData and the scene.
        Harness.keys(UP, OK, OK);
        Harness.waitFor(() -> Derby.saveData == null, 5000);
        assertNull(Harness.scene());
    }
}
