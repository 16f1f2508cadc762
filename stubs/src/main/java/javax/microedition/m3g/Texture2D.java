// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * A texture made from an Image2D. As in JSR-184, both sides must be powers of two.
 */
public class Texture2D extends Transformable {

    private final Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // JSR-184 also throws when a side exceeds the device's maximum texture size; this stub
        // does not.
        if (w <= 0 || h <= 0 || (w & (w - 1)) != 0 || (h & (h - 1)) != 0) {
            throw new IllegalArgumentException("texture size " + w + "x" + h
                    + " is not a power of two");
        }
        this.image = image;
    }
}
