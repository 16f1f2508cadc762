import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/**
 * Base of every scene. It holds the state the scenes share (drawing targets, camera, race and link
 * data) and the frame clock that GameScreen advances once per frame.
 */
public abstract class BaseScreen {

    /** 2-D target of the current frame; GameScreen replaces it after a size change. */
    public static Graphics graphics;
    public static Graphics3D renderer;
    public static Background background;
    public static Camera camera;
    public static Track track;
    /** Text renderer, built on the game thread (Derby.run). */
    public static Loader font;
    /** Length of the last frame in ms. */
    public static int frameDelta;
    /** Time of the last frame; 0 restarts the clock, so the next frame has a delta of 0. */
    public static long startMillis;
    public static boolean keepRunning;
    /** Load progress 0..73; the loading screen stops after 72. */
    public static int loadStep;
    /** False until a scene has run its first frame. */
    public static boolean started;
    /** Track 0..3. */
    public static int level;
    /** Profile 0..3. */
    public static int saveSlot;
    /** Horse picked by the player. */
    public static int playerSlot;
    public static int optionA;
    public static int sleevesColour;
    public static int capColour;
    /** Jockey colours of the other racers, by racer 1..3. */
    public static int[] placeTints;
    /** Finish order, filled as racers cross the line. */
    public static int[] placements;
    public static int finishCount;
    /** Race time in seconds of each finisher. */
    public static int[] raceTimes;
    public static int raceSeconds;
    public static int currentSpeed;
    public static boolean hosting;
    public static boolean linked;
    /** Link phases: -1 failed, 0 idle, 1 listening, 2 up, 3 to 6 protocol steps. */
    public static int hostPhase;
    public static int clientPhase;
    public static BluetoothServer hostServer;
    public static Link clientLink;
    /** Payload of the start and setup packets: [0] level, [3] lane, [4..7] stake, [8..13] name. */
    public static byte[] sharedBytes;
    public static int stake;
    public static int betType;
    public static boolean betRace;
    public static byte[] playerName;
    public static Standings standings;

    static {
        // 15 bytes cover indices 0..14 of the packet layout above.
        sharedBytes = new byte[15];
        // One entry per racer, four racers.
        raceTimes = new int[4];
        placeTints = new int[4];
    }

    public BaseScreen() {
        // Every new scene clears started, which all scenes share.
        started = false;
    }

    /**
     * Advances the frame clock. A frame lasts at least 34 ms, so the game runs at most about 30
     * frames a second.
     */
    public static void updateTime() {
        long now = System.currentTimeMillis();
        // Wait out the rest of the 34 ms. If the last frame was 20 ms ago, sleep 14 ms. An
        // interrupted sleep just makes a shorter frame.
        if (startMillis != 0 && now - startMillis < 34) {
            try {
                Thread.sleep(34 - (now - startMillis));
            } catch (InterruptedException e) {
            }
            now = System.currentTimeMillis();
        }
        // After a reset the first delta is 0, so nothing moves on that frame.
        frameDelta = startMillis == 0 ? 0 : (int) (now - startMillis);
        startMillis = now;
    }

    public abstract void handleKey(int keyCode);

    /** keyBits is the mask of held keys (GameScreen.keyPressed). */
    public abstract void update(int keyBits);

    public abstract void drawFrame();

    public abstract void paint();

    public abstract void release();
}
