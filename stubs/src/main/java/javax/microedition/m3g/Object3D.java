// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * Base class of every M3G scene object. The stand-in has no animation tracks.
 */
public abstract class Object3D {

    Object3D() {
    }

    /**
     * Applies the animation tracks at the given world time. There are none here, so nothing
     * changes.
     *
     * @return the validity interval; always 0
     */
    public final int animate(int time) {
        return 0;
    }
}
