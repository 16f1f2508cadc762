import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Saved game data (Derby.saveData), kept in one RMS record store: record 1 holds the settings (the
 * language and the two sound flags), records 2 to 5 the four profiles (name as glyph codes, balance,
 * tracks unlocked). Store errors are swallowed: the game then runs with what is in memory.
 */
public final class GameLoop {

    private static final String STORE_NAME = "DerbySave";
    private static final int SETTINGS_RECORD = 1;
    /** Record of profile 0; profile k is in record FIRST_PROFILE + k. */
    private static final int FIRST_PROFILE = 2;
    /** Name shown for an empty profile slot ("---" in glyph codes). */
    private static final byte[] EMPTY_NAME = {13, 13, 13};
    /** Row 4 of the profile list, the "new profile" entry ("+" in glyph codes). */
    private static final byte[] NEW_ROW = {11};

    /** Saved language 1..6; 0 = none chosen yet. */
    public static int language;
    /** Profile names 0..3 as glyph codes, then the "new profile" row; never null. */
    public static byte[][] labels = {EMPTY_NAME, EMPTY_NAME, EMPTY_NAME, EMPTY_NAME, NEW_ROW};
    /** Balance of each profile. */
    public static int[] balances = new int[4];
    /** Tracks unlocked (1..4) of each profile; 0 for an empty slot. */
    public static int[] unlocked = new int[4];

    /** Profile that commit() writes. */
    private int slot;

    public GameLoop() {
    }

    /**
     * Opens the store, creating its records on the first run, and loads the settings and the
     * profiles.
     */
    public void start() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // A new store gives record IDs 1, 2, 3 and on in the order added. Settings land in
            // record 1 and profile i in record 2 + i.
            if (rs.getNumRecords() == 0) {
                byte[] settings = settingsBytes();
                rs.addRecord(settings, 0, settings.length);
                for (int i = 0; i < 4; i++) {
                    byte[] profile = profileBytes(i);
                    rs.addRecord(profile, 0, profile.length);
                }
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(SETTINGS_RECORD)));
                // Fields are read in the order settingsBytes writes them.
                language = in.readByte();
                Derby.musicOn = in.readBoolean();
                Derby.vibrationOn = in.readBoolean();
                for (int i = 0; i < 4; i++) {
                    in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(FIRST_PROFILE + i)));
                    // readByte is signed, so a name longer than 127 glyphs reads as negative and
                    // loads as empty. Length 0 keeps the slot's EMPTY_NAME.
                    int len = in.readByte();
                    if (len > 0) {
                        // A new array, because the empty-slot checks compare by identity with
                        // EMPTY_NAME.
                        labels[i] = new byte[len];
                        in.readFully(labels[i]);
                    }
                    balances[i] = in.readInt();
                    unlocked[i] = in.readInt();
                }
            }
        } catch (Exception e) {
        }
        // Closed on every path, even after a failed read.
        close(rs);
    }

    /**
     * Saves the settings: the language and the music and vibration flags.
     */
    public void saveSettings() {
        write(SETTINGS_RECORD, settingsBytes());
    }

    /** Feedback after a menu choice: a short vibration when vibration is on. */
    public void vibrate() {
        Derby.vibrate();
    }

    /** Chooses the profile (0..3) that commit() writes. */
    public void select(int slot) {
        this.slot = slot;
    }

    /** Writes the selected profile. */
    public void commit() {
        write(FIRST_PROFILE + slot, profileBytes(slot));
    }

    /**
     * True when code equals the name of an existing profile. Clears TextInput.codeEntered first,
     * since nothing else resets it.
     */
    public static boolean matchCode(byte[] code) {
        TextInput.codeEntered = false;
        for (int i = 0; i < 4; i++) {
            byte[] name = labels[i];
            // Empty slots are skipped by identity, so no code matches an empty slot.
            if (name == EMPTY_NAME || name.length != code.length) {
                continue;
            }
            boolean same = true;
            for (int k = 0; k < name.length; k++) {
                if (name[k] != code[k]) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    private static byte[] settingsBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(language);
            out.writeBoolean(Derby.musicOn);
            out.writeBoolean(Derby.vibrationOn);
            return bytes.toByteArray();
        } catch (Exception e) {
            // Fallback record of 3 zero bytes: language 0, music and vibration off.
            return new byte[3];
        }
    }

    /** Profile record: name length (0 = empty slot), name glyphs, balance, tracks unlocked. */
    private static byte[] profileBytes(int i) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // An empty slot is saved as length 0, which start reads back as EMPTY_NAME.
            byte[] name = labels[i] == EMPTY_NAME ? new byte[0] : labels[i];
            out.writeByte(name.length);
            out.write(name);
            out.writeInt(balances[i]);
            out.writeInt(unlocked[i]);
            return bytes.toByteArray();
        } catch (Exception e) {
            // Fallback of 9 zero bytes, the layout of an empty slot: 1 length byte and two 4-byte
            // ints.
            return new byte[9];
        }
    }

    private static void write(int record, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // setRecord only replaces an existing record. If the record is missing, the exception
            // is swallowed and nothing is written.
            rs.setRecord(record, data, 0, data.length);
        } catch (Exception e) {
        }
        close(rs);
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
