// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * An object with a translation and a generic matrix (the orientation and scale components of the
 * real class are left out: the game never sets them).
 */
public abstract class Transformable extends Object3D {

    private float tx;
    private float ty;
    private float tz;
    private final Transform matrix = new Transform();

    Transformable() {
    }

    /** Sets the generic matrix component; null means identity. */
    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }
}
