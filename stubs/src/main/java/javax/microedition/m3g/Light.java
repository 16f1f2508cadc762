// Stand-in for JSR-184 (M3G) written for this project: it keeps the real API for the members the
// game calls and draws no 3D.
package javax.microedition.m3g;

/**
 * A light source node. The game only tests for it (instanceof) when it takes a file's nodes
 * apart, so the stand-in has no light parameters.
 */
public class Light extends Node {

    public Light() {
    }
}
