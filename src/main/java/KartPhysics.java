/**
 * Rails and bumps for the race horses. Each track's centre line runs at a fixed distance around a
 * spine: a segment for the oval tracks 0-2, a triangle for track 3. The rails lie 17 units inside
 * and 18 units outside the centre line, around the six lanes of the waypoint files (12 inside to
 * 13 outside). karts[0] is the player's horse; the anchor (its camera rig, may be null) is moved
 * along with it.
 */
public final class KartPhysics {

    /** Spine corners per track, as x,z pairs. */
    private static final int[][] SPINES = {
        {150, -75, 150, 375},
        {150, -375, 150, 375},
        {225, -550, 225, 550},
        {225, -550, 225, 550, -324, -402}
    };

    /** Distance of the centre line from the spine, per track. */
    private static final int[] RADIUS = {175, 175, 150, 150};

    /** Turn divisor per track: degrees per frame = frameDelta / divisor. */
    private static final float[] TURN = {25.0f, 25.0f, 22.0f, 22.0f};

    private static final int INSIDE = 17;
    private static final int OUTSIDE = 18;

    /** Two horses closer than this touch. */
    private static final float REACH = 4.0f;

    private final Model3D[] karts;
    private final Model3D anchor;
    private int level;

    public float leftTurnDivisor;
    public float rightTurnDivisor;

    /** Starts with the bounds of BaseScreen.level. */
    public KartPhysics(Model3D[] karts, Model3D anchor) {
        this.karts = karts;
        this.anchor = anchor;
        // BaseScreen.level must be 0..3, the tracks the tables cover.
        reset(BaseScreen.level);
    }

    /** Chooses the bounds and turn rates of track level. */
    public void reset(int level) {
        this.level = level;
        leftTurnDivisor = TURN[level];
        rightTurnDivisor = TURN[level];
    }

    /** Keeps the player's horse and its anchor between the rails; true on contact. */
    public boolean checkPlayerWalls() {
        return keepInside(karts[0], anchor, level);
    }

    /** The same on track 3. */
    public boolean checkPlayerWallsLastTrack() {
        return keepInside(karts[0], anchor, 3);
    }

    /** Keeps a horse between the rails of the current track; true on contact. */
    public boolean checkWalls(Model3D kart) {
        return keepInside(kart, null, level);
    }

    /** Keeps a horse between the rails of track 3; true on contact. */
    public boolean checkWallsLastTrack(Model3D kart) {
        return keepInside(kart, null, 3);
    }

    /** Keeps a horse and its own anchor between the rails of the current track. */
    public boolean checkBarrier(Model3D kart, Model3D kartAnchor) {
        return keepInside(kart, kartAnchor, level);
    }

    /** Pushes two overlapping horses apart, half each; true when they touch. */
    public boolean collide(Model3D a, Model3D b) {
        float dx = b.getX() - a.getX();
        float dz = b.getZ() - a.getZ();
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        if (dist >= REACH) {
            return false;
        }
        // Horses on the same spot are parted along x.
        if (dist == 0.0f) {
            dx = 1.0f;
            dist = 1.0f;
        }
        // Each horse moves half the overlap, so they end exactly REACH apart. At 3 units apart,
        // each moves 0.5.
        float push = (REACH - dist) / 2.0f / dist;
        a.setPosition(a.getX() - dx * push, a.getY(), a.getZ() - dz * push);
        b.setPosition(b.getX() + dx * push, b.getY(), b.getZ() + dz * push);
        return true;
    }

    /**
     * Moves the horse back onto the nearest rail of track if it is outside them; follower is
     * moved by the same amount.
     */
    private boolean keepInside(Model3D kart, Model3D follower, int track) {
        int[] spine = SPINES[track];
        float x = kart.getX();
        float z = kart.getZ();
        float nearX = 0.0f;
        float nearZ = 0.0f;
        float best = Float.MAX_VALUE;
        int corners = spine.length / 2;
        for (int i = 0; i < corners; i++) {
            // j wraps to corner 0, closing the triangle. With two corners, the one segment is
            // checked twice.
            int j = (i + 1) % corners;
            float ax = spine[i * 2];
            float az = spine[i * 2 + 1];
            float ex = spine[j * 2] - ax;
            float ez = spine[j * 2 + 1] - az;
            // Projects the horse onto the segment, clamped to its ends, so the rail turns in a
            // half circle round each end. Adjacent spine corners must differ or this divides by
            // zero.
            float t = ((x - ax) * ex + (z - az) * ez) / (ex * ex + ez * ez);
            if (t < 0.0f) {
                t = 0.0f;
            } else if (t > 1.0f) {
                t = 1.0f;
            }
            float qx = ax + ex * t;
            float qz = az + ez * t;
            float d = (x - qx) * (x - qx) + (z - qz) * (z - qz);
            if (d < best) {
                best = d;
                nearX = qx;
                nearZ = qz;
            }
        }
        float dist = (float) Math.sqrt(best);
        float limit;
        // Allowed band on track 0: 175 - 17 = 158 to 175 + 18 = 193 from the spine.
        if (dist < RADIUS[track] - INSIDE) {
            limit = RADIUS[track] - INSIDE;
        } else if (dist > RADIUS[track] + OUTSIDE) {
            limit = RADIUS[track] + OUTSIDE;
        } else {
            return false;
        }
        // On the spine itself there is no direction to push in, so the horse is left where it is.
        if (dist == 0.0f) {
            return false;
        }
        // Scales the offset from the spine to the rail. At 150 on track 0, the horse moves out to
        // 158 along the same line.
        float newX = nearX + (x - nearX) * limit / dist;
        float newZ = nearZ + (z - nearZ) * limit / dist;
        kart.setPosition(newX, kart.getY(), newZ);
        if (follower != null) {
            // The follower gets the same shift, so its offset from the horse is kept.
            follower.setPosition(follower.getX() + newX - x, follower.getY(), follower.getZ() + newZ - z);
        }
        return true;
    }
}
