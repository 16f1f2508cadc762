// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * A camera node. The stand-in keeps the perspective parameters only.
 */
public class Camera extends Node {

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
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
