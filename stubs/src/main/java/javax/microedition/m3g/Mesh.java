// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * A node made of submeshes, each with its own Appearance. The stand-in keeps no vertex data.
 */
public class Mesh extends Node {

    private final Appearance[] appearances;

    /**
     * Not in JSR-184 (whose constructors take a VertexBuffer and IndexBuffers): used by this
     * stand-in's Loader to make a mesh with one submesh per given appearance.
     */
    Mesh(Appearance[] appearances) {
        this.appearances = new Appearance[appearances.length];
        System.arraycopy(appearances, 0, this.appearances, 0, appearances.length);
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public int getSubmeshCount() {
        return appearances.length;
    }
}
