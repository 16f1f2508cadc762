/*
 * Runs a two-kart race scene that is played over a link between a hosting device and a client. The
 * constructor loads the stage meshes, HUD images, waypoint pairs, checkpoint legs and physics.
 * update then steps a gameState machine through the camera pan, the countdown sync and the gate
 * opening, and after that through the race. During the race the host applies both players' key
 * bits, moves and scores both karts, detects finish crossings and sends a 63-byte snapshot. The
 * client sends its keys and progress, then copies each snapshot it receives.
 * carStates[playerIndex] picks the phase, renderMode picks what drawFrame renders, paint draws the
 * HUD and menus, and paint's exit state 16 calls release.
 */
import javax.microedition.lcdui.Image;

public final class RaceScene2 extends BaseScreen {

    /**
     * Built from both kart models and the local camera anchor. It supplies the turn divisors used
     * by applyInput and the wall, barrier and kart-to-kart checks used by resolveCollisions.
     */
    private KartPhysics collider;
    private Model3D trackMesh;
    private TrackLoader sceneLoader;
    /**
     * Slot 0 is the host's kart and slot 1 the client's kart, filled from sceneLoader.kartA and
     * kartB. Every per-kart array in this class (throttles, carStates, cameraAnchors,
     * cameraDistances, cameraHeights) is indexed the same way.
     */
    private Model3D[] carModels = new Model3D[2];

    private Image timeImage;
    private Image racingDownImage;
    private Image energyDistanceImage;
    private Image speedImage;
    private Image speedFillImage;
    private Image whipImage;
    private Image whipFillImage;
    private Image energyFillImage;
    private Image backStripImage;
    private Image emptyRectImage;
    private Image mapImage;
    private Image posImage1;
    private Image posImage2;
    private Image posStripImage;
    private Image countdownImage;

    private int screenHeight;
    private int screenWidth;

    /**
     * Straight-line distance from playerX/playerZ to the waypoint pair at waypointIndex, measured
     * again on each updateWaypoint call.
     */
    private float waypointDistance;
    /**
     * Sum of the checkpointTable legs already passed; updateWaypoint adds waypointDistance to it
     * to get travelledDistance.
     */
    private float completedDistance       = 0.0f;
    private float travelledDistance       = 0.0f;
    /**
     * Index of an x value in trackWaypoints. It steps by 2 because the array holds x,z pairs.
     */
    private int   waypointIndex           = 0;
    private int[] trackWaypoints;
    private int[] checkpointTable;
    /**
     * Starts at 1 because checkpointTable[0] is 0 for every stage, so the first real leg length is
     * entry 1.
     */
    private int   checkpointIndex         = 1;

    /**
     * Focus point for the camera: the pre-race pan orbits it, the race camera targets it, and
     * updateWaypoint measures progress from it.
     */
    private float   playerX;
    private float   playerZ;

    /**
     * These two have a double role. On pause page 0 they are the first and one-past-last font
     * string ids of the rows (136 to 138 gives two rows). On page 1 they are the music and
     * vibration toggles, where 0 means on and 1 means off.
     */
    private int menuStart               = 147;
    private int menuEnd                 = 147;
    private int menuSelected;
    private boolean pauseMenuOpen;
    /**
     * Added to in paint only while racing or finished, so the clock advances once per painted
     * frame.
     */
    private int elapsedMillis;

    private Model3D[] cameraAnchors;
    private Animator cameraRig;
    private Model3D cameraTarget;

    /** Speeds of both karts. */
    private float[] throttles;
    /**
     * Set to 8 by each boost and run down by frameDelta * 0.001 during the race. A new boost is
     * accepted only once it is back at or below zero.
     */
    private float boostTimer;
    /**
     * Boosts are accepted while this is at most 5. Starting at 1, that allows five boosts, and
     * each one widens nitroBarWidth by 6, from 12 up to 42 pixels.
     */
    private byte  boostCount            = 1;
    private int nitroBarWidth             = 12;
    private float frameDistance;
    /**
     * Whole points earned from sampled speed; each pointsPerEnergy points spent here costs one
     * unit of energy.
     */
    private int   points;
    /**
     * Milliseconds accumulated since the last speed sample, reset whenever a sample of at least 5
     * units closes.
     */
    private double elapsedTime;
    private float totalDistance;
    private float lastSampleX;
    private float lastSampleZ;
    /**
     * travelledDistance / waypointRange, which works out as roughly a 0 to 100 figure for the lap.
     * It is also the width of the progress bar, and the client sends it to the host, which decodes
     * it as opponentProgress.
     */
    private int   raceProgress            = 0;
    /**
     * Ranges from 100 down to 0 and is drawn as the width in pixels of the energy fill region.
     */
    private int   energy                  = 100;
    private float sampleDistance;
    /**
     * Divisor from track distance to raceProgress. For stage 0 the legs sum to
     * 110+235+235+450+235+235+350 = 1850, and 1850 / 19 is about 97, which is past the 94 that
     * checkCheckpoint waits for.
     */
    private float waypointRange;
    /**
     * Points that cost one unit of energy. Longer stages use higher values (100, 130, 150, 200),
     * so energy drains more slowly per sample there.
     */
    private float pointsPerEnergy;
    /** Average kart speed (0-30) used for point calculations. */
    private float averageSpeed;
    /**
     * Set to 1 when the host's player kart is nearer cameraTarget and to 2 otherwise. It is sent
     * as snapshot byte 62 so the client can show the matching position image.
     */
    private byte  sideFlag;

    private Model3D startLineModel;
    private Model3D finishLineModel;

    /**
     * Per-kart phase: 0 for scripted, menu and results states driven by gameState, 1 for racing, 2
     * for finished and slowing down, 3 to set up the results. handleKey also reacts to 7.
     */
    private byte[] carStates;
    /**
     * Only read while carStates[playerIndex] is 0. Its values run 4 (setup), 5 (pull-back), 6
     * (orbit), 11 (sync), 8 (countdown), 9 (move in), 10 (gate), then 7 and 15 for results, 16 for
     * exit, 17 after exit and 20 while paused. States 12, 17 and 20 have no case in update.
     */
    private int gameState = 1;
    /** Camera distances per kart. */
    private float[] cameraDistances;
    /**
     * Camera offset from the focus point, equal to a camera distance times the anchor's matrix
     * elements 2 and 10, so the offset swings as the anchor turns.
     */
    private float   playerOffsetX;
    /** Camera heights per kart. */
    private float[] cameraHeights;
    private float   playerOffsetZ;
    /**
     * Reused by several states: it counts up from 50 as an angle in radians while orbiting in
     * state 6, and it counts milliseconds from 0 during the countdown in state 8.
     */
    private float   phaseTimer;

    /** Finish-line Z position shared by both cars. */
    private float   finishZ;

    /**
     * True from a boost until the player's kart animation time passes 4500, at which point the
     * race update clears it.
     */
    private boolean boostActive;
    private Model3D pointerModel;
    /**
     * Static X of the start grid, written by loadWaypoints and read when state 4 places both
     * karts.
     */
    private static float startX;

    private Image countdown3Image;
    private Image countdown2Image;
    private Image countdown1Image;

    private Model3D backdrop;

    /**
     * Local kart slot: 0 on the host and 1 on the client. opponentIndex is always the other slot.
     */
    private int playerIndex;
    private int opponentIndex;
    /**
     * 0=scene with start gate, 1=race, 2=results.
     */
    private byte    renderMode;
    /**
     * Amount the start gate is open, from 0 up to about 45, passed to startLineModel.renderRow
     * while renderMode is 0.
     */
    private int gateOpening;
    /**
     * 0 shows the two pause rows; 1 shows the music and vibration settings.
     */
    private int pauseMenuPage;

    /**
     * Set when slot 0 or slot 1 is the first to cross the finish. From then on the host stops
     * applying that kart's input and lets its throttle decay.
     */
    private boolean completedP1;
    private boolean completedP2;
    /**
     * The client's raceProgress as decoded by the host from bytes 5 to 8 of each client message.
     * It lets checkCheckpoint run once either kart is near the end.
     */
    private int   opponentProgress;

    public RaceScene2() {
        // The host always drives slot 0 and the client slot 1, so both devices agree on which
        // model belongs to which player.
        if (hosting) {
            playerIndex = 0;
            opponentIndex  = 1;
        } else {
            playerIndex = 1;
            opponentIndex  = 0;
        }

        // A placement of 0 means the slot is still free; checkCheckpoint fills it with a nonzero
        // score when a kart crosses.
        placements             = new int[2];
        placements[0]          = 0;
        placements[1]          = 0;
        completedDistance     = 0.0f;
        checkpointIndex       = 1;
        waypointDistance      = 0.0f;
        waypointIndex         = 0;
        screenHeight          = Config.height;
        screenWidth           = Config.width;

        playerOffsetX         = 1.0f;
        playerOffsetZ         = 1.0f;

        cameraDistances = new float[2];
        cameraAnchors = new Model3D[2];
        throttles = new float[]{15.0f, 15.0f};
        cameraHeights = new float[]{7.0f, 7.0f};
        carStates = new byte[2];

        // The chained assignment also sets the level field, which every other method switches on.
        // For example, sharedBytes[2] = 2 loads the ground file numbered 3.
        int stage = level = sharedBytes[2];

        // Load ground mesh for this stage
        String groundFile = "/7s_Track" + (stage + 1) + ".m3g";
        backdrop = new Model3D(AssetLoader.load(groundFile));
        
        // TrackLoader.begin, load and end must run in this order. Afterwards the static road,
        // scenery, startGate and gatePointer models read below are available.
        sceneLoader = new TrackLoader();
        TrackLoader.begin();
        sceneLoader.load(0, 0);
        TrackLoader.end();
        
        // Initial camera distance for both karts
        cameraDistances[0] = 10;
        cameraDistances[1] = 10;

        // --- Phase 2: load UI images ---
        loadStep = 10;

        // An exception anywhere in this block skips the rest of it and is swallowed, so any field
        // set after the failing call stays null.
        try {
            // Default clear colour, kept for stages outside 0 to 3 and replaced per stage below.
            background.setColor(2050947);
            // Both strips are scaled to the full screen width, at 10 and 30 pixels high.
            racingDownImage = Config.scaleImage(Image.createImage("/Images/7s_Racing_Down.png"), screenWidth, 10);
            backStripImage  = Config.scaleImage(Image.createImage("/Images/7s_backStrip.png"), screenWidth, 30);

            timeImage            = Image.createImage("/Images/7s_Time.png");
            energyDistanceImage  = Image.createImage("/Images/7s_Energy_Distance.png");
            speedImage           = Image.createImage("/Images/7s_Speed.png");
            speedFillImage       = Image.createImage("/Images/7s_Speedfill.png");
            whipImage            = Image.createImage("/Images/7s_whip.png");
            whipFillImage        = Image.createImage("/Images/7s_whipfill.png");
            energyFillImage      = Image.createImage("/Images/7s_energyFill.png");
            Image.createImage("/Images/7s_distanceFill.png");
            emptyRectImage       = Image.createImage("/Images/7s_emptyRect.png");
            posImage1            = Image.createImage("/Images/7s_posImg1.png");
            posImage2            = Image.createImage("/Images/7s_posImg2.png");
            posStripImage        = Image.createImage("/Images/7s_posStrip.png");
            countdown3Image      = Image.createImage("/7s_3.png");
            countdown2Image      = Image.createImage("/7s_2.png");
            countdown1Image      = Image.createImage("/7s_1.png");

            // Holds the "3" image until the countdown starts; once the race starts the same field
            // holds the position image drawn in the HUD.
            countdownImage = countdown3Image;

            trackMesh = TrackLoader.road;
            loadStep = 20;

            // Tint ground mesh per stage
            AssetLoader.tint(trackMesh.getChild(trackMesh.children.length - 1, 0), 0, stage + 8);

            switch (stage) {
            case 0: background.setColor(1787775); break;
            case 1: background.setColor(3239907); break;
            case 2: background.setColor(682679); break;
            case 3: background.setColor(2170394); break;
            default: break;
            }

            // --- Phase 3: load per-stage waypoints and game map ---
            loadStep = 30;
            String mapPath = null;

            // Each stage sets the far clip distance, loads waypoints (which also fixes startX),
            // the progress divisor, the points per energy, the minimap, the waypoint x,z pairs and
            // the checkpoint leg lengths.
            switch (level) {
            case 0:
                camera.setPerspective(60.0f, 0.1f, 1000.0f);
                loadWaypoints("/Data_Music/Gen_WayPoint1.txt");
                waypointRange        = 19.0f;
                pointsPerEnergy      = 100.0f;
                mapPath              = "/Images/7s_GameMap1.png";
                // Eight x,z pairs that start and end at (325, 275), the same spot where state 4
                // places the start gate for stage 0. The table has eight entries, so seven legs
                // are counted after entry 0.
                trackWaypoints       = new int[] { 325, 275, 326, 375, 150, 550, -25, 375, -25, -75, 150, -250, 326, -75, 325, 275 };
                checkpointTable      = new int[] { 0, 110, 235, 235, 450, 235, 235, 350 };
                break;

            case 1:
                camera.setPerspective(60.0f, 0.1f, 1300.0f);
                loadWaypoints("Data_Music/Gen_WayPoint2.txt");
                waypointRange        = 26.0f;
                pointsPerEnergy      = 130.0f;
                mapPath              = "/Images/7s_GameMap2.png";
                waypointIndex        = 0;
                checkpointIndex      = 1;
                waypointIndex        = 0;
                checkpointIndex      = 1;
                trackWaypoints       = new int[] { -27, 175, -25, -375, 150, -550, 325, -375, 325, 375, 150, 550, -25, 375, -27, 175 };
                checkpointTable      = new int[] { 0, 550, 247, 247, 750, 247, 247, 200 };
                break;

            case 2:
                camera.setPerspective(60.0f, 0.1f, 1550.0f);
                loadWaypoints("/Data_Music/Gen_WayPoint3.txt");
                waypointRange        = 33.0f;
                pointsPerEnergy      = 150.0f;
                mapPath              = "/Images/7s_GameMap3.png";
                checkpointIndex      = 1;
                waypointIndex        = 0;
                trackWaypoints       = new int[] { 367, -450, 375, 550, 225, 700, 75, 550, 75, -550, 225, -700, 375, -550, 367, -450 };
                checkpointTable      = new int[] { 0, 1000, 393, 393, 1100, 393, 393, 100 };
                break;

            case 3:
                camera.setPerspective(60.0f, 0.1f, 1950.0f);
                loadWaypoints("/Data_Music/Gen_WayPoint4.txt");
                mapPath              = "/Images/7s_GameMap4.png";
                waypointRange        = 40.0f;
                pointsPerEnergy      = 200.0f;
                checkpointIndex      = 1;
                waypointIndex        = 0;
                // The last stage has eleven pairs and eleven table entries; it ends at (372, 450),
                // the same point as its first pair.
                trackWaypoints       = new int[] { 372, 450, 375, 550, 263, 694, 95, 624, -454, -327, -462, -459, -364, -547, 186, -694, 315, -668, 375, -550, 372, 450 };
                checkpointTable      = new int[] { 0, 100, 196, 196, 1100, 196, 196, 570, 196, 196, 1000 };
                break;

            default:
                break;
            }

            // If the level matched no case, mapPath is still null and createImage throws; the
            // catch leaves mapImage null.
            try {
                mapImage = Image.createImage(mapPath);
            } catch (Exception imgEx) {
                // Missing map image is non-fatal
            }

            carModels[0] = sceneLoader.kartA;
            carModels[1] = sceneLoader.kartB;

            // Both anchors are built from the node of one loaded model. The opponent's anchor
            // follows the opponent's kart from the moment the race starts.
            cameraAnchors[playerIndex] = new Model3D(AssetLoader.load("/7s_Door.m3g"));
            cameraAnchors[opponentIndex] = new Model3D(cameraAnchors[playerIndex].node);

            finishLineModel = new Model3D(AssetLoader.load("/Models/7s_FinishLine.m3g"));

            // The pointer is attached to the local player's kart: slot 0 on the host and slot 1 on
            // the client.
            if (hosting) {
                carModels[0].addChild(AssetLoader.load("/Models/7s_Pointer.m3g"));
            } else {
                carModels[1].addChild(AssetLoader.load("/Models/7s_Pointer.m3g"));
            }

            // The physics object gets the local anchor, and reset(level) must run after the karts
            // and anchors exist.
            collider = new KartPhysics(carModels, cameraAnchors[playerIndex]);
            collider.reset(level);

            // --- Phase 4: camera rig ---
            loadStep = 40;
            // cameraTarget is driven by cameraRig along AssetLoader.laneA. updateProgress measures
            // both karts' distance from it to decide which one leads.
            cameraTarget = new Model3D(cameraAnchors[playerIndex].node);
            cameraRig = new Animator(cameraTarget, AssetLoader.laneA, 10);

            loadStep = 50;
        } catch (Exception mainEx) {
            // Individual asset load failures are non-fatal
        }

        startLineModel = TrackLoader.startGate;
        pointerModel   = TrackLoader.gatePointer;

        // --- Phase 5: start pre-race camera pan ---
        loadStep = 60;
        // State 4 makes the first update call place the karts, the gate and the camera.
        gameState = 4;
        // Uses cameraDistances[playerIndex], which is 10 at this point. State 4 recomputes it once
        // the anchor is positioned.
        playerOffsetX = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(2);
        playerOffsetZ = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(10);

        // Record spawn Z for the finish-line comparison
        loadStep = 65;
        // Both karts start at laneA[1] on Z, so a kart finishes when it passes this same Z again,
        // one unit further on.
        finishZ = AssetLoader.laneA[1];

        loadStep = 73;
        startMillis = System.currentTimeMillis();
    }

    /**
     * Reads the waypoint file using a randomly chosen column layout
     * and sets the X position of the start grid.
     */
    private void loadWaypoints(String filePath) {
        int layout = Config.sharedRandom.nextInt(5);

        switch (layout) {
        case 0:
            AssetLoader.readWaypoints(getClass().getResourceAsStream(filePath), 0, 1, 2, 0);
            if (level == 1) {
                startX = AssetLoader.laneC[0] - 5;
            } else {
                startX = AssetLoader.laneC[0] + 5;
            }
            return;

        case 1:
            AssetLoader.readWaypoints(getClass().getResourceAsStream(filePath), 1, 2, 3, 0);
            if (level == 1) {
                startX = AssetLoader.laneA[0] + 5;
            } else {
                startX = AssetLoader.laneA[0] - 5;
            }
            return;

        case 2:
            AssetLoader.readWaypoints(getClass().getResourceAsStream(filePath), 0, 1, 3, 0);
            if (level == 1) {
                startX = AssetLoader.laneB[0] - 5;
            } else {
                startX = AssetLoader.laneB[0] + 5;
            }
            return;

        case 3:
            AssetLoader.readWaypoints(getClass().getResourceAsStream(filePath), 0, 2, 3, 0);
            if (level == 1) {
                startX = AssetLoader.laneA[0] - 5;
            } else {
                startX = AssetLoader.laneA[0] + 5;
            }
            return;

        case 4:
            AssetLoader.readWaypoints(getClass().getResourceAsStream(filePath), 2, 3, 1, 0);
            if (level == 1) {
                startX = AssetLoader.laneC[0] + 5;
            } else {
                startX = AssetLoader.laneC[0] - 5;
            }
            return;

        default:
            return;
        }
    }

    /**
     * Handles a key press: result screens, the pause menu with its
     * sound and vibration settings, and the boost during the race.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {

        // --- -7: confirm / open the pause menu ---
        case -7:
            // State 7 goes straight to the results setup, which update runs when it sees state 3.
            if (carStates[playerIndex] == 7) {
                renderMode = 2;
                carStates[playerIndex] = 3;
            } else if (carStates[playerIndex] == 0 && gameState == 7) {
                gameState = 15;
                renderMode = 2;
            } else if (carStates[playerIndex] == 0 && gameState < 5) {
                gameState = 4;
            } else if (gameState == 15) {
                gameState = 16;
            } else if (carStates[playerIndex] == 1 && !pauseMenuOpen) {
                menuSelected = 0;
                menuStart = 136;
                menuEnd = 138;
                pauseMenuOpen = true;
                carStates[playerIndex] = 0;
                gameState = 20;

                // hosting is already false inside this block, so only the client branch can run.
                if (!hosting) {
                    byte[] msg = new byte[1];
                    msg[0] = 16;
                    if (hosting) {
                        BluetoothServer.lastSession.send(msg);
                        hostPhase = 17;
                    } else {
                        Link.output.enqueue(msg);
                        clientPhase = 17;
                    }
                }

            } else if (pauseMenuOpen && pauseMenuPage == 0) {
                // On page 0, row 0 opens the settings page with the toggles loaded from the
                // current flags (0 for on), and row 1 quits through gameState 16, which paint
                // tears down.
                switch (menuSelected) {
                case 0:
                    menuSelected = 0;

                    if (Derby.musicOn) {
                        menuStart = 0;
                    } else {
                        menuStart = 1;
                    }
                    if (Derby.vibrationOn) {
                        menuEnd = 0;
                    } else {
                        menuEnd = 1;
                    }
                    pauseMenuPage = 1;
                    break;

                case 1:
                    carStates[playerIndex] = 0;
                    gameState = 16;
                    pauseMenuOpen = false;
                    break;

                default:
                    break;
                }
            }
            break;

        // --- -6: back ---
        case -6:
            // Back from page 0 resumes the race by setting carStates to 1. Back from the settings
            // page returns to page 0 with the ids 136 to 138 restored and row 1 selected.
            if (pauseMenuOpen && (pauseMenuPage == 0 || pauseMenuPage == 2)) {
                pauseMenuOpen = false;
                carStates[playerIndex] = 1;
                pauseMenuPage = 0;
            } else if (pauseMenuOpen && pauseMenuPage == 1) {
                carStates[playerIndex] = 0;
                pauseMenuPage = 0;
                menuSelected = 1;
                menuStart = 136;
                menuEnd = 138;
            }
            break;

        // --- Use Item / Whip ---
        case 53:
        case -5:
            // A boost adds 8 to the speed but clamps it at 30: for example, 25 + 8 becomes 30, so
            // a boost at high speed gives only part of its gain. The race update later takes 8 off
            // over the 8 seconds of boostTimer.
            if (boostCount <= 5 && !boostActive
                    && carStates[playerIndex] == 1
                    && boostTimer <= 0.0f) {
                boostCount++;
                nitroBarWidth += 6;
                boostTimer = 8.0f;
                throttles[playerIndex] += 8.0f;

                if (throttles[playerIndex] >= 30.0f) {
                    throttles[playerIndex] = 30.0f;
                }
                boostActive = true;
            }
            break;

        // --- -3: toggle the selected setting ---
        case -3:
            // The settings have two values each, so decrementing with wrap-around (from 0 to -1 to
            // 1) just flips them. A value of 0 turns the setting on, and then starts the music or
            // gives a short vibration as feedback.
            if (pauseMenuOpen && pauseMenuPage == 1) {
                if (menuSelected == 0) {
                    menuStart--;
                    if (menuStart < 0) {
                        menuStart = 1;
                    }
                    if (menuStart == 0) {
                        Derby.musicOn = true;
                        Config.audio.play(2, -1);
                    } else {
                        Derby.musicOn = false;
                        AudioPlayer.stop();
                    }
                } else {
                    menuEnd--;
                    if (menuEnd < 0) {
                        menuEnd = 1;
                    }
                    if (menuEnd == 0) {
                        Derby.vibrationOn = true;
                        Derby.vibrate();
                    } else {
                        Derby.vibrationOn = false;
                    }
                }
            }
            break;

        // --- -2: next menu row ---
        case -2:
            // On page 0 the selection cycles through rows 0 and 1; on page 1 the two setting rows
            // are simply swapped.
            if (pauseMenuOpen && pauseMenuPage == 0) {
                menuSelected++;
                if (menuSelected > 1) {
                    menuSelected = 0;
                }
            } else if (pauseMenuOpen && pauseMenuPage == 1) {
                menuSelected = (menuSelected == 0) ? 1 : 0;
            }
            break;

        // --- -1: previous menu row ---
        case -1:
            if (pauseMenuOpen && pauseMenuPage == 0) {
                menuSelected--;
                if (menuSelected < 0) {
                    menuSelected = 1;
                }
            } else if (pauseMenuOpen && pauseMenuPage == 1) {
                menuSelected = (menuSelected == 0) ? 1 : 0;
            }
            break;

        // --- -4: toggle the selected setting ---
        case -4:
            // This is the increment version of the -3 key: 1 wraps to 0, and with only two values
            // the result is the same flip.
            if (pauseMenuOpen && pauseMenuPage == 1) {
                if (menuSelected == 0) {
                    menuStart++;
                    if (menuStart > 1) {
                        menuStart = 0;
                    }
                    if (menuStart == 0) {
                        Derby.musicOn = true;
                        Config.audio.play(2, -1);
                    } else {
                        Derby.musicOn = false;
                        AudioPlayer.stop();
                    }
                } else {
                    menuEnd++;
                    if (menuEnd > 1) {
                        menuEnd = 0;
                    }
                    if (menuEnd == 0) {
                        Derby.vibrationOn = true;
                        Derby.vibrate();
                    } else {
                        Derby.vibrationOn = false;
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Per-frame game logic update.
     * In the gameState-based states, drives countdown and camera pans;
     * during gameplay handles race progress, collision and checkpoint
     * detection, and multiplayer sync.
     */
    public final void update(int keyState) {

        if (carStates[playerIndex] == 0) {
            switch (gameState) {

            /* ---- 4: Pre-race — position cars at spawn and set up field ---- */
            case 4:
                // renderMode 0 makes drawFrame include the start gate and pointer.
                renderMode = 0;
                finishCount       = 0;
                cameraRig.setRange(0, 0);

                // ---- Place player kart at start ----
                carModels[playerIndex].setIdentity();
                // The player's kart goes to startX, and the opponent goes 5 units further along X
                // on the same Z line, which is also finishZ.
                carModels[playerIndex].setPosition(startX, 0.0f, AssetLoader.laneA[1]);

                // ---- Place the player's camera anchor at the kart ----
                cameraAnchors[playerIndex].setIdentity();
                cameraAnchors[playerIndex].setPosition(carModels[playerIndex].getX(), 0.0f, carModels[playerIndex].getZ());

                playerOffsetX = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(2);
                playerOffsetZ = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(10);
                // Seeding the last sample with the spawn point keeps the first updateProgress call
                // from counting the jump from wherever the kart was before.
                lastSampleX   = carModels[playerIndex].getX();
                lastSampleZ   = carModels[playerIndex].getZ();

                cameraDistances[playerIndex] = 11;
                // Every stage but level 1 turns the karts 180 degrees about Y. drawFrame's flip
                // flag, the anchor turn in state 8 and the finish test in checkCheckpoint all
                // follow the same split.
                if (level != 1) {
                    carModels[playerIndex].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                }

                // ---- Place opponent kart beside the player ----
                carModels[opponentIndex].setIdentity();
                carModels[opponentIndex].setPosition(startX + 5.0f, 0.0f, AssetLoader.laneA[1]);

                if (level != 1) {
                    carModels[opponentIndex].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                }

                // ---- Move start line into grid position ----
                startLineModel.setPosition(325.0f, 0.0f, AssetLoader.laneA[1]);
                gateOpening = 0;
                gameState = 4;
                startLineModel.setIdentity();
                pointerModel.setIdentity();
                finishLineModel.setIdentity();

                // The gate and pointer are set close to each stage's first waypoint pair. For
                // example, stage 2 puts them at (375, -450), next to the waypoint (367, -450).
                switch (level) {
                case 0:
                    startLineModel.setPosition(325.0f, 5.0f, 275.0f);
                    startLineModel.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                    pointerModel.setPosition(325.0f, 5.0f, 275.0f);
                    pointerModel.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                    break;

                case 1:
                    startLineModel.setPosition(-25.0f, 5.0f, 175.0f);
                    pointerModel.setPosition(-25.0f, 5.0f, 175.0f);
                    finishLineModel.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                    break;

                case 2:
                    startLineModel.setPosition(375.0f, 5.0f, -450.0f);
                    startLineModel.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                    pointerModel.setPosition(375.0f, 5.0f, -450.0f);
                    pointerModel.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                    break;

                case 3:
                    startLineModel.setPosition(375.0f, 5.0f, 450.0f);
                    startLineModel.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                    pointerModel.setPosition(375.0f, 5.0f, 450.0f);
                    pointerModel.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                    break;

                default:
                    break;
                }

                // The finish line shares the gate's X and Z but sits at ground height, without the
                // 5-unit lift.
                finishLineModel.setPosition(startLineModel.getX(), 0.0f,
                            startLineModel.getZ());

                // These start the idle animation range; states 5 and 8 keep looping both karts
                // between 1351 and 3000.
                carModels[0].animTime = 1351;
                carModels[1].animTime = 1451;
                gameState = 5;
                cameraDistances[playerIndex] = 8;
                phaseTimer = 50.0f;

                cameraAnchors[playerIndex].setPosition(
                        carModels[playerIndex].getX(), 9.0f,
                        carModels[playerIndex].getZ());
                // The pan starts 12 units out along the anchor's axis, with the anchor lifted to Y
                // 9. playerX and playerZ stay fixed at the anchor for the whole pan.
                playerOffsetX = 12.0f * cameraAnchors[playerIndex].getMatrixElement(2);
                playerOffsetZ = 12.0f * cameraAnchors[playerIndex].getMatrixElement(10);
                playerX = cameraAnchors[playerIndex].getX();
                playerZ = cameraAnchors[playerIndex].getZ();

                camera.setPosition(cameraAnchors[playerIndex].getX() + playerOffsetX,
                            0.0f,
                            cameraAnchors[playerIndex].getZ() + playerOffsetZ);
                camera.setTarget(cameraAnchors[playerIndex].getX(), 0.0f,
                            cameraAnchors[playerIndex].getZ());
                return;

            /* ---- 5: Pull camera back from spawn toward the grid ---- */
            case 5:
                carModels[0].loopTime(1351, 3000);
                carModels[1].loopTime(1351, 3000);

                // The camera distance grows by 0.03 per millisecond from 8, so reaching the cap of
                // 30 takes about 22 / 0.03, or roughly 733 ms, before the orbit begins.
                playerOffsetX = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(2);
                playerOffsetZ = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(10);

                // Level 1 karts face the other way, so the Z offset is mirrored to keep the camera
                // on the same side of the grid.
                if (level == 1) {
                    playerOffsetZ = -playerOffsetZ;
                }

                camera.setPosition(playerX + playerOffsetX,
                        carModels[0].getY() + cameraHeights[playerIndex],
                        playerZ + playerOffsetZ);

                cameraDistances[playerIndex] += frameDelta * 0.03f;

                if (cameraDistances[playerIndex] > 30) {
                    gameState = 6;
                    cameraDistances[playerIndex] = 30;
                    phaseTimer = 50.0f;
                }

                camera.setTarget(playerX, 0.0f, playerZ);
                return;

            /* ---- 6: Circle camera around the grid ---- */
            case 6:
                // phaseTimer is used as an angle in radians. Going from 50 to 53.3 at 0.003 per ms
                // takes about 1100 ms and sweeps 3.3 radians, a little more than half a circle.
                phaseTimer += frameDelta * 0.003f;

                // The level 1 orbit runs with mirrored signs, to match its unrotated karts.
                if (level == 1) {
                    camera.setPosition(playerX - cameraDistances[playerIndex] * (float) Math.sin(phaseTimer),
                                10.0f,
                                playerZ - cameraDistances[playerIndex] * (float) Math.cos(phaseTimer));
                } else {
                    camera.setPosition(playerX + cameraDistances[playerIndex] * (float) Math.sin(phaseTimer),
                                10.0f,
                                playerZ + cameraDistances[playerIndex] * (float) Math.cos(phaseTimer));
                }

                camera.setTarget(playerX, 0.0f, playerZ);

                if (phaseTimer > 53.3f) {
                    gameState = 11;
                }
                break;

            case 7:
            case 15:
                track.update();
                break;

            /* ---- 8: Countdown 3/2/1 ---- */
            case 8:
                // phaseTimer counts milliseconds from 0, set when the sync in state 11 completes.
                // Below 500 it shows 3, from 500 to 999 it shows 2, and from 1000 to 2099 it shows
                // 1; at 2100 it moves on.
                if (phaseTimer < 2100.0f) {
                    phaseTimer += frameDelta;
                    carModels[0].loopTime(1351, 3000);
                    carModels[1].loopTime(1351, 3000);

                    if (phaseTimer < 1000.0f) {
                        if (phaseTimer < 500.0f) {
                            countdownImage = countdown3Image;
                        } else {
                            countdownImage = countdown2Image;
                        }
                    } else {
                        countdownImage = countdown1Image;
                    }
                } else {
                    gameState = 9;

                    // The anchors turn 180 degrees here, the same as the karts did in state 4, so
                    // the chase camera sits behind karts that face backwards on these stages.
                    if (level != 1) {
                        cameraAnchors[playerIndex].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                        cameraAnchors[opponentIndex].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                    }
                }
                return;

            /* ---- 9: Move the camera in behind the kart ---- */
            case 9:
                // The camera pulls in from 30 to 16 at 0.03 per ms, which takes about 467 ms.
                if (cameraDistances[playerIndex] > 16) {
                    cameraDistances[playerIndex] -= frameDelta * 0.03f;
                    playerOffsetX = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(2);
                    playerOffsetZ = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(10);

                    camera.setPosition(playerX + playerOffsetX,
                            10.0f,
                            playerZ + playerOffsetZ);

                    camera.setTarget(playerX, 0.0f, playerZ);
                } else {
                    gameState = 10;
                }
                return;

            /* ---- 10: Open the start gate, then start the race ---- */
            case 10:
                if (gateOpening < 45) {
                    // The gate opens in steps of 0.25 per ms until it reaches 45. gateOpening
                    // is the opening amount passed to renderRow.
                    gateOpening = (int)(gateOpening + frameDelta * 0.25f);
                } else {
                    // The race starts here. Both karts switch to racing, renderMode 1 drops the
                    // gate, the running animation starts, the anchors move onto the karts and the
                    // music plays.
                    gameState = 12;
                    phaseTimer = 50.0f;
                    carStates[playerIndex] = 1;
                    carStates[opponentIndex] = 1;
                    renderMode = 1;
                    playerOffsetX = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(2);
                    playerOffsetZ = cameraDistances[playerIndex] * cameraAnchors[playerIndex].getMatrixElement(10);
                    raceProgress = 0;
                    carModels[0].animTime = 3001;
                    carModels[1].animTime = 3051;
                    cameraDistances[1] = 6;
                    cameraDistances[0] = 10;
                    carModels[playerIndex].setChildRendering(3, carModels[playerIndex].children.length - 1, true);

                    cameraAnchors[playerIndex].setPosition(
                            carModels[playerIndex].getX(),
                            carModels[playerIndex].getY(),
                            carModels[playerIndex].getZ());
                    cameraAnchors[opponentIndex].setPosition(
                            carModels[opponentIndex].getX(),
                            carModels[opponentIndex].getY(),
                            carModels[opponentIndex].getZ());
                    Config.audio.play(2, -1);

                    // The position image starts as the host's first place and the client's second
                    // place, until updateProgress or a snapshot updates it.
                    if (hosting) {
                        countdownImage = posImage1;
                    } else {
                        countdownImage = posImage2;
                    }
                }
                return;

            /* ---- 11: Synchronise the countdown start with the other device ---- */
            case 11:
                // The host waits for a message whose index 1 holds 8. The client sends that 2-byte
                // message and starts its own countdown at once, so both devices begin state 8 at
                // about the same time.
                if (hosting) {
                    byte[] incoming = BluetoothServer.lastLink.receive();

                    // receive() returns null until a message arrives; only index 1 is checked here.
                    if (incoming != null && incoming[1] == 8) {
                        phaseTimer = 0.0f;
                        gameState = 8;
                        raceProgress   = screenWidth;
                        pointerModel.animTime = 0;
                        countdownImage = countdown1Image;
                    }
                } else {
                    byte[] msg;
                    msg    = new byte[2];
                    msg[1] = 8;
                    phaseTimer = 0.0f;
                    gameState = 8;
                    raceProgress   = screenWidth;
                    pointerModel.animTime = 0;
                    countdownImage = countdown1Image;
                    Link.output.enqueue(msg);
                }
                return;

            default:
                break;
            }
        } else if (hosting || carStates[playerIndex] != 1) {

            if (carStates[0] == 1 && hosting) {

                try {
                    // A client message holds the type byte, the client's key bits in bytes 1 to 4,
                    // and its raceProgress in bytes 5 to 8, the same layout the client builds
                    // below.
                    byte[] networkMsg = BluetoothServer.lastLink.receive();

                    if (networkMsg != null) {
                        byte[] intBytes = new byte[4];
                        System.arraycopy(networkMsg, 1, intBytes, 0, 4);
                        int clientKeys = Codec.decodeInt(intBytes);
                        intBytes = new byte[4];
                        System.arraycopy(networkMsg, 5, intBytes, 0, 4);
                        opponentProgress = Codec.decodeInt(intBytes);

                        // Both karts take input only on frames when a client message has arrived,
                        // so the host's own steering also waits on the link.
                        if (!completedP1) {
                            applyInput(keyState, playerIndex);
                        }

                        if (!completedP2) {
                            applyInput(clientKeys, opponentIndex);
                        }
                    }
                } catch (Exception netEx) {
                    // Network receive failure is non-fatal; continue with stale data
                }

                // A boost plays the faster part of the kart animation
                int animEnd = boostActive ? 4550 : 3800;
                if (boostActive) {
                    // While boosting, the animation time is advanced by hand. It is first raised
                    // to 3800 and then runs until it passes 4500, which ends the boost.
                    carModels[playerIndex].animTime += frameDelta;

                    if (carModels[playerIndex].animTime <= 3800) {
                        carModels[playerIndex].animTime = 3800;
                    } else if (carModels[playerIndex].animTime > 4500) {
                        boostActive = false;
                    }
                } else {
                    carModels[playerIndex].loopTime(3001, animEnd);
                }

                carModels[1].loopTime(3001, 3800);
                // Each anchor sits 5 units behind its kart along the kart's matrix elements 2 and
                // 10, so the anchors trail the karts that the camera follows.
                cameraAnchors[0].setPosition(
                        carModels[0].getX() - 5.0f * carModels[0].getMatrixElement(2), 0.0f,
                        carModels[0].getZ() - 5.0f * carModels[0].getMatrixElement(10));
                cameraAnchors[1].setPosition(
                        carModels[1].getX() - 5.0f * carModels[1].getMatrixElement(2), 0.0f,
                        carModels[1].getZ() - 5.0f * carModels[1].getMatrixElement(10));
                cameraRig.update();

                playerX = cameraAnchors[playerIndex].getX();
                playerZ = cameraAnchors[playerIndex].getZ();

                // The camera height always comes from slot 0's kart and cameraHeights[0], since
                // this branch renders the host's view.
                camera.setPosition(playerX + playerOffsetX,
                            carModels[0].getY() + cameraHeights[0], playerZ + playerOffsetZ);
                camera.setTarget(playerX + 0.1f, carModels[0].getY(), playerZ + 0.1f);

                // Throttle decay for each player after finishing
                for (int i = 0; i < 2; i++) {
                    // The decay checks sit inside the two-pass loop, so a finished kart loses 0.5
                    // on each pass, 1.0 per frame, until it reaches 0.
                    if (completedP1) {
                        if (throttles[0] > 0.0f) {
                            throttles[0] -= 0.5f;
                        } else {
                            throttles[0] = 0.0f;
                        }
                    }

                    if (completedP2) {
                        if (throttles[1] > 0.0f) {
                            throttles[1] -= 0.5f;
                        } else {
                            throttles[1] = 0.0f;
                        }
                    }

                    // Speed is in units per second. frameDelta converts it into this frame's
                    // distance.
                    frameDistance = throttles[i] * (frameDelta / 1000.0f);
                    // For example, a throttle of 20 with a 50 ms frame moves the kart 20 * 0.05 =
                    // 1 unit along its heading.
                    carModels[i].moveForward(frameDistance);
                }

                updateProgress(0);

                // Low energy drains speed faster; otherwise the boost timer runs down
                if (energy >= 0.0f && energy < 30 && throttles[playerIndex] > 15.0f) {
                    throttles[playerIndex] -= frameDelta * 0.002f;
                } else if (boostTimer >= 0.0f) {
                    throttles[playerIndex] -= frameDelta * 0.001f;
                    boostTimer -= frameDelta * 0.001f;
                }

                // Out of energy: drop to base speed
                if (energy <= 1.0f && raceProgress < 100) {
                    energy = 0;
                    throttles[playerIndex] = 15.0f;
                    updateProgress(0);
                }

                // Each call also repeats the kart-to-kart check, so touching karts both lose speed
                // in the same frame.
                resolveCollisions(0);
                resolveCollisions(1);

                // Each slot's placement score comes from the other player's sharedBytes entry: 5 per
                // step plus 30. The results screen tints by (score - 30) / 5.
                checkCheckpoint(0, sharedBytes[1] * 5 + 30);
                checkCheckpoint(1, sharedBytes[0] * 5 + 30);

                // Once every checkpoint leg is used up, updateWaypoint is skipped and raceProgress
                // keeps its last value.
                if (checkpointIndex < checkpointTable.length) {
                    updateWaypoint();
                }

                // Sends the snapshot last, after movement, collisions and finish checks have
                // changed this frame's state.
                sendState();
                return;
            }

            // After finishing, the host keeps sending the type 5 result message and coasts both
            // karts at its own decaying speed. When two crossings are recorded, it sends the
            // 2-byte {3, 3} message and switches both karts to the results setup.
            if (carStates[playerIndex] == 2) {
                if (hosting) {
                    sendState();

                    if (throttles[playerIndex] > 0.0f) {
                        throttles[playerIndex] -= 0.5f;
                        carModels[0].loopTime(3001, 3800);
                    } else {
                        throttles[playerIndex] = 0.0f;
                    }

                    if (finishCount >= 2) {
                        carStates[playerIndex] = 3;
                        carStates[opponentIndex] = 3;
                        renderMode = 2;
                        byte[] msg = new byte[2];
                        msg[0] = 3;
                        msg[1] = 3;
                        BluetoothServer.lastSession.send(msg);
                    }

                    frameDistance = throttles[playerIndex] * (frameDelta / 1000.0f);
                    carModels[0].moveForward(frameDistance);
                    carModels[1].moveForward(frameDistance);
                    cameraAnchors[0].setPosition(carModels[playerIndex].getX(), 0.0f, carModels[playerIndex].getZ());
                    cameraAnchors[1].setPosition(carModels[opponentIndex].getX(), 0.0f, carModels[opponentIndex].getZ());
                } else {
                    // The client waits for message type 3 and takes byte 1 as its own state; a 3
                    // there starts its results setup on the next update.
                    byte[] serverMsg = Link.inbound.receive();
                    if (serverMsg == null) {
                        return;
                    }

                    if (serverMsg[0] == 3) {
                        carStates[1] = serverMsg[1];
                    }
                }
                return;
            }

            if (carStates[playerIndex] == 3) {
                // The results scene moves the finish line to a fixed spot, hides one of its
                // children, switches the music and loads the track's results stage.
                finishLineModel.setPosition(420.0f, -2.0f, 275.0f);
                finishLineModel.setChildRendering(4, 0, false);
                Config.audio.play(3, -1);

                track.phase = 1;
                track.loadStage();

                // The tint argument recovers the first finisher's step value. For example, a score
                // of 45 gives (45 - 30) / 5 = 3, applied to children 0 to 3.
                AssetLoader.tint(track.horseA.getChild(1, 1), 0, (placements[0] - 30) / 5);
                AssetLoader.tint(track.horseA.getChild(1, 1), 1, (placements[0] - 30) / 5);
                AssetLoader.tint(track.horseA.getChild(1, 1), 2, (placements[0] - 30) / 5);
                AssetLoader.tint(track.horseA.getChild(1, 1), 3, (placements[0] - 30) / 5);

                // State 7 shows the results panel, and renderMode 2 lets drawFrame step the track
                // scene.
                gameState = 7;
                carStates[playerIndex] = 0;
                carStates[opponentIndex] = 0;
                renderMode = 2;

            } else {
                return;
            }
        } else {
            byte[] dataMsg;

            // A 9-byte message: type 1, this frame's key bits, then this device's raceProgress.
            // The host decodes it as clientKeys and opponentProgress.
            dataMsg = new byte[9];
            dataMsg[0] = 1;
            System.arraycopy(Codec.encodeInt(keyState), 0, dataMsg, 1, 4);
            System.arraycopy(Codec.encodeInt(raceProgress), 0, dataMsg, 5, 4);
            Link.output.enqueue(dataMsg);
            byte[] serverMsg = Link.inbound.receive();

            if (serverMsg == null) {
                return;
            }

            if (serverMsg[0] == 2) {
                // A snapshot carries 14 floats in bytes 1 to 56: x, z and matrix elements 2 and 10
                // for each kart, then the same four values for the client's anchor, then its
                // throttle and camera height.
                byte[] floatBytes = new byte[56];
                System.arraycopy(serverMsg, 1, floatBytes, 0, 56);
                float[] floats = Codec.decodeFloats(floatBytes);

                for (int i = 0; i < 2; i++) {
                    carModels[i].setMatrixValues(
                            floats[i * 4], floats[i * 4 + 1],
                            floats[i * 4 + 2], floats[i * 4 + 3]);
                }

                cameraAnchors[1].setMatrixValues(
                        floats[8], floats[9],
                        floats[10], floats[11]);
                throttles[1] = floats[12];
                cameraHeights[1] = floats[13];
                // floatBytes is 56 bytes long, but only its first 4 are overwritten with the
                // camera-distance int before decoding.
                System.arraycopy(serverMsg, 57, floatBytes, 0, 4);
                cameraDistances[1] = Codec.decodeInt(floatBytes);
                carStates[1] = serverMsg[61];
                sideFlag  = serverMsg[62];

                // A sideFlag of 1 means the host's kart leads, so the client shows the
                // second-place image, and the other way round.
                if (sideFlag == 1) {
                    countdownImage = posImage2;
                } else {
                    countdownImage = posImage1;
                }

                // The client's camera offset is always 12 along its anchor rather than its
                // cameraDistances value, and its focus point is the kart position.
                playerOffsetX = 12.0f * cameraAnchors[1].getMatrixElement(2);
                playerOffsetZ = 12.0f * cameraAnchors[1].getMatrixElement(10);
                playerX = carModels[1].getX();
                playerZ = carModels[1].getZ();

                if (checkpointIndex < checkpointTable.length) {
                    updateWaypoint();
                }

                // The client samples its own kart in slot 1 for energy and points. It skips the
                // lead test because hosting is false.
                updateProgress(1);
                carModels[0].loopTime(3001, 3800);
                carModels[1].loopTime(3001, 3800);

                camera.setPosition(cameraAnchors[1].getX() + playerOffsetX,
                            carModels[1].getY() + cameraHeights[1],
                            cameraAnchors[1].getZ() + playerOffsetZ);

                camera.setTarget(cameraAnchors[1].getX() + 0.1f, 2.0f,
                            cameraAnchors[1].getZ() + 0.1f);
                return;
            }

            // Type 5 carries the results: state, both place scores and finishCount.
            if (serverMsg[0] == 5) {
                // Copies the result fields from the type 5 message. A 3 in byte 1 makes the next
                // update run the results setup.
                carStates[1] = serverMsg[1];
                placements[0]  = serverMsg[2];
                placements[1]  = serverMsg[3];
                finishCount   = serverMsg[4];
            }
        }
    }

    /**
     * Sends one message per host frame: the type 5 result message after slot 0 finishes, or the
     * full type 2 snapshot while it races. Any other state sends nothing.
     */
    private void sendState() {
        // Returns at once when hostServer is null, without touching any state.
        if (hostServer == null) {
            return;
        }

        // In the post-finish state, the server sends message type 5 (state, both places and
        // finishCount) in place of the full snapshot.
        if (carStates[0] == 2) {

            // The (byte) casts keep only the low 8 bits of each placement score and of
            // finishCount.
            byte[] outMsg = new byte[5];
            outMsg[0] = 5;
            // Slot 1 is also marked for results on the host itself, matching byte 1 of the
            // message.
            carStates[1] = 3;
            outMsg[1] = 3;
            outMsg[2] = (byte) placements[0];
            outMsg[3] = (byte) placements[1];
            outMsg[4] = (byte) finishCount;
            BluetoothServer.lastSession.send(outMsg);
            return;
        }

        if (carStates[0] != 1) {
            return;
        }

        // 63 bytes in all: 1 type byte, 56 bytes for 14 floats, 4 bytes for the int camera
        // distance, then the state byte and sideFlag.
        byte[] outMsg = new byte[63];
        outMsg[0] = 2;
        float[] floats = new float[14];

        for (int i = 0; i < 2; i++) {
            floats[i << 2] = carModels[i].getX();
            floats[i * 4 + 1] = carModels[i].getZ();
            floats[i * 4 + 2] = carModels[i].getMatrixElement(2);
            floats[i * 4 + 3] = carModels[i].getMatrixElement(10);
        }

        floats[8] = cameraAnchors[opponentIndex].getX();
        floats[9] = cameraAnchors[opponentIndex].getZ();
        floats[10] = cameraAnchors[opponentIndex].getMatrixElement(2);
        floats[11] = cameraAnchors[opponentIndex].getMatrixElement(10);
        floats[12] = throttles[opponentIndex];
        floats[13] = cameraHeights[opponentIndex];
        byte[] encoded = Codec.encodeFloats(floats);
        System.arraycopy(encoded, 0, outMsg, 1, 56);
        // The camera distance is cast to int, so any fraction is dropped before it is sent.
        encoded = Codec.encodeInt((int) cameraDistances[opponentIndex]);
        System.arraycopy(encoded, 0, outMsg, 57, 4);
        outMsg[61] = carStates[1];
        outMsg[62] = sideFlag;
        BluetoothServer.lastSession.send(outMsg);
    }

    /**
     * Renders the 3D viewport for the current render mode:
     * bindTarget -> clear -> draw -> releaseTarget.
     */
    public final void drawFrame() {
        try {
            renderer.bindTarget(graphics);
            renderer.clear(background);

            // The first frame only sets started, so it clears the screen without drawing the
            // scene.
            if (started) {

                // Mode 0 draws the whole grid scene, including the gate row and the pointer. Mode
                // 1 drops both for the race. Mode 2 draws only scenery and the finish line, plus
                // the track scene while the results states run.
                if (renderMode == 0) {
                    switch (level) {
                    case 0:  backdrop.renderQuad(150, 150); break;
                    case 1:  backdrop.renderQuad(150, 0); break;
                    case 2:  backdrop.renderQuad(225, 0); break;
                    case 3:  backdrop.render(); break;
                    default: break;
                    }

                    TrackLoader.scenery.render();
                    carModels[0].renderChildrenAnimated();
                    carModels[1].renderChildrenAnimated();
                    finishLineModel.render();
                    // Level 1 is the only stage with unrotated karts, so it is the only one drawn
                    // with the gate row unflipped.
                    boolean flip = (level != 1);
                    startLineModel.renderRow(pointerModel.getX(), flip, gateOpening);
                    TrackLoader.road.renderChildren();
                    pointerModel.render();

                } else if (renderMode == 1) {
                    switch (level) {
                    case 0:  backdrop.renderQuad(150, 150); break;
                    case 1:  backdrop.renderQuad(150, 0); break;
                    case 2:  backdrop.renderQuad(225, 0); break;
                    case 3:  backdrop.render(); break;
                    default: break;
                    }

                    TrackLoader.scenery.render();
                    carModels[0].renderChildrenAnimated();
                    carModels[1].renderChildrenAnimated();
                    finishLineModel.render();
                    TrackLoader.road.renderChildren();

                } else if (renderMode == 2) {
                    if (gameState == 7 || gameState == 15) {
                        track.step();
                    }

                    TrackLoader.scenery.render();
                    finishLineModel.render();
                }
            } else {
                started = true;
            }

            renderer.releaseTarget();
        } catch (Exception drawEx) {
            // Per-frame render failure is non-fatal
        }
    }

    /**
     * Draws the 2D overlay layer: HUD strips, minimap, time display,
     * speedometer, boost bar, result screens and the pause menu when open.
     */
    public final void paint() {
        Image downStrip = null;

        if (pauseMenuOpen) {
            Image upStrip = track.upStrip;
            downStrip = track.downStrip;
            graphics.drawImage(upStrip, 0, 0, 0);
            graphics.drawImage(downStrip, 0, screenHeight - downStrip.getHeight(), 0);
            graphics.drawRegion(track.arrowsImage, 7, 0, 8, 17, 0,
                    screenWidth >> 1, screenHeight - track.arrowsImage.getHeight(), 0);

            switch (pauseMenuPage) {
            case 0:
                // Draws one row per string id, from menuStart up to but not including menuEnd. Row
                // y is h/2 - h/8 - h/32 + row * h/16; for a height of 320 that puts row 0 at 110
                // and row 1 at 130. The selected row gets a filled box with an outline.
                int glyph = menuStart;

                for (int row = 0; glyph < menuEnd; row++) {
                    if (menuSelected == row) {
                        graphics.setColor(93, 53, 51);
                        graphics.fillRect(
                                (screenWidth >> 1) - (font.stringWidth(glyph) >> 1) - 2,
                                (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)
                                        + row * (screenHeight >> 4) + 3,
                                font.stringWidth(glyph) + 1, 11);
                        graphics.setColor(255, 254, 187);
                        graphics.drawRect(
                                (screenWidth >> 1) - (font.stringWidth(glyph) >> 1) - 2,
                                (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)
                                        + row * (screenHeight >> 4) + 3,
                                font.stringWidth(glyph) + 2, 12);
                        font.drawString(glyph,
                                (screenWidth >> 1) - (font.stringWidth(glyph) >> 1),
                                (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)
                                        + row * (screenHeight >> 4));
                    } else {
                        font.drawString(glyph,
                                (screenWidth >>> 1) - (font.stringWidth(glyph) >> 1),
                                (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)
                                        + row * (screenHeight >> 4));
                    }
                    glyph++;
                }

                // Ids 19 and 17 are drawn as soft-key labels in the bottom-left and bottom-right
                // corners.
                font.drawString(19, 0, screenHeight - 17);
                font.drawString(17, screenWidth - font.stringWidth(17), screenHeight - 17);
                return;

            case 1:
                // The two setting rows sit 30 pixels apart. Their values are drawn as string id
                // menuStart + 9 or menuEnd + 9, so 9 means on and 10 means off.
                int firstRowY      = (screenHeight >> 1) - 30;
                font.drawString(19, 0, screenHeight - 17);
                graphics.setColor(99, 38, 37);
                graphics.fillRect((screenWidth >> 1) - (font.stringWidth(13) >> 1),
                        (screenHeight >> 3) + 3, font.stringWidth(13) + 2, 15);
                font.drawString(13, (screenWidth >> 1) - (font.stringWidth(13) >> 1), screenHeight >> 3);

                int selectedRowY;
                if (menuSelected == 0) {
                    selectedRowY = firstRowY;
                } else {
                    selectedRowY = firstRowY + 30;
                }

                graphics.setColor(41, 15, 14);
                // The highlight width comes from the selected label's string id, 7 or 8, which is
                // menuSelected + 7.
                graphics.fillRoundRect((screenWidth >> 4) - 2, selectedRowY + 3, font.stringWidth(menuSelected + 7) + 3, 12, 10, 10);
                graphics.setColor(255, 230, 117);
                graphics.drawRoundRect((screenWidth >> 4) - 2, selectedRowY + 3, font.stringWidth(menuSelected + 7) + 3, 12, 10, 10);
                font.drawString(7, screenWidth >> 4, firstRowY);
                font.drawString(8, screenWidth >> 4, firstRowY + 30);
                font.drawString(menuStart + 9, (screenWidth >> 1) + (screenWidth >> 2), firstRowY);
                font.drawString(menuEnd + 9, (screenWidth >> 1) + (screenWidth >> 2), firstRowY + 30);

                // Selection arrows
                graphics.drawRegion(track.arrowsImage, 0, 5, 6, 8, 0, (screenWidth >> 1) + (screenWidth >> 2) - 8, selectedRowY + 5, 0);
                // The right arrow is placed past the width of string 10, so it clears either value
                // label.
                graphics.drawRegion(track.arrowsImage, 15, 5, 6, 8, 0,
                        (screenWidth >> 1) + (screenWidth >> 2) + font.stringWidth(10) + 2, selectedRowY + 5, 0);
                break;

            default:
                break;
            }
        } else if (carStates[playerIndex] == 1) {

            // The position strip and the position image (held in countdownImage) sit just left of
            // the time image in the top-right corner.
            graphics.drawImage(posStripImage, screenWidth - (timeImage.getWidth() + posStripImage.getWidth()), 0, 0);

            graphics.drawImage(countdownImage,
                    screenWidth - (timeImage.getWidth() + posStripImage.getWidth() - (screenWidth >> 5)),
                    5, 0);
            graphics.drawImage(racingDownImage, 0, screenHeight - 40, 0);
            graphics.drawImage(backStripImage, 0, screenHeight - backStripImage.getHeight(), 0);
            graphics.drawImage(energyDistanceImage, 0, screenHeight - energyDistanceImage.getHeight(), 0);
            graphics.drawImage(emptyRectImage, energyDistanceImage.getWidth(), screenHeight + (screenHeight >> 6) - energyDistanceImage.getHeight(), 0);
            graphics.drawImage(emptyRectImage, energyDistanceImage.getWidth(), screenHeight + (screenHeight >> 6) - (energyDistanceImage.getHeight() >> 1), 0);

            // The progress bar is drawn only below 100, because the fill region is raceProgress
            // pixels wide.
            if (raceProgress < 100) {
                graphics.drawRegion(energyFillImage, 0, 0, raceProgress, 8, 0, energyDistanceImage.getWidth(),
                        screenHeight + (screenHeight >> 6) - (energyDistanceImage.getHeight() >> 1), 0);
            }

            graphics.drawRegion(energyFillImage, 0, 0, energy, 8, 0, energyDistanceImage.getWidth(),
                    screenHeight + (screenHeight >> 6) - energyDistanceImage.getHeight(), 0);
            graphics.drawImage(whipImage, screenWidth - whipImage.getWidth(), screenHeight - whipImage.getHeight(), 0);
            graphics.drawRegion(whipFillImage, 0, 0, nitroBarWidth, 14, 0,
                    screenWidth - whipImage.getWidth(), screenHeight - whipImage.getHeight(), 0);
            graphics.drawImage(speedImage, screenWidth - speedImage.getWidth(),
                    screenHeight - whipImage.getHeight() - speedImage.getHeight(), 0);
            // The speed fill is throttle + 20 pixels wide, so the usual range of 15 to 30 shows 35
            // to 50 pixels.
            graphics.drawRegion(speedFillImage, 0, 0, (int)(throttles[playerIndex] + 20.0f), 22, 0,
                    screenWidth - speedImage.getWidth(),
                    screenHeight - whipImage.getHeight() - speedImage.getHeight(), 0);
            graphics.drawImage(mapImage, -22, -31, 0);

            // Minimap positions
            graphics.setColor(0, 0, 0);
            // Maps world X and Z onto the minimap drawn at (-22, -31). For example, (325, 275)
            // becomes (1425 / 25 - 24, 1825 / 25 - 32) = (33, 41). Slot 1 is drawn as a black
            // square and slot 0 as a red one.
            graphics.fillRect(
                    (int)((carModels[1].getX() + 1100.0f) / 25.0f) - 24,
                    (int)((carModels[1].getZ() + 1550.0f) / 25.0f) - 32, 4, 4);
            graphics.setColor(255, 0, 0);
            graphics.fillRect(
                    (int)((carModels[0].getX() + 1100.0f) / 25.0f) - 24,
                    (int)((carModels[0].getZ() + 1550.0f) / 25.0f) - 32, 4, 4);

            elapsedMillis += frameDelta;
            raceSeconds  = elapsedMillis / 1000;
            graphics.drawImage(timeImage, screenWidth - timeImage.getWidth(), 0, 0);
            // Minutes and seconds come from the whole seconds; for example, 125 s is drawn as 2
            // and 5.
            font.drawTime(raceSeconds / 60, raceSeconds % 60, screenWidth - 8, 0);
            graphics.setColor(93, 53, 51);
            graphics.fillRect(-2, screenHeight - backStripImage.getHeight() - racingDownImage.getHeight() - 10,
                    screenWidth + 2, 13);
            graphics.setColor(255, 254, 187);
            graphics.drawRect(-2, screenHeight - backStripImage.getHeight() - racingDownImage.getHeight() - 10,
                    screenWidth + 2, 13);
            font.drawCentered(153, font.stringWidth(153),
                    screenHeight - backStripImage.getHeight() - racingDownImage.getHeight() - 12);
            return;

        } else if (carStates[playerIndex] == 2) {

            elapsedMillis += frameDelta;
            raceSeconds = elapsedMillis / 1000;

            graphics.drawImage(timeImage, screenWidth - timeImage.getWidth(), 0, 0);
            font.drawTime(raceSeconds / 60, raceSeconds % 60, screenWidth - 8, 0);
            return;

        } else if (carStates[playerIndex] == 0) {

            switch (gameState) {

            // The pre-race states show the prompt with string id 132 in the bottom-right corner.
            case 4: case 3: case 2: case 1:
                graphics.setColor(41, 15, 14);
                graphics.fillRoundRect(screenWidth - font.stringWidth(132) - 3, screenHeight - 14,
                        font.stringWidth(132) + 10, 12, 12, 10);
                graphics.setColor(255, 230, 117);
                graphics.drawRoundRect(screenWidth - font.stringWidth(132) - 4, screenHeight - 14,
                        font.stringWidth(132) + 10, 12, 12, 10);
                font.drawString(132, screenWidth - font.stringWidth(132), screenHeight - 17);
                break;

            case 11:
                font.drawString(160, (screenWidth >> 1) - (font.stringWidth(160) >> 1), screenHeight >> 1);
                break;

            case 8:
                if (countdownImage != null) {
                    graphics.drawImage(countdownImage, screenWidth >> 1, screenHeight >> 1, 0);
                }
                break;

            case 7:
                graphics.drawImage(track.upStrip, 0, 0, 0);
                graphics.drawImage(track.downStrip, 0, screenHeight - 20, 0);
                graphics.setColor(255, 230, 120);
                graphics.drawRect(2, screenHeight - 65, screenWidth - 4, 45);
                graphics.setColor(99, 38, 37);
                graphics.fillRoundRect(2, screenHeight - 79, font.stringWidth(155) + 2, 12, 10, 10);
                graphics.setColor(255, 230, 117);
                graphics.drawRoundRect(2, screenHeight - 79, font.stringWidth(155) + 2, 12, 10, 10);
                font.drawString(155, 4, screenHeight - 82);
                font.drawString(124, 4, screenHeight - 60);
                font.drawString(60, 4, screenHeight - 40);
                font.drawString(placements[0],
                        screenWidth - (font.stringWidth(placements[0]) + 8), screenHeight - 60);
                // The second value is computed from the level: level 2 draws 2 * 5 + 65 = 75.
                font.drawString(level * 5 + 65,
                        screenWidth - (font.stringWidth(level * 5 + 65) + 8), screenHeight - 40);
                font.drawString(17, screenWidth - font.stringWidth(17), screenHeight - 17);
                break;

            case 15:
                graphics.drawImage(track.upStrip, 0, 0, 0);
                graphics.drawImage(track.downStrip, 0, screenHeight - 20, 0);
                graphics.setColor(255, 230, 117);
                graphics.drawRect(2, screenHeight - 73, screenWidth - 4, 55);
                graphics.setColor(99, 38, 37);
                graphics.fillRect(4, screenHeight - 71, screenWidth - 6, 17);
                font.drawString(124, 4, screenHeight - 73);
                font.drawString(125, screenWidth >> 1, screenHeight - 73);
                font.drawString(17, screenWidth - font.stringWidth(17), screenHeight - 17);

                // Each placement score is drawn with its rank number, one row every 17 pixels
                // below the header.
                for (int i = 0; i < 2; i++) {
                    font.drawString(placements[i], 4, screenHeight - (73 - (i + 1) * 17));
                    font.drawNumber(i + 1, (screenWidth >> 1) + (screenWidth >> 3), screenHeight - (73 - (i + 1) * 17));
                }

                graphics.setColor(99, 38, 37);
                graphics.fillRoundRect(2, screenHeight - 86, font.stringWidth(156) + 2, 12, 10, 10);
                graphics.setColor(255, 230, 117);
                graphics.drawRoundRect(2, screenHeight - 86, font.stringWidth(156) + 2, 12, 10, 10);
                font.drawString(156, 4, screenHeight - 89);
                break;

            case 16:
                // Exit path: closes the link on the side this device plays, releases the scene,
                // resets the track and switches to scene 1. Moving to state 17 makes this run only
                // once.
                try {
                    if (hosting) {
                        if (hostServer != null) {
                            hostPhase = 0;
                            if (BluetoothServer.lastLink != null) {
                                BluetoothServer.lastLink.disconnect();
                            }
                            if (BluetoothServer.lastLink != null) {
                                BluetoothServer.lastSession.close();
                            }
                            hostServer.close();
                        }
                    } else {
                        clientPhase = 0;
                        if (clientLink != null) {
                            clientLink.close();
                        }
                    }

                    release();
                    track.reset(3);
                    System.gc();
                    GameScreen.createHud();
                    GameScreen.loadingScreen.start();
                    GameScreen.setScene(1);
                    gameState = 17;
                } catch (Exception exitEx) {
                    // Scene release failure on exit is non-fatal
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Releases scene resources (meshes, textures, finish positions)
     * so the garbage collector can reclaim them before scene transitions.
     */
    public final void release() {
        trackMesh        = null;
        finishLineModel  = null;
        cameraAnchors[playerIndex] = null;
        cameraRig       = null;
        cameraTarget    = null;
        startLineModel  = null;
        if (sceneLoader != null) {
            sceneLoader.release();
        }
        sceneLoader = null;
        timeImage            = null;
        racingDownImage      = null;
        energyDistanceImage  = null;
        speedImage           = null;
        speedFillImage       = null;
        whipImage            = null;
        whipFillImage        = null;
        energyFillImage      = null;
        backStripImage       = null;
        emptyRectImage       = null;
        mapImage             = null;
        posImage1         = null;
        posImage2         = null;
        posStripImage        = null;
        placements          = null;
    }

    /**
     * Updates the energy gauge and points from a car's distance since
     * the last sample. On the server also decides which kart leads.
     */
    private void updateProgress(int slot) {
        float currentX = carModels[slot].getX();
        float currentZ = carModels[slot].getZ();
        float distanceTravelled = (float) Math.sqrt(
                (currentX - lastSampleX) * (currentX - lastSampleX) +
                (currentZ - lastSampleZ) * (currentZ - lastSampleZ));
        lastSampleX = currentX;
        lastSampleZ = currentZ;

        sampleDistance += distanceTravelled;
        totalDistance += distanceTravelled;
        // elapsedTime grows every call, even when the kart has not moved, so a slow stretch lowers
        // the sampled average.
        elapsedTime += frameDelta;

        // A sample closes after at least 5 units of travel. The average is units per ms times
        // 1000, which is units per second, truncated and capped at 30; for example, 6 units in 300
        // ms gives 20.
        if (sampleDistance >= 5.0f && raceProgress <= 100) {
            averageSpeed = (float)(sampleDistance / elapsedTime);
            averageSpeed = (int)(averageSpeed * 1000.0f);

            if (averageSpeed > 30.0f) {
                averageSpeed = 30.0f;
            }

            elapsedTime = 0.0;
            sampleDistance    = 0.0f;
            // Accumulate whole points from the sampled speed.
            // exp taylor series approximation
            float n          = 1.0f;
            float sum        = 1.0f;
            float threshold   = 0.01f;
            // The series adds terms until one drops to 0.01 or below, which gives close to e
            // raised to the exponent. At speed 20 the exponent is 3.33 and the sum is about 27.9,
            // so 27 points; speed 0 gives 24 and speed 30 gives 29.
            float exponent    = (float)(3.2f + averageSpeed * 0.0065);

            // Each term is the previous one times exponent / n, so the terms shrink once n exceeds
            // exponent. A positive exponent makes the loop always end.
            for (float term = exponent; Math.abs(term) > threshold; term *= exponent / n) {
                sum += term;
                n += 1.0f;
            }

            points += (int) Math.floor(sum);

            // At most one unit of energy is taken per sample. With 100 points per energy on stage
            // 0, that is one unit about every fourth sample, or every 20 units or so driven.
            if (points >= pointsPerEnergy && energy >= 1) {
                energy--;
                points = (int)(points - pointsPerEnergy);
            }
        }

        // Determine position order for online races each update
        if (hosting) {
            if (distanceBetween(cameraTarget, carModels[playerIndex]) < distanceBetween(cameraTarget, carModels[opponentIndex])) {
                sideFlag = 1;
                countdownImage = posImage1;
                return;
            }
            sideFlag = 2;
            countdownImage = posImage2;
        }
    }

    /**
     * Distance in the X-Z plane only; Y is ignored.
     */
    private static float distanceBetween(Model3D from, Model3D to) {
        float x1 = from.getX();
        float z1 = from.getZ();
        float x2 = to.getX();
        float z2 = to.getZ();
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (z1 - z2) * (z1 - z2));
    }

    /**
     * Progress is the sum of the passed legs plus the current distance from the last passed
     * waypoint. On stage 0, once the focus is more than 110 units from (325, 275), the pair moves
     * to (326, 375) and 110 is banked. At 50 units from there, progress is (110 + 50) / 19, which
     * is 8.
     */
    private void updateWaypoint() {
        try {
            waypointDistance = (float) Math.sqrt(
                    (playerX - trackWaypoints[waypointIndex]) * (playerX - trackWaypoints[waypointIndex]) +
                    (playerZ - trackWaypoints[waypointIndex + 1]) * (playerZ - trackWaypoints[waypointIndex + 1]));
            travelledDistance = completedDistance + waypointDistance;

            if (waypointDistance > checkpointTable[checkpointIndex] && checkpointIndex < checkpointTable.length) {
                waypointIndex += 2;
                completedDistance += checkpointTable[checkpointIndex];
                travelledDistance = completedDistance;
                checkpointIndex++;
            }

            // If an index goes past the end of an array, the exception is caught and ignored;
            // values set before the throw stay.
            raceProgress = (int)(travelledDistance / waypointRange);
        } catch (Exception indexEx) {

        }
    }

    /**
     * Applies a kart's key bits: throttle and brake, steering,
     * camera height, camera side and camera distance.
     */
    private void applyInput(int keys, int slot) {
        // Accelerating needs more than 30 energy and adds 1 per call up to 30. Braking takes 0.5
        // per call but never goes below the base speed of 15.
        if ((keys & 1) == 0 && (keys & 0x40) == 0 || energy <= 30 || carStates[slot] == 0) {
            if (((keys & 2) != 0 || (keys & 0x1000) != 0) && carStates[slot] != 0) {
                if (throttles[slot] > 15.0f) {
                    throttles[slot] -= 0.5f;
                } else {
                    throttles[slot] = 15.0f;
                }
                currentSpeed = (int) throttles[slot];
            }
        } else {
            if (throttles[slot] < 30.0f) {
                throttles[slot] += 1.0f;
            } else if (energy < 30 && throttles[slot] > 15.0f) {
                throttles[slot] -= 0.5f;
            }
            currentSpeed = (int) throttles[slot];
        }

        if ((keys & 4) == 0 && (keys & 0x100) == 0 || carStates[slot] == 0) {
            if (((keys & 8) != 0 || (keys & 0x400) != 0) && carStates[slot] != 0) {
                // Each turn angle is frameDelta divided by the physics divisor, so turning speed
                // follows frame time. Kart and anchor turn together, so the camera stays behind
                // the kart.
                carModels[slot].turnRight(frameDelta / collider.rightTurnDivisor);
                cameraAnchors[slot].turnRight(frameDelta / collider.rightTurnDivisor);
            }
        } else {
            carModels[slot].turnLeft(frameDelta / collider.leftTurnDivisor);
            cameraAnchors[slot].turnLeft(frameDelta / collider.leftTurnDivisor);
        }

        // The camera height moves in steps of 0.3 and stays roughly between 3 and 30.3.
        if ((keys & 0x4000) != 0 && cameraHeights[slot] > 3.0f) {
            cameraHeights[slot] -= 0.3f;
        }
        if ((keys & 0x8000) != 0 && cameraHeights[slot] <= 30.0f) {
            cameraHeights[slot] += 0.3f;
        }

        if ((keys & 0x800) != 0) {
            cameraAnchors[slot].turnRight(4.0f);
        } else if ((keys & 0x2000) != 0) {
            cameraAnchors[slot].turnLeft(4.0f);
        }

        // The camera distance moves by 1 per call and stays between 9 and 31.
        if ((keys & 0x80) != 0 && cameraDistances[slot] <= 30) {
            cameraDistances[slot]++;
        } else if ((keys & 0x20) != 0 && cameraDistances[slot] >= 10) {
            cameraDistances[slot]--;
        }

        // Only slot 0's offset is kept in playerOffsetX/Z, because the host camera that uses them
        // follows slot 0.
        if (slot == 0) {
            playerOffsetX = cameraDistances[slot] * cameraAnchors[slot].getMatrixElement(2);
            playerOffsetZ = cameraDistances[slot] * cameraAnchors[slot].getMatrixElement(10);
        }
    }

    /**
     * Slows a kart that hit the track edge or the other kart.
     */
    private void resolveCollisions(int slot) {
        boolean hitTrack;
        // Level 3 uses a separate wall check; other levels test the barrier with the kart and its
        // anchor.
        if (level == 3) {
            hitTrack = collider.checkWallsLastTrack(carModels[slot]);
        } else {
            hitTrack = collider.checkBarrier(carModels[slot], cameraAnchors[slot]);
        }

        boolean hitCar = collider.collide(carModels[0], carModels[1]);
        if (hitCar || hitTrack) {
            // Any hit takes 0.7 off the speed, never below the base speed of 15, and vibrates when
            // vibration is on.
            throttles[slot] -= 0.7f;
            if (throttles[slot] <= 15.0f) {
                throttles[slot] = 15.0f;
            }
            if (Derby.vibrationOn) {
                Derby.vibrate();
            }
        }

        // After a barrier hit, the camera offset for slot 0 is recomputed from the anchor's matrix
        // as it is after the check.
        if (hitTrack && slot == 0) {
            playerOffsetX = cameraDistances[slot] * cameraAnchors[slot].getMatrixElement(2);
            playerOffsetZ = cameraDistances[slot] * cameraAnchors[slot].getMatrixElement(10);
        }
    }

    /**
     * Evaluates completion each frame: once progress is near the end,
     * checks whether the kart has driven past the finish line.
     * Tracks first/second place for online games.
     */
    private void checkCheckpoint(int slot, int placeScore) {
        // Nothing happens until this device's progress reaches 94 or the client's passes 95.
        if (raceProgress < 94 && opponentProgress <= 95) {
            return;
        }

        // Once both placements hold scores, both karts switch to the finished state, which the
        // host handles in the state 2 branch.
        if (placements[0] != 0 && placements[1] != 0 && finishCount < 3) {
            carStates[0] = 2;
            carStates[1] = 2;
        }

        boolean completed = false;

        // Level 1 finishes with Z dropping below finishZ + 1; the other stages finish with Z
        // rising above it.
        if (level == 1) {
            completed = carModels[slot].getZ() < finishZ + 1.0f;
        } else {
            completed = carModels[slot].getZ() > finishZ + 1.0f;
        }

        if (!completed) {
            return;
        }

        // Assign the value to the first or second place slot
        switch (finishCount) {
        // The first crossing takes first place and marks that slot as completed, so it gets no
        // more input.
        case 0:
            placements[0] = placeScore;
            finishCount++;
            if (slot == 0) {
                completedP1 = true;
            }

            if (slot == 1) {
                completedP2 = true;
            }
            break;

        // The first finisher stays past finishZ on later frames and comes here with its own score.
        // The equality test drops that repeat, so only a crossing with a different score fills
        // second place.
        case 1:
            placements[1] = placeScore;
            // Same value as first place: ignore this crossing

            if (placements[1] == placements[0]) {
                placements[1] = 0;
                return;
            }
            finishCount++;
            break;

        default:
            break;
        }
    }
}
