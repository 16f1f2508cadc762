// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * Lighting colours of a surface, with the JSR-184 defaults.
 */
public class Material extends Object3D {

    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private int ambient = 0x00333333;
    private int diffuse = 0xFFCCCCCC;
    private int emissive = 0x00000000;
    private int specular = 0x00000000;

    public Material() {
    }

    /**
     * Sets one or more colours: target is an OR of AMBIENT, DIFFUSE, EMISSIVE and SPECULAR. Only
     * the diffuse colour keeps its alpha, as in JSR-184.
     */
    public void setColor(int target, int ARGBColor) {
        if (target == 0 || (target & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR)) != 0) {
            throw new IllegalArgumentException();
        }
        if ((target & AMBIENT) != 0) {
            ambient = ARGBColor & 0x00FFFFFF;
        }
        if ((target & DIFFUSE) != 0) {
            diffuse = ARGBColor;
        }
        if ((target & EMISSIVE) != 0) {
            emissive = ARGBColor & 0x00FFFFFF;
        }
        if ((target & SPECULAR) != 0) {
            specular = ARGBColor & 0x00FFFFFF;
        }
    }
}
