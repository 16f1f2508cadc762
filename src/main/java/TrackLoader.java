import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

/**
 * The race models. The shared set (road, scenery, start gate and its pointer) is loaded once by
 * begin() and kept for later races; each instance builds its own horses. A horse is a one-child
 * model of /Models/7s_Horse.m3g, whose group holds the horse mesh (child 0) and the jockey mesh
 * (child 1). Horse h wears coat 4 + h, as in the menu's horse line-up.
 */
public final class TrackLoader {

    /** Track-side models; the last child is the sky, coloured 8 + track by the races. */
    public static Model3D road;

    /** Scenery drawn around the track and behind the podium. */
    public static Model3D scenery;

    /** Start gate: a group whose children 0 and 1 are the two doors of a stall (renderRow). */
    public static Model3D startGate;

    /** Marker at the gate. */
    public static Model3D gatePointer;

    /** The horses; kartA is the player's in a single-player race. */
    public Model3D kartA;
    public Model3D kartB;
    public Model3D kartC;
    public Model3D kartD;

    public TrackLoader() {
    }

    /** Loads the shared set unless an earlier race already did. */
    public static void begin() {
        // road is set first and the other three in the same block, so it serves as the loaded
        // flag.
        if (road == null) {
            road = new Model3D(AssetLoader.loadModel("/Models/7s_MenuTrack.m3g"));
            scenery = new Model3D(AssetLoader.loadModelPart("/Models/7s_Menu_Fencing.m3g", 0));
            startGate = new Model3D(AssetLoader.load("/7s_Door.m3g"));
            gatePointer = new Model3D(AssetLoader.load("/Models/7s_Pointer.m3g"));
        }
    }

    /** Ends loading: frees what the loader left behind. */
    public static void end() {
        System.gc();
    }

    /**
     * Builds the four horses of a single-player race. The player rides horse playerSlot in the
     * colours picked in the menu. Racer k (1..3) rides horse k - 1, or horse 3 when k - 1 is the
     * player's, which is the name the results show for it; its jockey wears that horse's colour on
     * all four parts, and placeTints[k] keeps it for the podium.
     */
    public void load() {
        for (int k = 1; k < 4; k++) {
            // Every horse gets exactly one rider when playerSlot is 0..3. With playerSlot 1,
            // racers 1..3 ride horses 0, 3, 2; with playerSlot 3 they ride 0, 1, 2.
            BaseScreen.placeTints[k] = (k - 1 == BaseScreen.playerSlot) ? 3 : k - 1;
        }
        kartA = horse(BaseScreen.playerSlot);
        // Runs after horse(), which coloured all four jockey parts with playerSlot. Parts 1..3 are
        // replaced by the menu picks; part 0 keeps the horse's own colour.
        dress(kartA, BaseScreen.playerSlot, BaseScreen.sleevesColour, BaseScreen.optionA, BaseScreen.capColour);
        kartB = horse(BaseScreen.placeTints[1]);
        kartC = horse(BaseScreen.placeTints[2]);
        kartD = horse(BaseScreen.placeTints[3]);
    }

    /** Builds two horses for the lanes (4..7, or 0..3): horse lane % 4. */
    public void load(int laneA, int laneB) {
        // Lanes 4..7 map onto horses 0..3, so lane 5 gives horse 1; lanes 0..3 stay as they are.
        kartA = horse(laneA % 4);
        kartB = horse(laneB % 4);
    }

    /** Frees the horses. */
    public void release() {
        // Only the horses are dropped; the static shared set stays loaded for the next race.
        kartA = null;
        kartB = null;
        kartC = null;
        kartD = null;
    }

    /** Horse h (0..3) with its coat, its jockey in colour h. */
    private static Model3D horse(int h) {
        Model3D kart = new Model3D(new Node[] {AssetLoader.load("/Models/7s_Horse.m3g")});
        AssetLoader.tint(kart.children[0], 0, 4 + h);
        dress(kart, h, h, h, h);
        return kart;
    }

    /** Colours the jockey's parts 0..3 with jockey colours 0..3. */
    private static void dress(Model3D kart, int part0, int part1, int part2, int part3) {
        // Child 0 of the model is the horse group, whose child 1 is the jockey. The cast throws if
        // the loaded node is not a Group.
        Node jockey = ((Group) kart.children[0]).getChild(1);
        AssetLoader.tint(jockey, 0, part0);
        AssetLoader.tint(jockey, 1, part1);
        AssetLoader.tint(jockey, 2, part2);
        AssetLoader.tint(jockey, 3, part3);
    }
}
