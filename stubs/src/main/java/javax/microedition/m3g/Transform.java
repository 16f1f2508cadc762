// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * A 4x4 matrix in row-major order (element [row * 4 + col]), as in JSR-184. The post* methods
 * multiply from the right: M = M * A.
 */
public class Transform {

    private final float[] m = new float[16];

    /** Makes an identity matrix. */
    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0F;
        }
        m[0] = 1.0F;
        m[5] = 1.0F;
        m[10] = 1.0F;
        m[15] = 1.0F;
    }

    public void set(Transform transform) {
        if (transform == null) {
            throw new NullPointerException();
        }
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    /** Copies 16 row-major elements in. */
    public void set(float[] matrix) {
        if (matrix == null) {
            throw new NullPointerException();
        }
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** Copies the 16 row-major elements out. */
    public void get(float[] matrix) {
        if (matrix == null) {
            throw new NullPointerException();
        }
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /**
     * Multiplies from the right by a rotation of angle degrees about the axis (ax, ay, az), which
     * is normalised first. A zero angle does nothing; a zero axis with a non-zero angle throws
     * IllegalArgumentException, as in JSR-184.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0F) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0F) {
            throw new IllegalArgumentException();
        }
        ax /= len;
        ay /= len;
        az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0F - c;
        multiply(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0.0F,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0.0F,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F
        });
    }

    /** m = m * b, both row-major. */
    private void multiply(float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                r[row * 4 + col] = m[row * 4] * b[col] + m[row * 4 + 1] * b[4 + col]
                        + m[row * 4 + 2] * b[8 + col] + m[row * 4 + 3] * b[12 + col];
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
