// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * A node holding an ordered list of child nodes.
 */
public class Group extends Node {

    private Node[] children = new Node[0];

    public Group() {
    }

    /** Adds a child. As in JSR-184, a node may have one parent only. */
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        // This stub catches only the group itself; JSR-184 also rejects an ancestor of this group.
        if (child == this || (child.parent != null && child.parent != this)) {
            throw new IllegalArgumentException();
        }
        if (child.parent == this) {
            return;
        }
        child.parent = this;
        Node[] grown = new Node[children.length + 1];
        System.arraycopy(children, 0, grown, 0, children.length);
        grown[children.length] = child;
        children = grown;
    }

    /** Removes a child; a node that is not a child of this group is ignored. */
    public void removeChild(Node child) {
        for (int i = 0; i < children.length; i++) {
            if (children[i] == child) {
                Node[] shrunk = new Node[children.length - 1];
                System.arraycopy(children, 0, shrunk, 0, i);
                System.arraycopy(children, i + 1, shrunk, i, children.length - i - 1);
                children = shrunk;
                child.parent = null;
                return;
            }
        }
    }

    public Node getChild(int index) {
        return children[index];
    }

    public int getChildCount() {
        return children.length;
    }
}
