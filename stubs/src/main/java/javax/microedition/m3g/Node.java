// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * A scene graph node with a rendering-enable flag.
 */
public abstract class Node extends Transformable {

    private boolean renderingEnabled = true;
    /** Set by Group.addChild and cleared by Group.removeChild. */
    Node parent;

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }
}
