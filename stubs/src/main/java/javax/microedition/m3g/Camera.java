// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * A camera node. The stand-in keeps the perspective parameters only.
 */
public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projection = GENERIC;
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public Camera() {
    }

    /** fovy in degrees, in (0, 180); aspectRatio, near and far must be positive. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0F || fovy >= 180.0F || aspectRatio <= 0.0F || near <= 0.0F || far <= 0.0F) {
            throw new IllegalArgumentException();
        }
        this.projection = PERSPECTIVE;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /**
     * Writes fovy, aspect ratio, near and far into params[0..3] (when params is not null) and
     * returns the projection type. The GENERIC matrix form of the real class is not kept.
     */
    public int getProjection(float[] params) {
        if (params != null) {
            if (params.length < 4) {
                throw new IllegalArgumentException();
            }
            params[0] = fovy;
            params[1] = aspectRatio;
            params[2] = near;
            params[3] = far;
        }
        return projection;
    }
}
