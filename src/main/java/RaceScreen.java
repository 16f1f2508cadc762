/*
 * Runs a two-kart race between a host and a client device. The constructor reads the level, the
 * peer's lane and its stake from sharedBytes, loads the track and karts through TrackLoader and
 * AssetLoader, and sets the camera. While raceState is 0, update() steps through a stage machine:
 * start setup, countdown, race end, results and the pause menu. While raceState is 1, the host
 * runs the animators and physics and sends kart state in type 11 packets, and the client applies
 * the packets it receives. drawFrame() renders the 3D scene chosen by subState, and paint() draws
 * the 2D overlays; at stage 12, paint() closes the link and leaves the screen. handleKey() changes
 * the camera mode and the followed kart, and drives the menu through menuOpen, menuStage, menuRow
 * and the two setting fields that paint() also reads.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends BaseScreen {
    /**
     * Copied from Config in the constructor and used for all 2D layout in paint().
     */
    private int screenHeight;

    private int screenWidth;

    private Model3D road;

    /**
     * Index 0 holds TrackLoader's kartA and index 1 its kartB; type 11 packets and the physics
     * calls address the karts by these indices, so both devices rely on the same order.
     */
    private Model3D[] karts = new Model3D[2];

    private Animator leftController;
    private Animator rightController;

    private Image mapImage;

    /**
     * Position of the followed kart, karts[activeKart], read at the top of every update() and
     * again after a type 11 packet; paint() and updateCamera() use it.
     */
    private float playerX;
    private float playerZ;
    private int menuRow;
    private boolean menuOpen;
    private int soundSetting;
    private int vibrationSetting;

    private Model3D door;
    private Animator doorController;

    private Model3D startGate;
    /**
     * 0 while update() runs its stage machine (setup, countdown, results, menu) and 1 while the
     * race is simulated or mirrored; update() branches on it first.
     */
    private int raceState;
    /**
     * Stage codes used here: 5 setup, 6 countdown, 7 race end, 13 results tint, 10 results, 12
     * exit, 35 menu open. A code with no case makes update() do nothing while raceState is 0.
     */
    private int stage;
    private int activeKart;
    /**
     * Selects one of six views in updateCamera(); handleKey keeps it within 1..6.
     */
    private int cameraMode = 0;
    private Model3D gatePointer;
    private Image goImage;
    private Image twoImage;
    private Image threeImage;
    private Image currentCountdown;
    private Model3D finishLine;
    private Model3D trackMesh;
    private KartPhysics physics;
    /**
     * Rises 0, 9, 18 and so on up to 45 after the countdown, and is passed to
     * startGate.renderRow().
     */
    private int startOffset;
    private TrackLoader trackLoader;
    /**
     * Label ids derived from lanes as 104 + 5 * (lane - 4); paint() compares leftLabel with
     * placements[0].
     */
    private int leftLabel;
    private int rightLabel;
    /**
     * Opponent's stake decoded from sharedBytes[4..7]; shown on the results panel when
     * placements[0] equals leftLabel.
     */
    private int peerStake;
    /**
     * Selects the draw path in drawFrame(): 0 race view, 1 start gate view, 2 results scene.
     */
    private int subState;
    /**
     * 0 main menu, 1 settings; 2 is handled and drawn like 0.
     */
    private int menuStage;
    /**
     * Milliseconds added from frameDelta during stage 6; nothing here resets it.
     */
    private int countdownTimer;

    // region Initialization

    public RaceScreen() {
        // Both fields start equal, so paint()'s label loop would draw no rows; the right soft key
        // sets them to 136 and 138 before the menu is shown.
        this.soundSetting = 147;
        this.vibrationSetting = 147;
        int playerLane;
        int opponentLane;
        this.screenWidth = Config.width;
        this.screenHeight = Config.height;

        // The client takes the level from the first shared byte; the host keeps its own level.
        if (!hosting) {
            level = sharedBytes[0];
        }

        // Only the first 4 bytes are filled, from sharedBytes[4..7]. The rest of the 10-byte buffer
        // stays zero.
        byte[] stakeBytes = new byte[10];
        System.arraycopy(sharedBytes, 4, stakeBytes, 0, 4);
        this.peerStake = Codec.decodeInt(stakeBytes);
        playerLane = playerSlot;
        opponentLane = sharedBytes[3];
        // The two karts may not share a lane, so the opponent moves to a neighbouring lane: 4 to
        // 5, 5 to 6, 6 to 5, 7 to 6. Any other lane value stays equal.
        if (playerLane == opponentLane) {
            if (opponentLane == 4) {
                opponentLane = 5;
            } else if (opponentLane == 7) {
                opponentLane = 6;
            } else if (opponentLane == 6) {
                opponentLane = 5;
            } else if (opponentLane == 5) {
                opponentLane = 6;
            }
        }

        // Worked example: playerLane 6 gives leftLabel 114 and opponentLane 5 gives rightLabel
        // 109. Stage 13 turns a label back into a lane index with (label - 104) / 5.
        leftLabel = 104 + 5 * (playerLane - 4);
        rightLabel = 104 + 5 * (opponentLane - 4);


        trackLoader = new TrackLoader();
        TrackLoader.begin();
        // The host, and a device whose slot matches sharedBytes[3], pass playerLane first; any
        // other client passes opponentLane first. The same three-way test below picks activeKart
        // and the kart that carries the pointer model.
        if (playerSlot == sharedBytes[3]) {
            trackLoader.load(playerLane, opponentLane);
        } else if (hosting) {
            trackLoader.load(playerLane, opponentLane);
        } else {
            trackLoader.load(opponentLane, playerLane);
        }
        TrackLoader.end();
        loadStep = 10;


        // If any step throws, the rest of this block is skipped and every field it would have set
        // stays null.
        try {
            mapImage = Image.createImage("/Images/7s_GameMap" + (level + 1) + ".png");
            road = TrackLoader.road;
            trackMesh = new Model3D(AssetLoader.load("/7s_Track" + (level + 1) + ".m3g"));
            karts[0] = this.trackLoader.kartA;
            karts[1] = this.trackLoader.kartB;
            if (playerSlot == sharedBytes[3]) {
                activeKart = 0;
                karts[0].addChild(AssetLoader.load("/Models/7s_Pointer.m3g"));
            } else if (hosting) {
                karts[0].addChild(AssetLoader.load("/Models/7s_Pointer.m3g"));
                activeKart = 0;
            } else {
                karts[1].addChild(AssetLoader.load("/Models/7s_Pointer.m3g"));
                activeKart = 1;
            }

            loadStep = 20;
            // Waypoints, animators, the door and physics are built only on the host, which runs
            // the simulation; the client only mirrors positions it receives in packets.
            if (hosting) {
                switch (level) {
                    case 0:
                        camera.setPerspective(37.0f, 0.1f, 1500.0f);
                        // Each track has its own far clip distance, so larger tracks use a longer
                        // view range. level outside 0..3 leaves the projection unchanged.
                        loadWaypoints("/Data_Music/Gen_WayPoint1.txt");
                        break;
                    case 1:
                        camera.setPerspective(37.0f, 0.1f, 2000.0f);
                        loadWaypoints("/Data_Music/Gen_WayPoint2.txt");
                        break;
                    case 2:
                        camera.setPerspective(37.0f, 0.1f, 2250.0f);
                        loadWaypoints("/Data_Music/Gen_WayPoint3.txt");
                        break;
                    case 3:
                        camera.setPerspective(37.0f, 0.1f, 3000.0f);
                        loadWaypoints("/Data_Music/Gen_WayPoint4.txt");
                        break;
                    default:
                        break;
                }

                // leftController drives karts[0] with leftLabel and rightController drives
                // karts[1] with rightLabel; the door animator gets the fixed value 10.
                leftController = new Animator(karts[0], AssetLoader.laneA, leftLabel);
                rightController = new Animator(karts[1], AssetLoader.laneB, rightLabel);
                door = new Model3D(AssetLoader.load("/7s_Door.m3g"));
                doorController = new Animator(door, AssetLoader.laneC, 10);
                physics = new KartPhysics(karts, null);
            } else {
                switch (level) {
                    case 0:
                        camera.setPerspective(37.0f, 0.1f, 1500.0f);
                        break;
                    case 1:
                        camera.setPerspective(37.0f, 0.1f, 2000.0f);
                        break;
                    case 2:
                        camera.setPerspective(37.0f, 0.1f, 2250.0f);
                        break;
                    case 3:
                        camera.setPerspective(37.0f, 0.1f, 3000.0f);
                        break;
                    default:
                        break;
                }
            }

            loadStep = 40;
            startGate = TrackLoader.startGate;
            gatePointer = TrackLoader.gatePointer;
            finishLine = new Model3D(AssetLoader.load("/Models/7s_FinishLine.m3g"));

            loadStep = 60;
            // Tints the last child of the track root using tint index 8 + level. The
            // background colour below is chosen by the same index.
            AssetLoader.tint(road.getChild(road.children.length - 1, 0), 0, 8 + level);
            switch (level) {
                case 0:
                    background.setColor(0x1B477F);
                    break;
                case 1:
                    background.setColor(0x316FE3);
                    break;
                case 2:
                    background.setColor(0x0A6AB7);
                    break;
                case 3:
                    background.setColor(0x211E1A);
                    break;
                default:
                    break;
            }

            // currentCountdown starts as goImage, but case 5 of update() replaces it with
            // threeImage before stage 6 draws anything.
            goImage = Image.createImage("/7s_1.png");
            twoImage = Image.createImage("/7s_2.png");
            threeImage = Image.createImage("/7s_3.png");
            currentCountdown = goImage;
        } catch (Exception ignored) {

        }


        // placements holds two label ids for the results panel; stage 5 makes the first update()
        // run the start setup.
        placements = new int[2];
        raceState = 0;
        stage = 5;
        karts[0].animTime = 0;
        karts[1].animTime = 0;
        cameraMode = 1;
        // playerX and playerZ are still 0 here, so the camera starts at (0, 7, 12 times matrix
        // element 10 of the followed kart) and looks at (0.1, 2, 0.1) until update() moves it.
        camera.setPosition(playerX, 7, playerZ + 12 * karts[activeKart].getMatrixElement(10));
        camera.setTarget(playerX + 0.1f, 2, playerZ + 0.1f);
        loadStep = 73;
        startMillis = System.currentTimeMillis();
    }

    /**
     * Reads the waypoint file with one of five fixed sets of four indices. A new Random picks the
     * set uniformly on each call; only the host branch of the constructor calls this.
     */
    private void loadWaypoints(String name) {
        Random random = new Random();
        switch (random.nextInt(5)) {
            case 0:
                AssetLoader.readWaypoints(this.getClass().getResourceAsStream(name), 0, 1, 2, 3);
                break;
            case 1:
                AssetLoader.readWaypoints(this.getClass().getResourceAsStream(name), 1, 2, 3, 4);
                break;
            case 2:
                AssetLoader.readWaypoints(this.getClass().getResourceAsStream(name), 2, 3, 4, 5);
                break;
            case 3:
                AssetLoader.readWaypoints(this.getClass().getResourceAsStream(name), 3, 4, 2, 1);
                break;
            case 4:
                AssetLoader.readWaypoints(this.getClass().getResourceAsStream(name), 2, 1, 4, 3);
                break;
        }

    }
    // endregion

    public final void handleKey(int key) {
        // Star, pound, fire, 0, 7 and 9 are accepted and do nothing.
        switch (key) {
            case Canvas.KEY_STAR:
                return;
            case Canvas.KEY_POUND:
                return;
            case Canvas.KEY_NUM2:
                // NUM2 steps the mode forward and wraps 6 to 1; NUM8 steps it back and wraps 1 to
                // 6.
                this.cameraMode++;
                if (this.cameraMode == 7) {
                    this.cameraMode = 1;
                }
                return;
            case Canvas.KEY_NUM6:
                // With two karts, NUM6 and NUM4 both swap activeKart between 0 and 1, which
                // changes the kart that the camera and minimap follow.
                if (this.activeKart > 0) {
                    --this.activeKart;
                } else {
                    this.activeKart = 1;
                }
                return;
            case Canvas.KEY_NUM4:
                if (this.activeKart < 1) {
                    ++this.activeKart;
                } else {
                    this.activeKart = 0;
                }
                return;
            case Canvas.KEY_NUM8:
                --this.cameraMode;
                if (this.cameraMode == 0) {
                    this.cameraMode = 6;
                }
                return;
            case -2: // down
                // In the main menu, menuRow wraps within 0..1. On the settings page the wrap is
                // overridden: down always selects row 1 and up always selects row 0.
                if (menuOpen) {
                    ++menuRow;
                    if (menuRow > 1) {
                        menuRow = 0;
                    }
                }
                if (this.menuOpen && this.menuStage == 1) {
                    this.menuRow = 1;
                }
                return;
            case -1: // up
                if (menuOpen) {
                    --menuRow;
                    if (menuRow < 0) {
                        menuRow = 1;
                    }
                }
                if (this.menuOpen && this.menuStage == 1) {
                    this.menuRow = 0;
                }
                return;
            case -3: // left
                // A setting changes only while the menu is open, raceState is 0 and the settings
                // page is shown; row 0 changes sound and row 1 vibration.
                if (menuOpen && this.raceState == 0) {
                    if (menuStage == 1) {
                        if (this.menuRow == 0) {
                            // In settings, soundSetting and vibrationSetting are 0 or 1 and select
                            // labels 9 or 10 in paint(). 0 means on. The wrap keeps each within
                            // 0..1.
                            this.soundSetting--;
                            if (this.soundSetting < 0) {
                                this.soundSetting = 1;
                            }

                            if (this.soundSetting == 0) {
                                Derby.musicOn = true;
                                // Turning the first setting on also starts the audio player. Turning
                                // it off stops it instead.
                                Config.audio.play(1, -1);
                            } else {
                                Derby.musicOn = false;
                                AudioPlayer.stop();
                            }

                        } else {
                            vibrationSetting--;
                            if (vibrationSetting < 0) {
                                vibrationSetting = 1;
                            }
                            if (vibrationSetting == 0) {
                                Derby.vibrationOn = true;
                                Derby.vibrate();
                            } else {
                                Derby.vibrationOn = false;
                            }

                        }
                    }
                }
                return;
            case -4: // right
                if (menuOpen && raceState == 0) {
                    if (menuStage == 1) {
                        if (menuRow == 0) {
                            // Mirrors the left key but steps upward; with only two values, both
                            // directions swap between 0 and 1.
                            ++this.soundSetting;
                            if (soundSetting > 1) {
                                soundSetting = 0;
                            }

                            if (soundSetting == 0) {
                                Derby.musicOn = true;
                                Config.audio.play(1, -1);
                                return;
                            }

                            Derby.musicOn = false;
                            AudioPlayer.stop();
                            return;
                        } else {
                            ++this.vibrationSetting;
                            if (vibrationSetting > 1) {
                                vibrationSetting = 0;
                            }
                            if (vibrationSetting == 0) {
                                Derby.vibrationOn = true;
                                Derby.vibrate();
                            } else {
                                Derby.vibrationOn = false;
                            }
                        }
                    }
                }
                return;
            case -5: // fire
                return;
            case Canvas.KEY_NUM0:
                return;
            case Canvas.KEY_NUM7:
                return;
            case Canvas.KEY_NUM9:
                return;
            case -6: // left soft key
                // In the main menu, the left soft key closes the menu and resumes the race with
                // raceState 1; on the settings page it returns to the main menu with row 1
                // highlighted.
                if (this.menuOpen && (menuStage == 0 || this.menuStage == 2)) {
                    this.menuOpen = false;
                    this.raceState = 1;
                    this.menuStage = 0;
                } else if (menuOpen && menuStage == 1) {
                    raceState = 0;
                    menuStage = 0;
                    menuRow = 1;
                    // While the main menu is shown, soundSetting and vibrationSetting hold the first
                    // label id and the end label id. paint() draws ids 136 and 137 as two rows,
                    // so the stored values must differ by exactly 2.
                    soundSetting = 136;
                    vibrationSetting = 138;
                }
                return;
            case -7: // right soft key
                // During the race, the right soft key opens the main menu. raceState 0 keeps
                // update() out of its race branch, and stage 35 matches no case in update() or
                // paint(), so nothing advances until the menu closes.
                if (raceState != 0 && !menuOpen) {
                    menuRow = 0;
                    soundSetting = 136;
                    vibrationSetting = 138;
                    menuOpen = true;
                    raceState = 0;
                    stage = 35;
                } else if (raceState != 1 && this.menuOpen && this.menuStage == 0) {
                    // Row 0 opens settings after turning the global music and vibration flags into
                    // the 0 (on) or 1 (off) form that paint() expects.
                    switch (this.menuRow) {
                        case 0:
                            this.menuRow = 0;
                            if (Derby.musicOn) {
                                this.soundSetting = 0;
                            } else {
                                this.soundSetting = 1;
                            }
                            if (Derby.vibrationOn) {
                                vibrationSetting = 0;
                            } else {
                                vibrationSetting = 1;
                            }
                            this.menuStage = 1;
                            break;
                        case 1:
                            // Stage 12 makes paint() tear down the session and leave this
                            // screen.
                            stage = 12;
                            break;
                        default:
                            break;
                    }
                } else if (this.stage == 10) {
                    this.stage = 12;
                }
                break;
        }

    }

    // region Game Loop

    public final void update(int keyBits) {
        // These are read before any branch, so updateCamera() in the host's race branch uses
        // positions from before this frame's animator step.
        this.playerX = this.karts[this.activeKart].getX();
        this.playerZ = this.karts[this.activeKart].getZ();

        if (this.raceState == 0) {
            switch (stage) {
                case 7:
                    // Only the host sends the end of the race. Packet type 17 carries both
                    // placements, raceState (0 here) and stage (7), and the client's race branch
                    // copies them and stops mirroring.
                    if (hosting) {
                        byte[] packet = new byte[5];
                        packet[0] = 17;
                        packet[1] = (byte) this.placements[0];
                        packet[2] = (byte) this.placements[1];
                        packet[3] = (byte) this.raceState;
                        packet[4] = (byte) this.stage;
                        BluetoothServer.lastSession.send(packet);
                    }
                    // The finish line moves to a fixed point and its child 4 is hidden. The shared
                    // track then switches to phase 2 and loads that stage for the results scene
                    // drawn in subState 2.
                    this.finishLine.setPosition(450, -2, 275);
                    this.finishLine.setChildRendering(4, 0, false);
                    BaseScreen.track.phase = 2;

                    BaseScreen.track.loadStage();
                    this.subState = 2;
                    this.stage = 13;
                    break;
                case 10:
                    BaseScreen.track.update();
                    break;
                case 13:
                    // Inverts the label formula: placements[0] = 114 gives laneIndex 2, so horseB
                    // is tinted with index 6.
                    int laneIndex = (this.placements[0] - 104) / 5;
                    AssetLoader.tint(BaseScreen.track.horseB.node, 0, 4 + laneIndex);
                    this.stage = 10;
                    break;
                case 5:
                    // Start setup runs once. subState ends at 1 so drawFrame() shows the gate, and
                    // the countdown begins with threeImage.
                    this.stage = 6;
                    this.subState = 0;
                    this.currentCountdown = this.threeImage;
                    this.subState = 1;
                    // finishCount is reset before the race. When the race is running, finishCount 2 ends
                    // it and jumps to stage 7.
                    finishCount = 0;
                    if (hosting) {
                        // setRange is called with (0, 0) on the door animator and with (0, 8) and
                        // (9, 17) on the two kart animators.
                        this.doorController.setRange(0, 0);
                        this.leftController.setRange(0, 8);
                        this.rightController.setRange(9, 17);
                    }
                    this.karts[0].animTime = 1351;
                    this.karts[1].animTime = 1351;
                    // Gate, pointer and finish line transforms are reset before each track's
                    // placement, so the 180 degree rotations below start from a clean matrix.
                    this.startGate.setIdentity();
                    this.gatePointer.setIdentity();
                    this.finishLine.setIdentity();

                    switch (level) {
                        case 0:
                            this.startGate.setPosition(325.0f, 5.0f, 275.0f);
                            this.startGate.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                            this.gatePointer.setPosition(325.0f, 5.0f, 275.0f);
                            this.gatePointer.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                            break;
                        case 1:
                            this.startGate.setPosition(-25.0f, 5.0f, 175.0f);
                            this.gatePointer.setPosition(-25.0f, 5.0f, 175.0f);
                            this.finishLine.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                            break;
                        case 2:
                            this.startGate.setPosition(375.0f, 5.0f, -450.0f);
                            this.startGate.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                            this.gatePointer.setPosition(375.0f, 5.0f, -450.0f);
                            this.gatePointer.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                            break;
                        case 3:
                            this.startGate.setPosition(375.0f, 5.0f, 450.0f);
                            this.startGate.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                            this.gatePointer.setPosition(375.0f, 5.0f, 450.0f);
                            this.gatePointer.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                            break;
                        default:
                            break;
                    }

                    // The finish line is placed under the start position. On track 1 it is turned
                    // 180 degrees instead of the gate.
                    this.finishLine.setPosition(this.startGate.getX(), 0, this.startGate.getZ());
                    camera.setFov(37.0f);
                    camera.setPosition(this.startGate.getX() + 15 * this.startGate.getMatrixElement(2), 10,
                            this.startGate.getZ() - 15 * this.startGate.getMatrixElement(10));
                    camera.setTarget(this.startGate.getX(), 3, this.startGate.getZ());
                    break;
                case 6:
                    // Worked example with frameDelta 100: the timer reads 100..400 with
                    // threeImage, 500..900 with twoImage and 1000..2100 with goImage. Five more
                    // frames raise startOffset to 45, and the frame after that starts the race.
                    if (this.countdownTimer < 2100) {
                        this.countdownTimer += frameDelta;
                        this.karts[0].loopTime(1351, 3000);
                        this.karts[1].loopTime(1351, 3000);
                        if (this.countdownTimer >= 1000) {
                            this.currentCountdown = this.goImage;
                        } else if (this.countdownTimer >= 500) {
                            this.currentCountdown = this.twoImage;
                        } else {
                            this.currentCountdown = this.threeImage;
                        }
                    } else if (this.startOffset < 45) {
                        this.startOffset += 9;
                    } else {
                        // animTime 3001 starts the race animation range; the client loops it with
                        // loopTime(3001, 3800) when it applies a type 11 packet.
                        this.karts[0].animTime = 3001;
                        this.karts[1].animTime = 3001;
                        this.currentCountdown = null;
                        this.raceState = 1;
                        // On the host, rendering stays in sub-state 1 until the left animator
                        // reaches pace 6. The client goes straight to sub-state 0.
                        if (hosting) {
                            this.subState = 1;
                        } else {
                            this.subState = 0;
                        }
                    }
                    // During the countdown, the camera sits 15 units high, 50 units out along the
                    // gate pointer's matrix elements 0 and 10, and looks at the pointer.
                    camera.setPosition(this.gatePointer.getX() + 50 * this.gatePointer.getMatrixElement(0), 15,
                            this.gatePointer.getZ() - 50 * this.gatePointer.getMatrixElement(10));
                    camera.setTarget(this.gatePointer.getX(), 3, this.gatePointer.getZ());
                    break;
                default:
                    return;
            }
        } else {
            byte[] raw = null;
            int i;
            // The client returns at once when no packet has arrived; the host runs this branch on
            // every frame.
            if (!hosting && (raw = Link.inbound.receive()) == null) {
                return;
            }

            // For the client, type 11 carries kart state, and types 17 and 15 carry placements,
            // raceState and stage. Any other type byte, and every host frame, runs the animators.
            if (hosting || raw[0] != 11) {
                if (hosting || raw[0] != 17) {
                    if (hosting || raw[0] != 15) {
                        doorController.update();
                        leftController.update();
                        rightController.update();
                    } else {
                        // Type 15 is applied exactly like type 17.
                        placements[0] = raw[1];
                        placements[1] = raw[2];
                        this.raceState = raw[3];
                        this.stage = raw[4];
                        return;
                    }
                } else {
                    placements[0] = raw[1];
                    placements[1] = raw[2];
                    this.raceState = raw[3];
                    this.stage = raw[4];
                    return;
                }
            } else {
                // Type 11 layout: byte 0 is the type and bytes 1..32 hold eight floats, four per
                // kart in index order: x, z, matrix element 2 and matrix element 10.
                byte[] tail = new byte[32];
                System.arraycopy(raw, 1, tail, 0, tail.length);
                float[] values = Codec.decodeFloats(tail);
                i = 0;
                while (i < 2) {
                    this.karts[i]
                            .setMatrixValues(values[i * 4], values[i * 4 + 1], values[i * 4 + 2], values[i * 4 + 3]);
                    ++i;
                }

                // Read again after the packet is applied, so the camera follows the received
                // position instead of the one read at the top of update().
                this.playerX = this.karts[this.activeKart].getX();
                this.playerZ = this.karts[this.activeKart].getZ();
                this.karts[0].loopTime(3001, 3800);
                this.karts[1].loopTime(3001, 3800);
                updateCamera();
                return;
            }

            // Nothing in the race branch sets subState back to 1, so the start gate view ends for
            // good here.
            if (leftController.pace == 6) {
                this.subState = 0;
            }

            this.updateCamera();
            distance(this.door, this.karts[0]);
            distance(this.door, this.karts[1]);
            i = 0;
            // Walls are checked for each kart before the pair collision. All of this runs before
            // the finish test, so the finishing frame sends no type 11 packet.
            this.physics.checkWalls(this.karts[0]);
            this.physics.checkWalls(this.karts[1]);
            this.physics.collide(this.karts[0], this.karts[1]);
            if (finishCount == 2) {
                this.raceState = 0;
                this.stage = 7;
                return;
            }

            // Builds the type 11 packet that the client branch above reads. encodeFloats must
            // return 32 bytes for the eight values (four bytes each) to fill raw[1..32].
            raw = new byte[33];
            raw[0] = 11;
            float[] state = new float[8];
            while (i < 2) {
                state[i * 4] = this.karts[i].getX();
                state[i * 4 + 1] = this.karts[i].getZ();
                state[i * 4 + 2] = this.karts[i].getMatrixElement(2);
                state[i * 4 + 3] = this.karts[i].getMatrixElement(10);
                ++i;
            }

            System.arraycopy(Codec.encodeFloats(state), 0, raw, 1, 32);
            BluetoothServer.lastSession.send(raw);
            return;
        }
    }
    // endregion

    // region Rendering

    public final void drawFrame() {
        try {
            // Each frame binds the graphics target, clears it to the level's background colour and
            // releases it; any exception drops the frame.
            renderer.bindTarget(graphics);
            renderer.clear(background);
            // The first call only clears the screen and draws no scene.
            if (!started) {
                started = true;
            } else {
                // subState 0 draws the karts before the track. subState 1 draws the track first,
                // then the karts, the start gate row and its pointer.
                if (subState == 0) {
                    this.karts[0].renderChildrenAnimated();
                    this.karts[1].renderChildrenAnimated();
                    this.updateTrack();
                } else if (this.subState == 1) {
                    this.updateTrack();
                    this.karts[0].renderChildrenAnimated();
                    this.karts[1].renderChildrenAnimated();
                    // Track 1 is the only level whose gate is not turned 180 degrees in stage 5,
                    // so renderRow gets false there.
                    boolean flipped = this.level != 1;
                    this.startGate.renderRow(this.gatePointer.getX(), flipped, this.startOffset);
                    this.gatePointer.render();
                } else if (this.subState == 2) {
                    // Results scene: the shared track advances one step and is drawn with the
                    // scenery, road and finish line, without karts.
                    BaseScreen.track.step();
                    TrackLoader.scenery.render();
                    this.road.renderChildren();
                    this.finishLine.render();
                }
            }
            renderer.releaseTarget();
        } catch (Exception e) {
            return;
        }
    }

    private void updateTrack() {
        // Tracks 0 to 2 draw the mesh with renderQuad and fixed values, and track 3 draws the
        // whole mesh. The scenery, finish line and road follow for every level.
        switch (level) {
            case 0:
                trackMesh.renderQuad(150, 150);
                break;
            case 1:
                trackMesh.renderQuad(150, 0);
                break;
            case 2:
                trackMesh.renderQuad(225, 0);
                break;
            case 3:
                trackMesh.render();
                break;
            default:
                break;
        }
        TrackLoader.scenery.render();
        finishLine.render();
        road.renderChildren();
    }

    public final void paint() {
        // The top and bottom strips frame every screen state.
        graphics.drawImage(BaseScreen.track.upStrip, 0, 0, 0);
        graphics.drawImage(BaseScreen.track.downStrip, 0, screenHeight - BaseScreen.track.downStrip.getHeight(), 0);

        if (raceState == 0 && menuOpen) {
            // The arrow region is drawn only while the menu is open and the race is paused.
            graphics.drawRegion(BaseScreen.track.arrowsImage, 7, 0, 8, 17, 0, screenWidth >> 1, screenHeight - BaseScreen.track.arrowsImage.getHeight(), 0);
        }

        if (stage == 6 && currentCountdown != null) {
            graphics.drawImage(currentCountdown, screenWidth >> 1, screenHeight >> 1, 0);
        } else if (stage < 4) {
            font.drawString(132, screenWidth - font.stringWidth(132), screenHeight - 17);
        } else if (stage == 10) {
            // Results panel: a framed box 55 pixels high near the bottom, with column headers 124
            // and 125. Each placement is drawn as a label id, 68 and 53 pixels above the bottom,
            // with positions 1 and 2 in the second column.
            graphics.setColor(0xFFE675);
            graphics.drawRect(2, screenHeight - 83, screenWidth - 4, 55);
            graphics.setColor(0x632625);
            graphics.fillRect(4, screenHeight - 81, screenWidth - 6, 17);
            font.drawString(124, 4, screenHeight - 83);
            font.drawString(125, screenWidth >> 1, screenHeight - 83);
            font.drawString(134, screenWidth - font.stringWidth(134), screenHeight - 17);
            font.drawString(placements[0], 4, screenHeight - 68);
            int shownStake;

            font.drawString(placements[1], 4, screenHeight - 53);
            font.drawNumber(1, (screenWidth >> 1) + (screenHeight >> 4), screenHeight - 68);
            font.drawNumber(2, (screenWidth >> 1) + (screenHeight >> 4), screenHeight - 53);
            // Shows this device's own stake when its horse lost and the opponent's stake when it
            // won, the same rule on host and client.
            if (placements[0] != leftLabel) {
                if (hosting) {
                    shownStake = stake;
                } else {
                    shownStake = stake;
                }
            } else if (!hosting) {
                shownStake = peerStake;
            } else {
                shownStake = peerStake;
            }

            font.drawString(152, 5, screenHeight - 110);
            // The amount comes from Camera.winningsFor with playerSlot - 3 and the chosen stake,
            // and is drawn after label 152 near the top of the panel.
            font.drawNumber(Camera.winningsFor(playerSlot - 3, shownStake), font.stringWidth(152) + (screenWidth >> 2) + 2, screenHeight - 110);
        } else if (this.stage == 12) {
            // The exit runs inside paint(), so it happens on the first frame drawn after stage
            // becomes 12. After release(), this screen must not be drawn again.
            if (hosting) {
                // Host teardown runs only when a server exists: it resets hostPhase, disconnects
                // and closes the link objects, then closes the server.
                if (hostServer != null) {
                    hostPhase = 0;
                    if (BluetoothServer.lastLink != null) {
                        BluetoothServer.lastLink.disconnect();
                    }

                    // This checks lastLink but closes lastSession.
                    if (BluetoothServer.lastLink != null) {
                        BluetoothServer.lastSession.close();
                    }

                    hostServer.close();
                }
            } else {
                // Client teardown resets clientPhase and closes its link if one exists.
                clientPhase = 0;
                if (clientLink != null) {
                    clientLink.close();
                }
            }

            // After the link is closed, the shared track is reset and this screen's assets are
            // released. GameScreen then rebuilds its HUD, starts the loading screen and switches
            // to scene 1.
            BaseScreen.track.reset(4);
            release();
            System.gc();
            GameScreen.createHud();
            GameScreen.loadingScreen.start();
            GameScreen.setScene(1);
        }
        // Race HUD: the map image with two kart dots, a bar with label 162 above the bottom strip,
        // and two small yellow bars at the right.
        if (!menuOpen && raceState == 1) {
            graphics.drawImage(mapImage, -22, -31, 0);
            graphics.setColor(255, 255, 0);
            // World to minimap: x + 1100 and z + 1550 are scaled by 1/25 and shifted to match the
            // map drawn at (-22, -31). For example, a world position of (0, 0) gives a dot at (21,
            // 31). The yellow dot is the other kart, the red dot the followed kart.
            graphics.fillRect((int) ((this.karts[1 - this.activeKart].getX() + 1100) / 25) - 23, (int) ((this.karts[1 - this.activeKart].getZ() + 1550) / 25) - 31, 4, 4);
            graphics.setColor(255, 0, 0);
            graphics.fillRect((int) ((this.playerX + 1100) / 25) - 23, (int) ((this.playerZ + 1550) / 25) - 31, 4, 4);
            graphics.setColor(0x5D3533);
            graphics.fillRect(-2, (screenHeight - BaseScreen.track.downStrip.getHeight()) - 15, screenWidth + 2, 13);
            graphics.setColor(0xFFFEBB);
            graphics.drawRect(-2, (screenHeight - BaseScreen.track.downStrip.getHeight()) - 15, screenWidth + 2, 13);
            font.drawCentered(162, font.stringWidth(162),
                    (screenHeight - BaseScreen.track.downStrip.getHeight()) - 18);
            graphics.setColor(0xFFED5C);
            graphics.fillRect(screenWidth - 12, (screenHeight - BaseScreen.track.downStrip.getHeight()) + 8, 4, 12);
            graphics.fillRect(screenWidth - 6, (screenHeight - BaseScreen.track.downStrip.getHeight()) + 8, 4, 12);
        } else if (menuOpen) {
            switch (this.menuStage) {
                case 0:
                case 2:
                    // Each row sits at y = h/2 - h/8 - h/32 + index * h/16, so with a height of
                    // 320 the rows are at 110 and 130. The highlighted row's filled box and
                    // outline start 3 pixels below the text origin.
                    int index = 0;
                    // Draws the labels from soundSetting up to vibrationSetting (exclusive), one row
                    // each. menuRow picks the highlighted one. With 136/138 this draws two rows.
                    int label = this.soundSetting;
                    while (label < this.vibrationSetting) {
                        if (this.menuRow == index) {
                            graphics.setColor(0x5D3533);
                            graphics.fillRect((screenWidth >> 1) - (font.stringWidth(label) >> 1) - 2,
                                    (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + index * (screenHeight >> 4) + 3,
                                    font.stringWidth(label) + 1, 11);
                            graphics.setColor(0xFFFEBB);
                            graphics.drawRect((screenWidth >> 1) - (font.stringWidth(label) >> 1) - 2,
                                    (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + index * (screenHeight >> 4) + 3,
                                    font.stringWidth(label) + 2, 12);
                            font.drawString(label, (screenWidth >> 1) - (font.stringWidth(label) >> 1),
                                    (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + index * (screenHeight >> 4));
                        } else {
                            font.drawString(label, (screenWidth >>> 1) - (font.stringWidth(label) >> 1),
                                    (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + index * (screenHeight >> 4));
                        }
                        ++label;
                        ++index;
                    }
                    // Labels 19 and 17 are drawn at the bottom left and the bottom right.
                    font.drawString(19, 0, screenHeight - 13);
                    font.drawString(17, screenWidth - 20, screenHeight - 13);
                    break;
                case 1:
                    // With a height of 320, baseY is 130 and the two rows sit at 130 and 160. The
                    // highlight width uses label menuRow + 7, the highlighted row's own name
                    // label.
                    int baseY = (screenHeight >> 1) - 30;
                    font.drawString(19, 0, screenHeight - 17);
                    graphics.setColor(0x632625);
                    graphics.fillRect((screenWidth >> 1) - (font.stringWidth(13) >> 1), (screenHeight >> 3) + 3, font.stringWidth(13) + 2, 15);
                    font.drawString(13, (screenWidth >> 1) - (font.stringWidth(13) >> 1), screenHeight >> 3);
                    int highlightY = this.menuRow == 0 ? baseY : baseY + 30;
                    graphics.setColor(0x290F0E);
                    graphics.fillRoundRect((screenWidth >> 4) - 2, highlightY + 3, font.stringWidth(this.menuRow + 7) + 3, 12, 10, 10);
                    graphics.setColor(0xFFE675);
                    graphics.drawRoundRect((screenWidth >> 4) - 2, highlightY + 3, font.stringWidth(this.menuRow + 7) + 3, 12, 10, 10);
                    font.drawString(7, screenWidth >> 4, baseY);
                    font.drawString(8, screenWidth >> 4, baseY + 30);
                    // Each value draws label 9 for on (0) or label 10 for off (1) in the
                    // right-quarter column.
                    font.drawString(this.soundSetting + 9, (screenWidth >> 1) + (screenWidth >> 2), baseY);
                    font.drawString(this.vibrationSetting + 9, (screenWidth >> 1) + (screenWidth >> 2), baseY + 30);
                    // Arrows bracket the highlighted value; the right arrow is placed after the
                    // width of label 10.
                    graphics.drawRegion(BaseScreen.track.arrowsImage, 0, 5, 6, 8, 0, (screenWidth >> 1) + (screenWidth >> 2) - 8,
                            highlightY + 5, 0);
                    graphics.drawRegion(BaseScreen.track.arrowsImage, 15, 5, 6, 8, 0,
                            (screenWidth >> 1) + (screenWidth >> 2) + font.stringWidth(10) + 2, highlightY + 5, 0);
                    break;
            }
        }
    }
    // endregion

    public final void release() {
        // Drops references to models, animators and images so that System.gc() in paint() can
        // reclaim them; physics, trackMesh and trackLoader are not cleared here.
        this.road = null;
        this.leftController = null;
        this.rightController = null;
        this.gatePointer = null;
        this.door = null;
        this.startGate = null;
        this.karts[0] = null;
        this.karts[1] = null;
        this.finishLine = null;
        this.mapImage = null;
        this.goImage = null;
        this.twoImage = null;
        this.threeImage = null;
        this.currentCountdown = null;
        placements = null;
        // The next bet race gets a new standings table.
        Standings.times = null;
    }

    /**
     * Distance in the x-z plane, ignoring height: the points (0, 0) and (3, 4) give 5.
     */
    private static float distance(Model3D a, Model3D b) {
        float x1 = a.getX();
        float z1 = a.getZ();
        float x2 = b.getX();
        float z2 = b.getZ();
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (z1 - z2) * (z1 - z2));
    }

    private void updateCamera() {
        // Mode 1 chases the kart from 15 units along its matrix elements 2 and 10, at height 9.
        // Modes 3 to 5 offset x by matrix element 0, and mode 3 also offsets z by element 8. Modes
        // 2 and 6 use fixed offsets that ignore the kart's heading.
        if (this.cameraMode == 1) {
            camera.setPosition(this.playerX + 15 * this.karts[this.activeKart].getMatrixElement(2), 9,
                    this.playerZ + 15 * this.karts[this.activeKart].getMatrixElement(10));
            camera.setTarget(this.playerX + 0.1f, 2, this.playerZ + 0.1f);
        } else if (this.cameraMode == 2) {
            camera.setPosition(this.playerX, 9, this.playerZ + 40);
            camera.setTarget(this.playerX, 2, this.playerZ);
        } else if (this.cameraMode == 3) {
            camera.setPosition(this.playerX + 30 * this.karts[this.activeKart].getMatrixElement(0), 10,
                    this.playerZ + 30 * this.karts[this.activeKart].getMatrixElement(8));
            camera.setTarget(this.playerX, 2, this.playerZ + 2);
        } else if (this.cameraMode == 4) {
            camera.setPosition(this.playerX + 30 * this.karts[this.activeKart].getMatrixElement(0), 20,
                    this.playerZ - 20);
            camera.setTarget(this.playerX, 2, this.playerZ + 2);
        } else if (this.cameraMode == 5) {
            camera.setPosition(this.playerX - 30 * this.karts[this.activeKart].getMatrixElement(0), 5,
                    this.playerZ - 30);
            camera.setTarget(this.playerX, 2, this.playerZ + 2);
        } else if (this.cameraMode == 6) {
            // Mode 6 is a high view: 60 units up, 55 back on z and 5 to the side.
            camera.setPosition(this.playerX - 5, 60, this.playerZ - 55);
            camera.setTarget(this.playerX, 0, this.playerZ);
        }

    }
}
