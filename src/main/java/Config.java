import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Screen size and shared helpers: image scaling, the shared random source and the music player.
 */
public final class Config {

    public static int width;
    public static int height;
    public static Random sharedRandom = new Random();
    /** The one music player; never null. */
    public static AudioPlayer audio;

    static {
        audio = new AudioPlayer();
    }

    private Config() {
    }

    /**
     * Scales src to w by h by nearest neighbour, keeping transparency.
     */
    public static Image scaleImage(Image src, int w, int h) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int[] in = new int[srcW * srcH];
        src.getRGB(in, 0, srcW, 0, 0, srcW, srcH);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Source row by integer scaling: with srcH 10 and h 20, output row 5 reads source row
            // 2. Columns are picked the same way.
            int row = (y * srcH / h) * srcW;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[row + x * srcW / w];
            }
        }
        // true keeps the alpha channel of the copied pixels.
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * Returns 1..n in random order, so any two entries differ.
     */
    public static int[] pick(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        // Fisher-Yates shuffle. An n of 0 or 1 returns without a swap.
        for (int i = n - 1; i > 0; i--) {
            int j = sharedRandom.nextInt(i + 1);
            int t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
        return values;
    }
}
