import javax.microedition.m3g.Transform;

/**
 * The shared view camera (BaseScreen.camera). It keeps the projection, the eye and the look-at
 * point, and hands the camera to BaseScreen.renderer after every change.
 */
public final class Camera {

    private final javax.microedition.m3g.Camera view = new javax.microedition.m3g.Camera();
    private final Transform transform = new Transform();
    private final float[] matrix = new float[16];
    private float fov = 60.0F;
    private float near = 0.1F;
    private float far = 1000.0F;
    private float eyeX;
    private float eyeY;
    private float eyeZ;
    private float targetX;
    private float targetY;
    private float targetZ = -1.0F;

    public Camera() {
        // apply hands the camera to BaseScreen.renderer, so the renderer must exist before a
        // Camera is built.
        setPerspective(fov, near, far);
    }

    /** fovY in degrees; the aspect ratio is Config.width / Config.height. */
    public void setPerspective(float fovY, float near, float far) {
        this.fov = fovY;
        this.near = near;
        this.far = far;
        // Before the screen size is known (height 0) the aspect is 1, which avoids a division by
        // zero.
        float aspect = Config.height == 0 ? 1.0F : (float) Config.width / Config.height;
        view.setPerspective(fovY, aspect, near, far);
        apply();
    }

    /** Changes the field of view and keeps near and far. */
    public void setFov(float fov) {
        setPerspective(fov, near, far);
    }

    /** Moves the eye; the camera keeps looking at the target. */
    public void setPosition(float x, float y, float z) {
        eyeX = x;
        eyeY = y;
        eyeZ = z;
        apply();
    }

    /** Point the camera looks at, with +Y up. */
    public void setTarget(float x, float y, float z) {
        targetX = x;
        targetY = y;
        targetZ = z;
        apply();
    }

    /**
     * Amount drawn after label 152 for a bet of stake on horse 1..4: the stake times the horse's
     * odds as the standings table shows them (at least 1).
     */
    public static int winningsFor(int horse, int stake) {
        // Horse 1..4 reads entries 15..18. The value is cast to int, then raised to 1 if below, so
        // a stake of 10 at odds 0 pays 10.
        int odds = (int) Standings.times[14 + horse];
        if (odds < 1) {
            odds = 1;
        }
        return stake * odds;
    }

    /**
     * Builds the look-at transform (the camera looks down its own -Z) and sets it on the renderer.
     */
    private void apply() {
        // back axis: from the target to the eye
        float bx = eyeX - targetX;
        float by = eyeY - targetY;
        float bz = eyeZ - targetZ;
        float len = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        // With the eye on the target there is no direction, so the camera looks down -Z as it does
        // at the start.
        if (len == 0.0F) {
            bx = 0.0F;
            by = 0.0F;
            bz = 1.0F;
        } else {
            bx /= len;
            by /= len;
            bz /= len;
        }
        // right axis = up (0, 1, 0) x back
        float rx = bz;
        float rz = -bx;
        len = (float) Math.sqrt(rx * rx + rz * rz);
        // Back is parallel to up, so the cross product vanishes and right falls back to +X.
        if (len < 0.0001F) {
            // looking straight up or down
            rx = 1.0F;
            rz = 0.0F;
        } else {
            rx /= len;
            rz /= len;
        }
        // up axis = back x right
        float ux = by * rz;
        float uy = bz * rx - bx * rz;
        float uz = -by * rx;
        // Row-major, as Transform.set takes it: the columns are right, up, back and the eye
        // position.
        matrix[0] = rx;
        matrix[1] = ux;
        matrix[2] = bx;
        matrix[3] = eyeX;
        matrix[4] = 0.0F;
        matrix[5] = uy;
        matrix[6] = by;
        matrix[7] = eyeY;
        matrix[8] = rz;
        matrix[9] = uz;
        matrix[10] = bz;
        matrix[11] = eyeZ;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
        transform.set(matrix);
        BaseScreen.renderer.setCamera(view, transform);
    }
}
