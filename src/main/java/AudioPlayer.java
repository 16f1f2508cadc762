import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music playback (Config.audio). Tracks: 1 menu, 2 race, 3 results, read from /Sounds/music1.wav ..
 * music3.wav. Music plays only while the music flag (Derby.musicOn) is set. Playback errors are
 * swallowed, so a device without sound still runs the game.
 */
public final class AudioPlayer {

    /** Track now playing, 0 = none. Callers clear it after stop(). */
    public static int current;
    private static Player player;

    /**
     * Plays track 1..3, loops times (-1 = forever), replacing what plays now. Track 0 does nothing.
     */
    public void play(int track, int loops) {
        // With music off nothing starts, and what plays now and current are left as they are.
        if (track == 0 || !Derby.musicOn) {
            return;
        }
        // Stop first so at most one player exists.
        stop();
        // current is set before loading, so it names the track even when loading fails.
        current = track;
        try {
            InputStream in = getClass().getResourceAsStream("/Sounds/music" + track + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    /** Stops and frees the player. */
    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            // Close runs even when stop threw.
            player.close();
            player = null;
        }
    }
}
