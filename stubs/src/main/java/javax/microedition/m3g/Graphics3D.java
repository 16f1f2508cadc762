// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The renderer singleton. The stand-in keeps the target and the camera, clears the bound lcdui
 * Graphics with the background colour, and draws no 3D.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Graphics target;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** Binds an lcdui Graphics. As in JSR-184, binding while a target is bound throws. */
    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = (Graphics) target;
    }

    /** Releases the target; does nothing when none is bound. */
    public void releaseTarget() {
        target = null;
    }

    /**
     * Fills the bound Graphics' clip area with the background colour (alpha dropped), or with
     * black when background is null. The Graphics keeps its own colour.
     */
    public void clear(Background background) {
        // This stub returns when no target is bound; JSR-184 throws IllegalStateException.
        if (target == null) {
            return;
        }
        int color = background == null ? 0 : background.getColor() & 0x00FFFFFF;
        int saved = target.getColor();
        target.setColor(color);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(),
                target.getClipHeight());
        target.setColor(saved);
    }

    /** Draws nothing. */
    public void render(Node node, Transform transform) {
        // Only the null check is kept; JSR-184 also throws IllegalStateException when no target is
        // bound.
        if (node == null) {
            throw new NullPointerException();
        }
    }

    /** Sets the camera and its transform (null means identity). */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(transform);
        }
    }
}
