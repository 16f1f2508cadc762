// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an .m3g resource. The stand-in reads the file but does not parse it: every load returns
 * the same shape of fresh objects.
 */
public class Loader {

    private Loader() {
    }

    /**
     * Opens name with getResourceAsStream (a leading "/" is the jar root) and reads it fully.
     *
     * @return two root objects; each is a Group of two Meshes, and each Mesh has four submeshes,
     *         each with its own Appearance holding a Material
     * @throws IOException if the resource is missing or cannot be read
     */
    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
            }
        } finally {
            in.close();
        }
        Object3D[] roots = new Object3D[2];
        for (int r = 0; r < roots.length; r++) {
            Group group = new Group();
            for (int c = 0; c < 2; c++) {
                Appearance[] appearances = new Appearance[4];
                for (int s = 0; s < appearances.length; s++) {
                    appearances[s] = new Appearance();
                    appearances[s].setMaterial(new Material());
                }
                group.addChild(new Mesh(appearances));
            }
            roots[r] = group;
        }
        return roots;
    }
}
