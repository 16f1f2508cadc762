// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * An object with a translation, an orientation and a generic matrix (the scale component of the
 * real class is left out: the game never sets it).
 */
public abstract class Transformable extends Object3D {

    private float tx;
    private float ty;
    private float tz;
    private final Transform orientation = new Transform();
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

    /** Copies the generic matrix component into the given Transform. */
    public void getTransform(Transform transform) {
        transform.set(matrix);
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void translate(float tx, float ty, float tz) {
        this.tx += tx;
        this.ty += ty;
        this.tz += tz;
    }

    /** Writes the translation component into xyz[0..2]. */
    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException();
        }
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    /** Sets the orientation component to a rotation of angle degrees about the axis. */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        orientation.postRotate(angle, ax, ay, az);
    }

    /** Multiplies the orientation component from the right by the given rotation. */
    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }
}
