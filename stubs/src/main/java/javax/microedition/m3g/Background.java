// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * The colour a Graphics3D.clear fills the target with (default 0x00000000, as in JSR-184).
 */
public class Background extends Object3D {

    private int color = 0x00000000;

    public Background() {
    }

    public void setColor(int ARGB) {
        color = ARGB;
    }

    public int getColor() {
        return color;
    }
}
