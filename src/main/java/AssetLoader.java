import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;

/**
 * Static helpers that load .m3g models, colour and texture their meshes, and read the waypoint
 * files. It also holds the lane tables of the current race and the fixed menu camera and path
 * data. A missing resource is not fatal: the load methods then return null.
 */
public final class AssetLoader {

    /**
     * Colours set by tint, as RGB. 0..3 are the jockey colours (drawn as swatches in the jockey
     * menu), 4..7 the horse coats, 8..11 the skies, which match the Background colours the races
     * use with them.
     */
    private static final int[] COLOURS = {
        0x468943, 0xCAC365, 0xEE891C, 0xD683D0,
        0x5C3317, 0xA0522D, 0xB8B8B8, 0x2A2A2A,
        0x1B477F, 0x316FE3, 0x0A6AB7, 0x211E1A
    };

    /** Lanes read by the last readWaypoints call: x,z pairs, pair 0 on the start line. */
    public static int[] laneA;
    public static int[] laneB;
    public static int[] laneC;

    /**
     * Menu camera positions as x,y,z triples, one per leg of menuPath: triple k is used while the
     * menu horse runs from point k to point k + 1.
     */
    public static int[] menuCameraPositions = {
        130, 4, 88, 145, 9, 165, 58, 15, 195, 63, 4, 264, 5, 9, 295, -36, 15, 213,
        -104, 4, 228, -143, 9, 175, -72, 15, 103, -130, 4, 26, -145, 9, -50, -72, 15, -127,
        -123, 4, -195, -99, 9, -256, -14, 15, -222, 27, 4, -278, 92, 9, -263, 69, 15, -174,
        130, 4, -140, 145, 9, -64, 72, 15, 12
    };

    /** The menu horse's round, x,z pairs (21 points, run as a loop). */
    public static int[] menuPath = {
        100, 0, 100, 76, 100, 152, 88, 198, 56, 233, 12, 249, -35, 244, -74, 217, -97, 175,
        -100, 115, -100, 38, -100, -38, -100, -115, -97, -175, -74, -217, -35, -244, 12, -249,
        56, -233, 88, -198, 100, -152, 100, -76
    };

    private AssetLoader() {
    }

    /** Root objects of an .m3g resource, or null if it cannot be read. */
    private static Object3D[] read(String path) {
        try {
            // This is the M3G loader, not the project's Loader class.
            return javax.microedition.m3g.Loader.load(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** Root object 0 of the file; every call loads fresh objects. */
    public static Node load(String path) {
        return loadModelPart(path, 0);
    }

    /** Root object idx of the file. */
    public static Node loadModelPart(String path, int idx) {
        Object3D[] roots = read(path);
        if (roots == null) {
            return null;
        }
        // idx must be below the number of roots and name a Node, or the index or the cast throws.
        return (Node) roots[idx];
    }

    /**
     * The drawable top-level nodes of the file: the children of every root group (detached, so
     * each can be rendered on its own) and any root that is itself a node. Cameras and lights are
     * left out.
     */
    public static Node[] loadModel(String path) {
        Object3D[] roots = read(path);
        Vector nodes = new Vector();
        // A failed read gives an empty array here, not null.
        for (int i = 0; roots != null && i < roots.length; i++) {
            if (roots[i] instanceof Group) {
                Group group = (Group) roots[i];
                // Always take child 0, since removing it shifts the rest down. Removing is needed
                // because an M3G node can have only one parent, so it could not be added elsewhere
                // while still in the group. Cameras and lights are removed too but dropped.
                while (group.getChildCount() > 0) {
                    Node child = group.getChild(0);
                    group.removeChild(child);
                    if (!(child instanceof javax.microedition.m3g.Camera) && !(child instanceof Light)) {
                        nodes.addElement(child);
                    }
                }
            } else if (roots[i] instanceof Node) {
                nodes.addElement(roots[i]);
            }
        }
        Node[] result = new Node[nodes.size()];
        nodes.copyInto(result);
        return result;
    }

    /** The node itself if it is a mesh, else the first mesh down its first children. */
    private static Mesh meshOf(Node node) {
        // Each group on the way down must have a child, and the walk must end on a Mesh, or
        // getChild or the cast throws.
        while (node instanceof Group) {
            node = ((Group) node).getChild(0);
        }
        return (Mesh) node;
    }

    /**
     * Colours submesh part of a mesh with colour variant 0..11 (see COLOURS). Given a group, it
     * colours the first mesh in it (a horse model's coat).
     */
    public static void tint(Node mesh, int part, int variant) {
        Appearance appearance = meshOf(mesh).getAppearance(part);
        Material material = appearance.getMaterial();
        if (material == null) {
            material = new Material();
            appearance.setMaterial(material);
        }
        // The alpha byte is forced to 0xFF so the colour is opaque. A variant outside 0..11
        // throws.
        material.setColor(Material.AMBIENT | Material.DIFFUSE, 0xFF000000 | COLOURS[variant]);
    }

    /** Puts the image as texture 0 on every submesh of the mesh. */
    public static void setTexture(Node mesh, String imagePath) {
        try {
            // One texture object is shared by every submesh. If the image cannot be read, the mesh
            // is left as it was.
            Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, Image.createImage(imagePath)));
            Mesh m = meshOf(mesh);
            for (int i = 0; i < m.getSubmeshCount(); i++) {
                m.getAppearance(i).setTexture(0, texture);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads a waypoint file: one row per line, each row the x and z of every lane in turn (x0 z0
     * x1 z1 ...), integers separated by spaces; row 0 is the start line. laneA, laneB and laneC
     * become new arrays holding lanes a, b and c as x,z pairs. d is not used.
     */
    public static void readWaypoints(InputStream in, int a, int b, int c, int d) {
        Vector rows = new Vector();
        try {
            int[] row = new int[16];
            int count = 0;
            int value = 0;
            boolean inNumber = false;
            boolean negative = false;
            int ch;
            do {
                ch = in.read();
                if (ch >= '0' && ch <= '9') {
                    value = value * 10 + (ch - '0');
                    inNumber = true;
                } else if (ch == '-') {
                    // A minus sign anywhere before a number ends makes it negative, so "-12" and
                    // "1-2" both give -12.
                    negative = true;
                } else {
                    // Any other character, such as a space, tab or carriage return, ends the
                    // current number.
                    if (inNumber) {
                        if (count == row.length) {
                            // A row longer than the buffer doubles it: 16, 32, 64 values.
                            int[] longer = new int[count * 2];
                            System.arraycopy(row, 0, longer, 0, count);
                            row = longer;
                        }
                        row[count++] = negative ? -value : value;
                    }
                    value = 0;
                    inNumber = false;
                    negative = false;
                    // A row ends at a newline or at the end of the stream, so a last line without
                    // a newline is kept. Blank lines add no row.
                    if ((ch == '\n' || ch == -1) && count > 0) {
                        int[] values = new int[count];
                        System.arraycopy(row, 0, values, 0, count);
                        rows.addElement(values);
                        count = 0;
                    }
                }
            } while (ch != -1);
            in.close();
        } catch (IOException e) {
        }
        // After a read error the rows read so far are used; with none, the lanes are empty arrays.
        laneA = lane(rows, a);
        laneB = lane(rows, b);
        laneC = lane(rows, c);
    }

    /** Column pair lane of every row, as x,z pairs. */
    private static int[] lane(Vector rows, int lane) {
        int[] points = new int[rows.size() * 2];
        for (int i = 0; i < rows.size(); i++) {
            int[] row = (int[]) rows.elementAt(i);
            // Lane n is columns 2n and 2n + 1, so lane 2 is columns 4 and 5. Every row must have
            // that many values or this throws.
            points[i * 2] = row[lane * 2];
            points[i * 2 + 1] = row[lane * 2 + 1];
        }
        return points;
    }
}
