/**
 * Runs a model along a waypoint path (x,z pairs, point 0 on the start line). A race run (setRange)
 * ends at the last point, records the finish and lets the horse coast to a stop; a menu run
 * (start) goes round the path for ever. The model is moved from where it stands each frame, so
 * pushes from KartPhysics are kept. Id 10 is an unseen rig that runs ahead of the field and never
 * records.
 */
public final class Animator {

    /** Pace a horse settles at when nobody sets pace, in world units per second. */
    private static final int PACE = 28;

    /** Pace of the id-10 rig: faster than the fastest horse (32). */
    private static final int LEAD_PACE = 33;

    private final Model3D model;
    private int[] path;
    private final int id;

    /** Index of the point the model runs towards. */
    private int point;

    /** True for a menu run, which wraps to point 0 instead of finishing. */
    private boolean looping;

    /** True when the last update reached a path point. */
    private boolean reached;

    /** True once a race run has reached the end of its path; cleared by setRange. */
    public boolean done;

    /**
     * Pace in world units per second (the player's speed scale). A race run starts at 0 and
     * gains 1 per frame on its first leg until it reaches its pace; the race may set it.
     */
    public int pace;

    public Animator(Model3D model, int[] path, int id) {
        this.model = model;
        this.path = path;
        this.id = id;
    }

    /**
     * Starts a race run from the start line, standing. lo and hi (0,0 for the rig, then 0-8, 9-17,
     * 18-27 by racer) have no effect the callers show, so they are not used.
     */
    public void setRange(int lo, int hi) {
        looping = false;
        pace = 0;
        reset();
    }

    /** Starts a menu run round the path at the normal pace. */
    public void start() {
        looping = true;
        pace = PACE;
        reset();
    }

    /** Puts the model on point 0, facing point 1. */
    public void reset() {
        point = 1;
        done = false;
        reached = false;
        // The facing is the unit vector from point 0 to point 1, negated because the model runs
        // along its -Z axis. With point 1 straight ahead in +z, sin is 0 and cos is -1.
        float dx = path[2] - path[0];
        float dz = path[3] - path[1];
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        model.setMatrixValues(path[0], path[1], -dx / dist, -dz / dist);
    }

    /** Replaces the path (a new track); the next setRange starts on it. */
    public void setPath(int[] path) {
        this.path = path;
    }

    /** True when the last update reached a path point (a menu camera cut). */
    public boolean reachedPoint() {
        return reached;
    }

    /** Moves the model by one frame (BaseScreen.frameDelta) along the path. */
    public void update() {
        reached = false;
        if (done) {
            // Past the line the horse coasts straight on, losing 1 unit/s of pace per frame.
            if (pace > 0) {
                // Pace drops per frame, not per second, so the coast lasts as many frames as the
                // pace had, whatever the frame length.
                pace--;
                model.moveForward(pace * BaseScreen.frameDelta / 1000.0f);
                model.loopTime(3001, 3800);
            } else {
                model.loopTime(1351, 3000);
            }
            return;
        }
        // Pace ramps only while the model heads for point 1, by 1 per frame. From standing, a
        // horse needs 28 frames to reach 28 and the rig 33 frames to reach 33. A pace set above
        // the cap is kept.
        if (point == 1 && pace < (id == 10 ? LEAD_PACE : PACE)) {
            pace++;
        }
        // Distance for this frame: at pace 28 and a 34 ms frame, 28 * 34 / 1000 = 0.952 units.
        float step = pace * BaseScreen.frameDelta / 1000.0f;
        float x = model.getX();
        float z = model.getZ();
        // Start from the current heading, so a frame with no step (frameDelta 0) leaves the facing
        // unchanged.
        float sin = model.getMatrixElement(2);
        float cos = model.getMatrixElement(10);
        // A long step may pass several points in one frame; what is left after each point is
        // carried onto the next leg.
        while (step > 0.0f && !done) {
            float dx = path[point * 2] - x;
            float dz = path[point * 2 + 1] - z;
            float dist = (float) Math.sqrt(dx * dx + dz * dz);
            if (dist > step) {
                // Face the point (the model runs along its -Z axis) and move towards it.
                sin = -dx / dist;
                cos = -dz / dist;
                x += dx / dist * step;
                z += dz / dist * step;
                step = 0.0f;
            } else {
                x = path[point * 2];
                z = path[point * 2 + 1];
                step -= dist;
                reached = true;
                point++;
                // Past the last pair, a menu run turns back to point 0, so its last leg closes the
                // loop onto the start line.
                if (point * 2 >= path.length) {
                    if (looping) {
                        point = 0;
                    } else {
                        finish();
                    }
                }
            }
        }
        model.setMatrixValues(x, z, sin, cos);
        if (!looping) {
            model.loopTime(3001, 3800);
        }
    }

    /** Ends a race run and records the finish, except for the rig and outside a race. */
    private void finish() {
        done = true;
        // placements is null outside a race, and finishCount stops at its length, so later
        // finishers are not recorded.
        if (id != 10 && BaseScreen.placements != null
                && BaseScreen.finishCount < BaseScreen.placements.length) {
            BaseScreen.placements[BaseScreen.finishCount] = id;
            BaseScreen.raceTimes[BaseScreen.finishCount] = BaseScreen.raceSeconds;
            BaseScreen.finishCount++;
        }
    }
}
