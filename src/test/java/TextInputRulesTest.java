/*
 * Checks TextInput's multi-tap entry by feeding key codes through onKey and advancing time with
 * tick, then reading the static results on TextInput and MenuScreen2. Each test starts from the
 * reset state that setUp builds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Rules of multi-tap text entry (glyph code = ASCII - 32: 'A' 33, 'D' 36, '2' 18, ' ' 0). */
public class TextInputRulesTest {

    private static final int OK = -5;
    private TextInput in;

    @Before
    public void setUp() {
        // TextInput's fields are static, so each reset stops one test's buffer or result leaking
        // into the next.
        TextInput.bufferLength = 0;
        TextInput.enteredCode = null;
        // This label is "AD", the name the last test expects to be flagged as taken.
        GameLoop.labels[0] = new byte[] {33, 36};
        in = new TextInput(1);
        MenuScreen2.textInputActive = true;
    }

    private void keys(int... codes) {
        for (int c : codes) {
            in.onKey(c);
        }
    }

    @Test
    public void sameKeyCyclesOtherKeyOrTimeoutCommits() {
        // Five presses of '2' cycle A B C 2 and back to A, then '3' commits that A.
        keys('2', '2', '2', '2', '2', '3');
        // A tick of 1001 is long enough for the timeout to commit the pending char.
        in.tick(1001);
        keys('2', '2', OK);
        // A B C 2 A, then D committed by the timeout, then B pending until OK
        assertArrayEquals(new byte[] {33, 36, 34}, TextInput.enteredCode);
        assertFalse(MenuScreen2.textInputActive);
    }

    @Test
    public void confirmCommitsALonePendingCharButNotALeadingSpace() {
        keys('0', OK);
        assertEquals(0, TextInput.bufferLength);
        assertNull(TextInput.enteredCode);
        keys('2', OK);
        assertArrayEquals(new byte[] {33}, TextInput.enteredCode);
    }

    @Test
    public void bufferStopsAtSevenWithoutOverflow() {
        for (int k = 0; k < 6; k++) {
            keys('4');
            in.tick(1001);
        }
        keys('2', '3');
        in.tick(1001);
        keys('5', '5', '6', OK);
        assertEquals(7, TextInput.enteredCode.length);
        // the other key commits the pending seventh 'A'; its own 'D' has no room
        assertEquals(33, TextInput.enteredCode[6]);
    }

    @Test
    public void deleteDropsTheLastCharAndNumericModeGivesTheValue() {
        // '3' commits A and leaves D pending, yet after -6 the length reads 0.
        keys('2', '3', -6);
        assertEquals(0, TextInput.bufferLength);
        in.setMode(2);
        // In mode 2 a repeated '0' does not cycle, so the digits read as 200.
        keys('2', '0', '0', OK);
        assertEquals(200, in.value);
    }

    @Test
    public void takenNameIsFlaggedUntilTheNextConfirm() {
        keys('2', '3', OK);
        assertTrue(TextInput.codeEntered);
        // Empties the buffer so the second name is built from scratch.
        TextInput.bufferLength = 0;
        keys('3', '2', OK);
        assertFalse(TextInput.codeEntered);
    }
}
