// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * A light source node, with the JSR-184 defaults (directional, white, intensity 1).
 */
public class Light extends Node {

    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    public static final int OMNI = 130;
    public static final int SPOT = 131;

    private int mode = DIRECTIONAL;
    private int color = 0x00FFFFFF;
    private float intensity = 1.0F;

    public Light() {
    }

    public void setMode(int mode) {
        if (mode < AMBIENT || mode > SPOT) {
            throw new IllegalArgumentException();
        }
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** RGB colour; the alpha byte is ignored. */
    public void setColor(int RGB) {
        color = RGB & 0x00FFFFFF;
    }

    public int getColor() {
        return color;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }
}
