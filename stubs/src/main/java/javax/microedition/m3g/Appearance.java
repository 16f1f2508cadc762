// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * The surface attributes of a submesh: a Material and one texture per texture unit.
 */
public class Appearance extends Object3D {

    /** Texture units of this stand-in (JSR-184 guarantees at least one). */
    private static final int TEXTURE_UNITS = 2;

    private Material material;
    private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException();
        }
        textures[index] = texture;
    }
}
