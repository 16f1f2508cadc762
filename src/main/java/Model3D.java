import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * Wraps a JSR-184 Mesh (or Group of meshes) and provides convenience methods
 * for transforms, animation and rendering.
 */
public final class Model3D {

    /** Shared Transform instance reused across all Model3D instances */
    private static Transform transform = new Transform();

    /** Row-major 4x4 transform matrix, initialized to identity */
    private float[] matrix = new float[16];

    /** The M3G scene graph root for this model */
    protected Node node = null;

    /** Child nodes rendered with the parent's transform */
    protected Node[] children = null;

    /** Current animation keyframe time */
    int animTime = 0;

    /**
     * Creates a Model3D wrapping the given M3G node (Mesh or Group).
     */
    public Model3D( Node loadedNode ) {
        this.node = loadedNode;

        // initialize identity matrix
        matrix[0] = 1.0f;
        // Only the diagonal is set; all other elements stay 0 from array creation, giving an
        // identity matrix with zero translation.
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    /**
     * Creates an empty Model3D with no node and a zero-length children array.
     * @param unused placeholder parameter
     */
    public Model3D( int unused ) {
        // A zero-length array lets addChild and the render loops run without a null check; node
        // stays null here.
        this.children = new Node[0];

        // initialize identity matrix
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    /**
     * Creates a Model3D with the given children array (no root node).
     */
    public Model3D( Node[] childNodes ) {
        // initialize identity matrix
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
        // The array is kept by reference, so later changes by the caller show up in this model.
        this.children = childNodes;
    }

    /**
     * Creates a Model3D with the identity matrix and no node.
     */
    public Model3D() {
        // initialize identity matrix
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    /**
     * Renders this model's node using the current world transform matrix.
     */
    public final void render() {
        try {
            // The single static Transform is overwritten here, so render calls from different
            // models must not overlap.
            transform.set( matrix );
            // Any exception from the renderer is swallowed, so a null node or unbound target draws
            // nothing without error.
            BaseScreen.renderer.render( this.node, transform );
        } catch ( Exception e ) {
            // render failure ignored
        }
    }

    /**
     * Advances animation by the given time delta and applies keyframes to the node.
     */
    public final void animate( int deltaTime ) {
        this.animTime += deltaTime;
        // Throws if the node is null, which is the case for the int, Node[] and no-argument
        // constructors.
        this.node.animate( this.animTime );
    }

    /**
     * Applies keyframe animation at the current animTime without advancing it.
     */
    public final void animateNow() {
        this.node.animate( this.animTime );
    }

    /**
     * Advances animation time and loops it between start and end keyframes.
     */
    public final void loopTime( int start, int end ) {
        // Advances by both the frame delta and the fixed step. The loop back to start happens only
        // after animTime passes end, so a frame exactly at end still plays.
        this.animTime += BaseScreen.frameDelta + BaseScreen.currentSpeed;

        if( this.animTime > end ) {
            this.animTime = start;
        }
    }

    /**
     * Animates and renders all children with this model's transform.
     */
    public final void renderChildrenAnimated() {
        // The transform is set once before the loop; this is only valid because nothing inside the
        // loop modifies the shared Transform.
        transform.set( matrix );
        for( int i = 0; i < this.children.length; i++ ) {
            // Every child is posed at the same animTime, and animTime is not advanced here.
            this.children[i].animate( this.animTime );
            BaseScreen.renderer.render( this.children[i], transform );
        }
    }

    /**
     * Renders all children using this model's transform (without advancing animation).
     */
    public final void renderChildren() {
        transform.set( matrix );
        int childCount = this.children.length;
        for( int i = 0; i < childCount; i++ ) {
            BaseScreen.renderer.render( this.children[i], transform );
        }
    }

    /**
     * Applies a rotation (angle degrees around axis x,y,z) to this model's matrix.
     */
    public final void rotate( float angle, float x, float y, float z ) {
        // The matrix is copied into the shared Transform, rotated, then read back; all three steps
        // are needed because rotation happens on the Transform only.
        transform.set( this.matrix );
        transform.postRotate( angle, x, y, z );
        transform.get( this.matrix );
    }

    /**
     * Sets the world-space position of this model.
     */
    public final void setPosition( float x, float y, float z ) {
        // Elements 3, 7 and 11 are the translation column of the row-major matrix; rotation
        // elements are left alone.
        this.matrix[3] = x;
        this.matrix[7] = y;
        this.matrix[11] = z;
    }

    /**
     * Translates this model by the given delta in world space.
     */
    public final void translate( float dx, float dy, float dz ) {
        this.matrix[3] += dx;
        this.matrix[7] += dy;
        this.matrix[11] += dz;
    }

    /**
     * Returns the world-space X component of this model's position (translation element).
     */
    public final float getX() {
        return this.matrix[3];
    }

    /**
     * Returns the world-space Y component of this model's position.
     */
    public final float getY() {
        return this.matrix[7];
    }

    /**
     * Returns the world-space Z component of this model's position.
     */
    public final float getZ() {
        return this.matrix[11];
    }

    /**
     * Reads a single element from the model's 4x4 matrix by index (0-15).
     */
    public final float getMatrixElement( int index ) {
        // Index must be 0..15 or an ArrayIndexOutOfBoundsException is thrown.
        return this.matrix[index];
    }

    /**
     * Resets the rotation part of the matrix to identity and clears the Z translation.
     */
    public final void setIdentity() {
        // Element 15 and translations X (3) and Y (7) are left as they are; Z (11) is zeroed.
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[1] = 0.0f;
        this.matrix[2] = 0.0f;
        this.matrix[4] = 0.0f;
        this.matrix[6] = 0.0f;
        this.matrix[8] = 0.0f;
        this.matrix[9] = 0.0f;
        this.matrix[11] = 0.0f;
    }

    /**
     * Moves the model forward along its local Z axis by the given distance.
     */
    public final void moveForward( float dist ) {
        // Moves along the negative local Z axis projected onto X/Z; with identity rotation
        // (m[2]=0, m[10]=1), dist=10 lowers Z by 10 and leaves X unchanged.
        this.matrix[3] -= this.matrix[2] * dist;
        this.matrix[11] -= this.matrix[10] * dist;
    }

    /**
     * Strafes the model left along its local X axis.
     */
    public final void strafeLeft( float dist ) {
        // Uses the local X axis (m[0], m[8]); with identity rotation dist=5 lowers X by 5.
        this.matrix[3] -= this.matrix[0] * dist;
        this.matrix[11] -= this.matrix[8] * dist;
    }

    /**
     * Strafes the model right along its local X axis.
     */
    public final void strafeRight( float dist ) {
        this.matrix[3] += this.matrix[0] * dist;
        this.matrix[11] += this.matrix[8] * dist;
    }

    /**
     * Turns the model left by the given angle (degrees) around the Y axis.
     */
    public final void turnLeft( float angle ) {
        transform.set( this.matrix );
        transform.postRotate( angle, 0.0f, 1.0f, 0.0f );
        transform.get( this.matrix );
    }

    /**
     * Turns the model right by the given angle (degrees) around the Y axis.
     */
    public final void turnRight( float angle ) {
        transform.set( this.matrix );
        // Rotating about -Y by a positive angle gives the opposite turn to turnLeft.
        transform.postRotate( angle, 0.0f, -1.0f, 0.0f );
        transform.get( this.matrix );
    }

    /**
     * Enables or disables rendering of a node selected by type:
     * 0 = group child of the node, 1 = the node as a Mesh, 2 = the node,
     * 3 = entry of the children array, 4 = mesh child of the node.
     */
    public final void setChildRendering( int type, int index, boolean enabled ) {
        if( type == 0 ) {
            // Assumes the node is a Group whose child at index is also a Group; otherwise a
            // ClassCastException is thrown.
            Group g = (Group)( (Group)this.node ).getChild( index );
            g.setRenderingEnable( enabled );
        } else if( type == 1 ) {
            Mesh m = (Mesh)this.node;
            m.setRenderingEnable( enabled );
        } else if( type == 2 ) {
            // Type values outside 0..4 fall through all branches and change nothing.
            this.node.setRenderingEnable(enabled );
        } else if( type == 3 ) {
            this.children[index].setRenderingEnable(enabled );
        } else if( type == 4 ) {
            Mesh m = (Mesh)( (Group)this.node ).getChild( index );
            m.setRenderingEnable( enabled );
        }
    }

    /**
     * Appends a node to the children array.
     */
    public final void addChild( Node child ) {
        // Grows the array by one on every call, so n additions cost O(n squared) copying. Throws
        // if children is null, as after the Node constructor.
        Node[] newChildren = new Node[this.children.length + 1];
        System.arraycopy( this.children, 0, newChildren, 0, this.children.length );
        newChildren[this.children.length] = child;
        this.children = newChildren;
    }

    /**
     * Returns a child node depending on the type flag.
     * @param type 0 = entry of the children array, 1 = mesh child of the node group
     * @return the child, or null if type is unrecognized
     */
    public final Node getChild( final int idx, final int type ) {
        switch( type ) {
            case 0: {
                // A type other than 0 or 1 returns null rather than throwing.
                return this.children[idx];
            }
            case 1: {
                return (Mesh)( (Group)this.node ).getChild( idx );
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Nulls out all child references; the array keeps its length.
     */
    public final void clearChildren() {
        int childCount = this.children.length;
        for ( int i = 0; i < childCount; i++ ) {
            // Entries become null but the length stays the same; the render loops would then pass
            // null nodes to the renderer.
            this.children[i] = null;
        }
    }

    /**
     * Replaces the children array and sets the matrix diagonal to 1.
     */
    public final void setChildren( final Node[] newChildren ) {
        // Only the diagonal is reset; off-diagonal rotation and translation values from earlier
        // calls remain.
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[15] = 1.0f;
        this.children = newChildren;
    }

    /**
     * Renders the node six times at 5-unit X steps, after rotating its
     * child nodes 0 and 1 around the Y axis by opposite angles.
     *
     * @param startX X position of the first copy
     * @param forward true = X increases per copy; false = X decreases
     * @param rotAngle Y-axis rotation applied to child nodes 0 and 1
     */
    public final void renderRow( final float startX, final boolean forward, final int rotAngle ) {
        // child 0 rotated by +rotAngle, child 1 by -rotAngle
        transform.setIdentity();
        // Rotation is rebuilt from identity each call, so the angle is absolute rather than added
        // to the previous one.
        transform.postRotate( (float)rotAngle, 0.0f, 1.0f, 0.0f );
        ( (Group)this.node ).getChild( 0 ).setTransform( transform );
        ( (Group)this.node ).getChild( 0 ).setTranslation( 10.089f, 0.0f, -4.759f );

        transform.setIdentity();
        transform.postRotate( (float)(-rotAngle), 0.0f, 1.0f, 0.0f );
        ( (Group)this.node ).getChild( 1 ).setTransform( transform );
        ( (Group)this.node ).getChild( 1 ).setTranslation( 14.672f, 0.0f, -4.759f );

        // Six copies spaced 5 units apart; for example startX=0 draws at X 0,5,10,15,20,25.
        // matrix[3] is left at the last offset afterwards.
        if( forward ) {
            // positive stagger: offsets increase by 5 per step
            this.matrix[3] = startX;
            // The Transform has to be reloaded before each render, because the renderer reads its
            // value at call time.
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX + 5.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX + 10.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX + 15.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX + 20.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX + 25.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );
        } else {
            // negative stagger: offsets decrease by 5 per step
            this.matrix[3] = startX;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX - 5.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX - 10.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX - 15.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX - 20.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );

            this.matrix[3] = startX - 25.0f;
            transform.set( this.matrix );
            BaseScreen.renderer.render( this.node, transform );
        }
    }

    /**
     * Sets the X/Z position and a Y-axis rotation given by its sine and cosine.
     */
    final void setMatrixValues( float x, float z, float sin, float cos ) {
        // Writes a Y-axis rotation: m0=m10=cos, m2=sin, m8=-sin. For example sin=1, cos=0 gives a
        // quarter turn. Elements 1, 4, 6 and 9 are not touched.
        this.matrix[3] = x;
        this.matrix[11] = z;
        this.matrix[8] = -sin;
        this.matrix[2] = sin;
        this.matrix[10] = cos;
        this.matrix[0] = cos;
    }

    /**
     * Renders the node four times at the given X and Z position,
     * mirrored by flipping signs on elements 0 and 10.
     *
     * @param posX world X position
     * @param posZ world Z position
     */
    final void renderQuad( int posX, int posZ ) {
        // orientation 1: X+, Z+
        this.matrix[10] = 1.0f;
        // Negative diagonal entries mirror the mesh instead of rotating it, so the four draws give
        // reflections about X, Z and both. Element 0 and 10 keep their last values of -1
        // afterwards.
        this.matrix[0] = 1.0f;
        // The int to float conversion means positions are whole units only.
        this.matrix[3] = posX;
        this.matrix[11] = posZ;
        transform.set( this.matrix );
        BaseScreen.renderer.render( this.node, transform );

        // orientation 2: X-, Z+
        this.matrix[10] = 1.0f;
        this.matrix[0] = -1.0f;
        this.matrix[3] = posX;
        this.matrix[11] = posZ;
        transform.set( this.matrix );
        BaseScreen.renderer.render( this.node, transform );

        // orientation 3: X+, Z-
        this.matrix[0] = 1.0f;
        this.matrix[10] = -1.0f;
        this.matrix[3] = posX;
        this.matrix[11] = posZ;
        transform.set( this.matrix );
        BaseScreen.renderer.render( this.node, transform );

        // orientation 4: X-, Z-
        this.matrix[0] = -1.0f;
        this.matrix[10] = -1.0f;
        this.matrix[3] = posX;
        this.matrix[11] = posZ;
        transform.set( this.matrix );
        BaseScreen.renderer.render( this.node, transform );
    }
}
