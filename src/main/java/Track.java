/*
 * Drives the 3D backdrop through a phase number set from outside. loadStage builds the models and
 * camera settings for the current phase. update moves the camera each frame, either orbiting a
 * focus point by turning doorModel and reading its axis, or looking down on a track. step renders
 * the phase's models and advances their animation time. Phases 11 and 21 load the models that
 * phases 7 and 8 later place, so they must be loaded first, and reset drops models again.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;

public final class Track {

    /**
     * The shared Background; phases 3 and 8 change its colour.
     */
    private Background background = null;
    private Camera camera;
    /**
     * Jockey model used in phases 1 and 7, and loaded again by phases 1 and 11.
     */
    Model3D horseA;
    Model3D horseB;
    private Model3D trackModel;
    /**
     * Not rendered in step. Its transform serves as a pivot, and matrix elements 2 and 10 scaled
     * by camDistance give the camera's offset from the focus.
     */
    private Model3D doorModel;
    /**
     * Selects the branch taken in loadStage, update and step.
     */
    int phase;
    private final int screenWidth;
    private float focusX;
    private float focusZ;
    private Model3D setPiece;
    private Model3D horseC;
    private Model3D horseD;
    private Model3D horseE;
    /**
     * Current swing angle, compared with swingCamera's low and high limits. It moves by the same
     * amount as the door's rotation.
     */
    private float angle = 0.1F;
    private boolean reversing;
    /**
     * Sub-state for phase 8: 0 places the door, 1 swings the camera, 2 slides the door toward
     * larger x, and 3 toward smaller x.
     */
    private int subPhase = 6;
    private float camOffsetX;
    private float camHeight;
    private float camOffsetZ;
    private int camDistance;
    /**
     * Door x at which a slide in subPhase 2 or 3 stops.
     */
    private int targetX;
    public Image upStrip;
    public Image downStrip;
    public Image lockImage;
    public Image arrowsImage;
    /**
     * Direction horseA's animation runs in phase 7, used by setBounds and step.
     */
    boolean forward;
    /**
     * With endPos, the animTime window for phase 7. startPos is where playback is pulled back to,
     * and endPos is where it clamps.
     */
    private int startPos;
    private int endPos;

    public Track() {
        // BaseScreen.background, BaseScreen.camera and Config.width must already be set when
        // this runs.
        background = BaseScreen.background;
        // Width is taken once, so later size changes do not affect the strip images scaled in
        // phase 10.
        screenWidth = Config.width;
        camera = BaseScreen.camera;
        doorModel = new Model3D(AssetLoader.load("/7s_Door.m3g"));
    }

    private void loadSetPiece(int variant) {
        // Loads one part, chosen by variant, of the set model file: 0 for phase 7 and 1 for phase
        // 8.
        setPiece = new Model3D(AssetLoader.loadModelPart("/Models/7s_Set.m3g", variant));
    }

    public final void loadStage() {
        switch (phase) {
            case 0:
                return;
            case 1:
                horseA = new Model3D(AssetLoader.load("/Models/7s_Jockey.m3g"));
                horseA.setPosition(375.0F, 3.0F, 275.0F);
                // Needs horseA created just above. Stage 4 jumps it to animTime 2250 and makes
                // 3150 the end that step stops at.
                setBounds(4);
                horseA.rotate(90.0F, 0.0F, -1.0F, 0.0F);
                doorModel.setIdentity();
                doorModel.setPosition(375.0F, 0.0F, 275.0F);
                doorModel.rotate(90.0F, 0.0F, -1.0F, 0.0F);
                angle = 73.0F;
                camDistance = 20;
                camHeight = 6.0F;
                reversing = false;
                camera.setPerspective(67.0F, 0.1F, 1000.0F);
                // After identity and a 90 degree turn about -Y, the door's matrix elements 2 and
                // 10 times camDistance 20 place the camera beside the focus, 6 units up.
                camOffsetX = camDistance * doorModel.getMatrixElement(2);
                camOffsetZ = camDistance * doorModel.getMatrixElement(10);
                focusX = doorModel.getX();
                focusZ = doorModel.getZ();
                camera.setPosition(focusX + camOffsetX, doorModel.getY() + camHeight, focusZ + camOffsetZ);
                camera.setTarget(focusX, 0.0F, focusZ);
                return;
            case 2:
                horseB = new Model3D(AssetLoader.load("/Models/7s_Horse.m3g"));
                horseB.setPosition(375.0F, -2.0F, 275.0F);
                horseB.rotate(-90.0F, 0.0F, -1.0F, 0.0F);
                doorModel.setIdentity();
                doorModel.setPosition(375.0F, 0.0F, 275.0F);
                doorModel.rotate(90.0F, 0.0F, -1.0F, 0.0F);
                angle = 80.0F;
                camDistance = 20;
                camHeight = 6.0F;
                reversing = false;
                // The horse starts at 3000. step wraps it to 0 once it passes 5800.
                horseB.animTime = 3000;
                camera.setPerspective(67.0F, 0.1F, 1000.0F);
                return;
            case 3:
                background.setColor(10851960);
                trackModel = new Model3D(AssetLoader.load("/7s_Track1.m3g"));
                camera.setPerspective(80.0F, 0.1F, 3000.0F);
                // Camera sits 2000 above and 1000 behind the track's origin, looking at it. update
                // moves it each frame.
                camera.setPosition(trackModel.getX(), 2000.0F, trackModel.getZ() + 1000.0F);
                camera.setTarget(trackModel.getX(), 0.0F, trackModel.getZ());
                return;
            case 4:
                trackModel = new Model3D(AssetLoader.load("/7s_Track2.m3g"));
                camera.setPosition(trackModel.getX(), 2000.0F, trackModel.getZ() + 1000.0F);
                camera.setTarget(trackModel.getX(), 0.0F, trackModel.getZ());
                return;
            case 5:
                trackModel = new Model3D(AssetLoader.load("/7s_Track3.m3g"));
                camera.setPosition(trackModel.getX(), 2000.0F, trackModel.getZ() + 1000.0F);
                camera.setTarget(trackModel.getX(), 0.0F, trackModel.getZ());
                return;
            case 6:
                trackModel = new Model3D(AssetLoader.load("/7s_Track4.m3g"));
                camera.setPosition(trackModel.getX(), 2000.0F, trackModel.getZ() + 1000.0F);
                camera.setTarget(trackModel.getX(), 0.0F, trackModel.getZ());
                return;
            case 7:
                // Needs horseA and setPiece from phase 11 to be loaded first.
                camera.setPerspective(35.0F, 0.1F, 100.0F);
                setPiece.setPosition(0.0F, -5.0F, 0.0F);
                horseA.setPosition(0.0F, 0.0F, 0.0F);
                horseA.animTime = 1800;
                angle = 0.3F;
                forward = true;
                // forward is true here, so stage 0 gives the window 0 to 750.
                setBounds(0);
                reversing = false;
                angle = 73.0F;
                camDistance = 15;
                camHeight = 6.0F;
                doorModel.setIdentity();
                // The door has just been reset to identity, so this gives offset (0, 15) before
                // swingCamera starts rotating it.
                camOffsetX = camDistance * doorModel.getMatrixElement(2);
                camOffsetZ = camDistance * doorModel.getMatrixElement(10);
                return;
            case 8:
                // Needs the four horses and setPiece from phase 21. The horses stand in a row at x
                // -10, 10, 40 and 60, each turned 180 degrees.
                background.setColor(10851960);
                horseB.setPosition(-10.0F, 0.0F, -10.0F);
                horseC.setPosition(10.0F, 0.0F, -10.0F);
                horseD.setPosition(40.0F, 0.0F, -10.0F);
                horseE.setPosition(60.0F, 0.0F, -10.0F);
                horseB.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                horseC.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                horseD.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                horseE.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                setPiece.setPosition(0.0F, 0.0F, 0.0F);
                setPiece.rotate(90.0F, 0.0F, -1.0F, 0.0F);
                doorModel.setIdentity();
                doorModel.setPosition(-10.0F, 0.0F, 10.0F);
                angle = 43.0F;
                camDistance = 10;
                camHeight = 6.0F;
                reversing = false;
                camera.setPerspective(47.0F, 0.1F, 50.0F);
                camOffsetX = camDistance * doorModel.getMatrixElement(2);
                camOffsetZ = camDistance * doorModel.getMatrixElement(10);
                focusX = doorModel.getX();
                focusZ = doorModel.getZ();
                // The next update sees subPhase 0, moves the door to (-10, 0, -10) and starts the
                // swing.
                subPhase = 0;
                return;
            default:
                return;
            case 10:
                try {
                    // Loaded only while both strips are unset, so later calls skip loading. Each
                    // strip is scaled to the screen width and 23 pixels high, and any load error
                    // is swallowed.
                    if (upStrip == null && downStrip == null) {
                        downStrip = Config.scaleImage(Image.createImage("/Images/7s_Down_Strip.png"), screenWidth, 23);
                        upStrip = Config.scaleImage(Image.createImage("/Images/7s_Up_Strip.png"), screenWidth, 23);
                        lockImage = Image.createImage("/7s_Lock.png");
                        arrowsImage = Image.createImage("/7s_Arrows.png");
                    }
                } catch (Exception e) {
                }

                return;
            case 11:
                horseA = new Model3D(AssetLoader.load("/Models/7s_Jockey.m3g"));
                loadSetPiece(0);
                return;
            case 21:
                horseB = new Model3D(AssetLoader.load("/Models/7s_Horse.m3g"));
                horseC = new Model3D(AssetLoader.load("/Models/7s_Horse.m3g"));
                horseD = new Model3D(AssetLoader.load("/Models/7s_Horse.m3g"));
                horseE = new Model3D(AssetLoader.load("/Models/7s_Horse.m3g"));
                // Horses B to E get tint variants 4 to 7, one per horse.
                AssetLoader.tint(horseB.node, 0, 4);
                AssetLoader.tint(horseC.node, 0, 5);
                AssetLoader.tint(horseD.node, 0, 6);
                AssetLoader.tint(horseE.node, 0, 7);
                loadSetPiece(1);
        }
    }

    public final void update() {
        switch (phase) {
            case 1:
            case 7:
                // Phases 1 and 7 orbit horseA's position.
                focusX = horseA.getX();
                focusZ = horseA.getZ();
                swingCamera(60, 120, 0.005F);
                return;
            case 2:
                focusX = horseB.getX();
                focusZ = horseB.getZ();
                swingCamera(60, 120, 0.005F);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
                // Camera sits 1000 up, offset in z by phase * 6 plus 1250 times matrix element 10.
                // For phase 4 with element 10 equal to 1, that is z + 1274.
                camera.setPosition(trackModel.getX(), 1000.0F, trackModel.getZ() + phase * 6 + 1250.0F * trackModel.getMatrixElement(10));
                camera.setTarget(trackModel.getX(), 0.0F, trackModel.getZ());
                return;
            case 8:
                switch (subPhase) {
                    case 1:
                        focusX = doorModel.getX();
                        focusZ = doorModel.getZ();
                        swingCamera(30, 60, 0.001F);
                        return;
                    case 2:
                        focusX = doorModel.getX();
                        focusZ = doorModel.getZ();
                        // The door moves one unit per update, not scaled by frameDelta, until it
                        // passes targetX, then the swing resumes.
                        if (focusX > targetX) {
                            subPhase = 1;
                            return;
                        } else {
                            doorModel.translate(1.0F, 0.0F, 0.0F);
                            camOffsetX = camDistance * doorModel.getMatrixElement(2);
                            camOffsetZ = camDistance * doorModel.getMatrixElement(10);
                            camera.setPosition(focusX + camOffsetX, doorModel.getY() + camHeight, focusZ + camOffsetZ);
                            camera.setTarget(focusX, 0.0F, focusZ);
                            return;
                        }
                    case 3:
                        focusX = doorModel.getX();
                        focusZ = doorModel.getZ();
                        if (focusX < targetX) {
                            subPhase = 1;
                            return;
                        } else {
                            doorModel.translate(-1.0F, 0.0F, 0.0F);
                            camOffsetX = camDistance * doorModel.getMatrixElement(2);
                            camOffsetZ = camDistance * doorModel.getMatrixElement(10);
                            camera.setPosition(focusX + camOffsetX, doorModel.getY() + camHeight, focusZ + camOffsetZ);
                            camera.setTarget(focusX, 0.0F, focusZ);
                            return;
                        }
                    // First update after loadStage(8). It resets the door and widens camDistance
                    // from 10 to 15 for the swing.
                    case 0:
                        doorModel.setPosition(-10.0F, 0.0F, -10.0F);
                        subPhase = 1;
                        camDistance = 15;
                        break;
                    default:
                        break;
                }

                return;
            default:
        }
    }

    /**
     * Maps lanes 0 to 3 to target x -10, 9, 39 and 59, and chooses a slide direction: subPhase 2
     * moves right, 3 moves left. Lane 0 always slides left and lane 3 always right. Lanes 1 and 2
     * slide left when forward is false. Other values change nothing.
     */
    public final void setLane(int lane) {
        switch (lane) {
            case 0:
                if (forward) {
                    targetX = -10;
                    subPhase = 3;
                    return;
                }

                targetX = -10;
                subPhase = 3;
                break;
            case 1:
                if (forward) {
                    targetX = 9;
                    subPhase = 2;
                    return;
                }

                targetX = 9;
                subPhase = 3;
                break;
            case 2:
                if (forward) {
                    targetX = 39;
                    subPhase = 2;
                    return;
                }

                targetX = 39;
                subPhase = 3;
                break;
            case 3:
                targetX = 59;
                subPhase = 2;
                break;
            default:
                break;
        }

    }

    /**
     * Sets the animTime limits for a section. Forward runs use startPos < endPos. Backward runs swap
     * them, so startPos > endPos, and step clamps in the matching direction.
     */
    final void setBounds(int stage) {
        switch (stage) {
            case 0:
                if (forward) {
                    startPos = 0;
                    endPos = 750;
                    return;
                }

                // Backward stage 0: playback runs from 1200 down to 750, the reverse of stage 1's
                // forward window.
                startPos = 1200;
                endPos = 750;
                return;
            case 1:
                if (forward) {
                    startPos = 750;
                    endPos = 1200;
                    return;
                }

                startPos = 1800;
                endPos = 1200;
                return;
            case 2:
                if (forward) {
                    startPos = 1200;
                    endPos = 1800;
                    return;
                }

                startPos = 2150;
                endPos = 1800;
                return;
            case 3:
                if (forward) {
                    startPos = 1800;
                    endPos = 2150;
                    return;
                }

                startPos = 2250;
                endPos = 2150;
                return;
            // Stage 4 also forces forward, jumps horseA to 2250 and applies that pose at once, so
            // phase 1 plays from 2250 up to 3150.
            case 4:
                forward = true;
                horseA.animTime = 2250;
                startPos = 2250;
                endPos = 3150;
                horseA.animateNow();
            default:
        }
    }

    /**
     * Any exception, such as a model not yet loaded, ends drawing for this call only.
     */
    public final void step() {
        try {

            switch (phase) {
                case 0:
                default:
                    break;
                case 1:
                    if (horseA.animTime < endPos) {
                        // Animation advances until it reaches endPos (3150 after stage 4), then
                        // holds while rendering continues.
                        horseA.animate(BaseScreen.frameDelta);
                    }

                    horseA.render();
                    break;
                case 2:
                    horseB.render();
                    horseB.animate(BaseScreen.frameDelta);
                    if (horseB.animTime > 5800) {
                        horseB.animTime = 0;
                    }
                    break;
                case 3:
                    // Phases 3 to 5 use renderQuad with their own argument pairs, while phase 6
                    // renders the whole model.
                    trackModel.renderQuad(150, 150);
                    break;
                case 4:
                    trackModel.renderQuad(150, 0);
                    break;
                case 5:
                    trackModel.renderQuad(225, 0);
                    break;
                case 6:
                    trackModel.render();
                    break;
                case 7:
                    if (forward) {
                        // animTime is pulled into the [startPos, endPos] window, then advanced by
                        // the frame delta and clamped at the far end. Backward runs do the same
                        // with the order reversed.
                        if (startPos > horseA.animTime) {
                            horseA.animTime = startPos;
                        }

                        // For example, window 0 to 750, animTime 740 and frameDelta 30 gives 770,
                        // which is clamped to 750.
                        horseA.animTime += BaseScreen.frameDelta;
                        if (horseA.animTime > endPos) {
                            horseA.animTime = endPos;
                        }

                        horseA.animateNow();
                    } else {
                        // For example, in the window 1200 down to 750, an animTime above 1200 is
                        // first pulled down to 1200, then decreased.
                        if (startPos < horseA.animTime) {
                            horseA.animTime = startPos;
                        }

                        horseA.animTime -= BaseScreen.frameDelta;
                        if (horseA.animTime < endPos) {
                            horseA.animTime = endPos;
                        }

                        horseA.animateNow();
                    }

                    horseA.render();
                    setPiece.render();
                    break;
                case 8:
                    horseB.render();
                    horseC.render();
                    horseD.render();
                    horseE.render();
                    // All four horses run on horseB's clock. Once it reaches 4500, all four reset
                    // to 0 together.
                    if (horseB.animTime < 4500) {
                        horseB.animate(BaseScreen.frameDelta);
                        horseC.animate(BaseScreen.frameDelta);
                        horseD.animate(BaseScreen.frameDelta);
                        horseE.animate(BaseScreen.frameDelta);
                    } else {
                        horseB.animTime = 0;
                        horseC.animTime = 0;
                        horseD.animTime = 0;
                        horseE.animTime = 0;
                    }

                    // One set model is drawn twice, at x 0 and at x 50, by moving it between
                    // renders.
                    setPiece.setPosition(0.0F, 0.0F, 0.0F);
                    setPiece.render();
                    setPiece.setPosition(50.0F, 0.0F, 0.0F);
                    setPiece.render();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Stages 0 and 3 drop the track, jockey and set piece and zero the phase; stage 0 then falls
     * through to the break. Stage 4 drops horseB and the set piece, but horses C to E stay loaded.
     * Other stages do nothing.
     */
    public final void reset(int stage) {
        switch (stage) {
            case 0:

                trackModel = null;
                horseA = null;
                setPiece = null;

                phase = 0;
            case 1:
            case 2:
            default:
                break;
            case 3:
                trackModel = null;
                horseA = null;
                setPiece = null;

                phase = 0;
                break;
            case 4:
                horseB = null;
                setPiece = null;
                phase = 0;
        }

    }

    // Swings the camera back and forth around the door model between the two angle limits.
    private void swingCamera(int low, int high, float speed) {
        // Each call moves angle and the door's rotation by frameDelta * speed, so frameDelta 40 at
        // speed 0.005 gives 0.2 per call. Direction flips only after a limit is crossed, so the
        // angle can overshoot by one step.
        if (!reversing) {
            angle += BaseScreen.frameDelta * speed;
            if (angle >= high) {
                reversing = true;
            }

            doorModel.rotate(BaseScreen.frameDelta * speed, 0.0F, 1.0F, 0.0F);
        } else {
            angle -= BaseScreen.frameDelta * speed;
            if (angle < low) {
                reversing = false;
            }

            doorModel.rotate(-BaseScreen.frameDelta * speed, 0.0F, 1.0F, 0.0F);
        }

        // The camera offset is read from the door after its rotation, so the camera follows the
        // swing around the focus point.
        camOffsetX = camDistance * doorModel.getMatrixElement(2);
        camOffsetZ = camDistance * doorModel.getMatrixElement(10);
        camera.setPosition(focusX + camOffsetX, doorModel.getY() + camHeight, focusZ + camOffsetZ);
        camera.setTarget(focusX, 0.0F, focusZ);
    }
}
