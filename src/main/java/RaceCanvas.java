/*
 * Runs one kart race on a 3D track, plus the screens around it: an intro camera fly-by and
 * countdown, the race, a finish animation, a results panel, a standings table, a track picker and
 * an in-race pause menu with music and vibration settings. update advances the simulation from a
 * key bitmask, drawFrame renders the 3D view and finish overlays, and paint draws the 2D HUD and
 * menus. handleKey reacts to single key presses. All of these branch on the shared state and phase
 * codes (and on screenMode and menuOpen), so a change to one code must be matched in the others.
 * The constructor and the track picker both load per-level data through loadTrackData, and karts
 * return to the start through resetRace. Winning credits the save slot's balance, may unlock the
 * next track and commits the save data.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends BaseScreen {
    /**
     * Holds wall and kart-to-kart collision handling for all four karts and the steering divisors;
     * reset(level) re-initialises it for each track.
     */
    private KartPhysics raceTrack;
    private int screenHeight;
    private int screenWidth;
    /**
     * Road model taken from TrackLoader; pickBackgroundColor tints its last child, so it must be
     * set before that call.
     */
    private Model3D background;
    private float camX;
    private float camZ;
    private TrackLoader modelBank;
    private Animator racer1;
    private Animator racer2;
    private Animator racer3;
    /**
     * Index 0 is the player's kart and indexes 1 to 3 are the opponents driven by racer1 to
     * racer3; every loop over karts assumes exactly these four entries.
     */
    private Model3D[] carModels = new Model3D[4];
    /**
     * Shared by three screens. In the pause menu, optionFrom and optionTo bound a range of font
     * string ids drawn as rows (135 up to but excluding 138 gives three rows). In the settings
     * submenu each is a 0/1 toggle where 0 means on, for music and vibration respectively. On the
     * track picker they are string id bases for the two detail columns.
     */
    private int optionFrom = 147;
    private int optionTo = 147;
    /**
     * Row offset from 0 to 2 that is added to the track picker's string ids; the up and down
     * handlers move it and clamp it.
     */
    private int menuScroll = 0;
    /**
     * Highlighted row: 0 to 2 in the pause menu, 0 or 1 in the settings submenu.
     */
    private int menuIndex;
    /**
     * True while the pause menu or its settings submenu is shown; paint then draws the menu
     * instead of the HUD, and the key handlers give menu keys priority.
     */
    private boolean menuOpen;
    private Image timeIcon;
    private Image bottomBar;
    private Image energyBar;
    private Image speedIcon;
    private Image speedFill;
    private Image whipIcon;
    private Image whipFill;
    private Image energyFill;
    private Image backStrip;
    private Image emptyRect;
    private Image gameMap;
    private Image posImg1;
    private Image posImg2;
    private Image posImg3;
    private Image posImg4;
    private Image posStrip;
    /**
     * During the race this is one of the four place icons, and during the countdown one of the
     * number images; update picks which, and paint draws it.
     */
    private Image currentSprite;
    /**
     * Race clock in milliseconds, summed from frameDelta; raceSeconds is derived from it by
     * integer division by 1000.
     */
    private int elapsedMs;
    /**
     * Separate model kept at the player's kart. Its transform, not the kart's, supplies the camera
     * offset, so rotating it alone swings the camera around the kart.
     */
    private Model3D playerCar;
    /**
     * Moves shadowModel along laneA; each kart's distance to shadowModel ranks the racers for the
     * place icon.
     */
    private Animator shadowAnimator;
    private Model3D shadowModel;
    /**
     * Player speed in world units per second, held between 15 and 30 while racing; each frame the
     * kart moves speed times frameDelta/1000.
     */
    private float speed = 15.0F;
    /**
     * Seconds of boost slowdown left; while it is not negative, speed falls by 1 per second.
     */
    private float boostTimer;
    /**
     * Starts at 1 and counts boosts used; a boost is allowed while it is at most 5, which gives
     * five boosts per race.
     */
    private byte nitroCount = 1;
    /**
     * Pixel width of the drawn whipFill region: 12 at the start, 6 more per boost, 42 after five
     * boosts.
     */
    private int nitroGauge = 12;
    /**
     * Grows by a value derived from avgSpeed at each distance sample; each time it reaches
     * fatigueLimit, one energy point is spent and the excess carries over.
     */
    private int fatigue;
    /**
     * Milliseconds since the last speed sample; distanceSample divided by it gives avgSpeed.
     */
    private double sampleTime;
    /**
     * Distance travelled since the opponents' pace was last re-rolled; compared with lapLength.
     */
    private float distanceSinceCheck;
    private float prevX;
    private float prevZ;
    /**
     * Lap progress, computed as distance along the waypoint legs divided by lapLength. It is drawn
     * as a bar width in pixels, arms the finish check at 95 and stops pace re-rolls at 98.
     */
    private int progressPercent = 0;
    /**
     * Energy from 0 to 100, also drawn as a bar width in pixels. At 30 or below the accelerate
     * keys are ignored, and below 30 the speed drains toward 15.
     */
    private int energy = 100;
    private float distanceSample;
    /**
     * Per-level divisor that turns waypoint distance into progress percent; the same value is the
     * distance between opponent pace re-rolls.
     */
    private float lapLength;
    /**
     * Fatigue needed per energy point: 100 on the first track, rising to 200 on the fourth, so
     * longer tracks drain energy more slowly.
     */
    private float fatigueLimit;
    /**
     * Measured speed in world units per second, truncated to a whole number and capped at 30; it
     * feeds the fatigue formula.
     */
    private float avgSpeed;
    private boolean hitWall;
    private boolean hitCar1;
    private boolean hitCar2;
    private boolean hitCar3;
    private Model3D startLine;
    private Model3D finishLine;
    /**
     * Top-level mode. 0 is pre-race or a menu screen (phase decides which), 1 is racing, 2 means
     * the player has finished and is coasting, 3 moves to results, 4 is the winner's spin, 5 is
     * the snapshot frame, 6 is the anchor animation and 7 is the winner's certificate.
     */
    private byte state;
    /**
     * Sub-step, read mainly while state is 0. 1 to 3 are the intro fly-by, 4 resets, 5 zooms out,
     * 6 orbits, 8 counts down, 9 zooms in and 10 opens the gate. 7 is the results panel, 15 the
     * standings, 16 the track picker, 17 leaves the scene and 20 is paused.
     */
    private int phase;
    /**
     * Distance of the camera from the car along the car's facing. The zoom keys step it by one,
     * within roughly 9 to 31, and the intro and finish phases set it directly.
     */
    private float cameraDistance;
    private float offsetX;
    /**
     * Camera height above the kart; while racing, keys keep it between about 3 and 30.
     */
    private float camHeight;
    private float offsetZ;
    /**
     * Reused counter: the orbit angle in radians during phase 6, and elapsed countdown
     * milliseconds during phase 8.
     */
    private float phaseAngle;
    /**
     * Z coordinate of the start line, taken from laneA[1]; the finish check compares the frame's
     * camera Z against it.
     */
    private float startZ;
    /**
     * Set when the player crosses the finish, so the crossing is recorded only once per race.
     */
    private boolean finishCrossed;
    /**
     * True from a boost press until the boost animation passes 4500; it blocks a second boost in
     * the meantime.
     */
    private boolean boosting;
    private Model3D startMarker;
    private float startX;
    private Image countdown3;
    private Image countdown2;
    private Image countdown1;
    /**
     * Offscreen copy of the 3D view, drawn through offscreenGraphics while finishPending is set;
     * the finish snapshot is cut from it.
     */
    private Image offscreenBuffer;
    private Image lockImage;
    private Graphics offscreenGraphics;
    private Model3D trackModel;
    private Calendar clock;
    private int menuY;
    private Image profileImage;
    /**
     * Track picker selection held as a string id: 62, 67, 72 or 77. It maps to level (id-62)/5,
     * which is 0 to 3.
     */
    private int selectedDistance;
    private Random random;
    /**
     * Corner ornament drawn four times in state 6, using mirror and rotation transforms.
     */
    private Image anchorImage;
    /**
     * anchorX and anchorY give the inset of the anchor images from the screen corners; each grows
     * by 2 pixels per frame in state 6.
     */
    private int anchorX;
    private int anchorY;
    /**
     * 0 is the pause menu list and 1 the settings submenu; paint and the back key treat 2 like 0.
     */
    private int submenuState;
    /**
     * Straight-line distance from the last passed waypoint to the car.
     */
    private float segLength;
    /**
     * Sum of the waypointDist entries for legs already passed; totalDistance is this plus
     * segLength.
     */
    private float lapDistance;
    private float totalDistance;
    /**
     * Index into waypoints of the x of the last passed waypoint; it steps by 2 because entries are
     * x,z pairs.
     */
    private int waypointIndex;
    /**
     * Flat x,z pairs of waypoints around the lap; the last pair repeats the first.
     */
    private int[] waypoints;
    /**
     * Entry i is how far the car must get from the previous waypoint before that waypoint counts
     * as passed. Entry 0 is never read, because waypointSeg starts at 1.
     */
    private int[] waypointDist;
    /**
     * Index into waypointDist of the leg in progress; once it reaches the array length, progress
     * stops updating.
     */
    private int waypointSeg;
    /**
     * Central half of the offscreen buffer, captured once at the finish and shown in states 6 and
     * 7.
     */
    private Image snapshot;
    /**
     * While true, drawFrame renders 3D into the offscreen buffer and shows the previously buffered
     * frame on screen.
     */
    private boolean finishPending;
    /**
     * Selects what drawFrame renders: 0 the full pre-race scene with start gate, 1 the race scene,
     * 2 the results stage, 3 the track picker stage.
     */
    private byte screenMode;
    /**
     * How far the start gate has opened, from 0 to 45; passed to renderRow.
     */
    private int startOffset;
    /**
     * Degrees the player car has spun in the finish animations; state 4 ends at 235 and state 2
     * stops adding at 360.
     */
    private float finishAngle;
    private int phaseTicks;
    /**
     * Range from 1 to 5; each opponent pace adds a random value from 0 to randRange-1.
     */
    private int randRange;
    /**
     * Progress of the intro fly-by phases, increased in proportion to frameDelta.
     */
    private float phaseTimer;
    /**
     * Font string ids of racer names in finishing order, built once every racer has finished.
     */
    private int[] racePositions;

    /**
     * Allocates the offscreen buffer and loads the track, HUD images, kart models and animators,
     * raising loadStep as it goes. On level 0 it lines the karts up for the intro fly-by; other
     * levels jump straight to phase 4. Any exception inside the try block is swallowed, leaving
     * the fields after the failing step null.
     */
    public RaceCanvas() {
        this.phase = 1;
        this.cameraDistance = 0;
        this.camHeight = 0.0F;
        this.menuY = this.screenHeight;
        this.random = Config.sharedRandom;
        this.lapDistance = 0.0F;
        this.totalDistance = 0.0F;
        this.waypointIndex = 0;
        this.waypointSeg = 1;
        this.screenHeight = Config.height;
        this.screenWidth = Config.width;
        // One slot per racer, filled in finishing order; the player's finish writes 4 into the
        // next free slot.
        placements = new int[4];
        this.offscreenBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.offscreenGraphics = this.offscreenBuffer.getGraphics();
        // The track resource name uses level+1, so level 0 loads Track1.
        this.trackModel = new Model3D(AssetLoader.load("/7s_Track" + (BaseScreen.level + 1) + ".m3g"));
        loadStep = 12;
        this.modelBank = new TrackLoader();
        // begin and end bracket the model bank load; the track picker calls the pair again when it
        // restarts.
        TrackLoader.begin();
        loadStep = 20;
        this.modelBank.load();
        TrackLoader.end();
        this.cameraDistance = 10;
        this.camHeight = 0.0F;
        loadStep = 30;
        try {
            BaseScreen.background.setColor(2050947);
            this.bottomBar = (Config.scaleImage(Image.createImage("/Images/7s_Racing_Down.png"), this.screenWidth, 10));
            this.backStrip = (Config.scaleImage(Image.createImage("/Images/7s_backStrip.png"), this.screenWidth, 30));
            loadStep = 35;
            this.timeIcon = Image.createImage("/Images/7s_Time.png");
            this.energyBar = Image.createImage("/Images/7s_Energy_Distance.png");
            this.speedIcon = Image.createImage("/Images/7s_Speed.png");
            this.speedFill = Image.createImage("/Images/7s_Speedfill.png");
            this.whipIcon = Image.createImage("/Images/7s_whip.png");
            loadStep = 40;
            this.whipFill = Image.createImage("/Images/7s_whipfill.png");
            this.energyFill = Image.createImage("/Images/7s_energyFill.png");
            Image.createImage("/Images/7s_distanceFill.png");
            this.emptyRect = Image.createImage("/Images/7s_emptyRect.png");
            this.posImg1 = Image.createImage("/Images/7s_posImg1.png");
            this.posImg2 = Image.createImage("/Images/7s_posImg2.png");
            this.posImg3 = Image.createImage("/Images/7s_posImg3.png");
            this.posImg4 = Image.createImage("/Images/7s_posImg4.png");
            this.posStrip = Image.createImage("/Images/7s_posStrip.png");
            loadStep = 45;
            this.countdown3 = Image.createImage("/7s_3.png");
            this.countdown2 = Image.createImage("/7s_2.png");
            this.countdown1 = Image.createImage("/7s_1.png");
            this.profileImage = Image.createImage("/7s_Profile.png");
            this.anchorImage = Image.createImage("/7s_Anchor.png");
            this.lockImage = Image.createImage("/7s_Lock.png");
            this.currentSprite = this.countdown3;
            this.background = TrackLoader.road;
            loadStep = 50;
            this.pickBackgroundColor();
            this.loadTrackData();
            // The four karts come from the model bank; index 0 becomes the player's and gets the
            // pointer and particle children below.
            this.carModels[0] = this.modelBank.kartA;
            this.carModels[1] = this.modelBank.kartB;
            this.carModels[2] = this.modelBank.kartC;
            this.carModels[3] = this.modelBank.kartD;
            this.playerCar = new Model3D(AssetLoader.load("/7s_Door.m3g"));
            this.finishLine = new Model3D(AssetLoader.load("/Models/7s_FinishLine.m3g"));
            // Each opponent animator drives one kart along its own lane array, whose content
            // loadWaypoints filled.
            this.racer1 = new Animator(this.carModels[1], AssetLoader.laneA, 1);
            this.racer2 = new Animator(this.carModels[2], AssetLoader.laneB, 2);
            this.racer3 = new Animator(this.carModels[3], AssetLoader.laneC, 3);
            // These extra children sit past index 2 on the player's kart. resetRace hides children
            // from index 3 onward, and phase 10 shows them again when the race starts.
            this.carModels[0].addChild(AssetLoader.load("/Models/7s_Pointer.m3g"));
            this.carModels[0].addChild(AssetLoader.load("/Models/7s_Particles.m3g"));
            this.raceTrack = new KartPhysics(this.carModels, this.playerCar);
            this.raceTrack.reset(BaseScreen.level);
            loadStep = 55;
            // Built on the same node as playerCar. Its animator moves it along laneA, so it serves
            // as the reference point for ranking.
            this.shadowModel = new Model3D(this.playerCar.node);
            this.shadowAnimator = new Animator(this.shadowModel, AssetLoader.laneA, 10);
        } catch (Exception ex) {
        }
        this.startLine = TrackLoader.startGate;
        this.startMarker = TrackLoader.gatePointer;
        loadStep = 60;
        // Level 0 lines the karts up at x=60, 13 units apart in z, and leaves phase at 1 so update
        // plays the fly-by.
        if (BaseScreen.level == 0) {
            this.carModels[1].setPosition(60.0F, 0.0F, -7.0F);
            this.carModels[0].setPosition(60.0F, 0.0F, -20.0F);
            this.carModels[2].setPosition(60.0F, 0.0F, -33.0F);
            this.carModels[3].setPosition(60.0F, 0.0F, -46.0F);
            this.state = 0;
            this.carModels[0].animTime = 0;
            this.carModels[1].animTime = 0;
            this.carModels[2].animTime = 0;
            this.carModels[3].animTime = 0;
            this.startLine.setPosition(325.0F, 5.0F, 275.0F);
            this.startLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            this.startMarker.setPosition(325.0F, 5.0F, 275.0F);
            this.startMarker.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            this.playerCar.setPosition(this.carModels[0].getX(),
                    this.carModels[0].getY() + 8.0F, this.carModels[0].getZ());
            camera.setPosition(this.playerCar.getX() + 20.0F, 7.0F,
                    this.playerCar.getZ());
            camera.setTarget(this.playerCar.getX(), -5.0F,
                    this.playerCar.getZ());
        } else {
            // Phase 4 makes the next update call resetRace and begin the zoom-out, skipping the
            // fly-by.
            this.phase = 4;
            this.offsetX = this.cameraDistance * this.playerCar.getMatrixElement(2);
            this.offsetZ = this.cameraDistance * this.playerCar.getMatrixElement(10);
        }
        loadStep = 65;
        // nextInt() % 5 lies between -4 and 4, so the absolute value plus one gives 1 to 5.
        this.randRange = Math.abs(this.random.nextInt() % 5) + 1;
        this.startZ = AssetLoader.laneA[1];
        loadStep = 73;
        startMillis = System.currentTimeMillis();
    }

    /**
     * Picks one of four variants at random and keeps the road tint and the clear colour matched.
     * Variant v tints the road's last child with index v+8 and sets the background colour listed
     * for v.
     */
    private void pickBackgroundColor() {
        int variant = Config.sharedRandom.nextInt(4);
        AssetLoader.tint(this.background.getChild(
                this.background.children.length - 1, 0), 0, variant + 8);
        switch (variant) {
        case 0:
            BaseScreen.background.setColor(1787775);
            break;
        case 1:
            BaseScreen.background.setColor(3239907);
            break;
        case 2:
            BaseScreen.background.setColor(682679);
            break;
        case 3:
            BaseScreen.background.setColor(2170394);
            break;
        }
    }

    /**
     * Sets everything that differs per level: camera far plane (1000 up to 1950), waypoint
     * resource, lapLength, fatigueLimit, minimap image and waypoint tables. For a level outside 0
     * to 3, mapPath stays null, createImage throws and the catch leaves gameMap unchanged.
     */
    private void loadTrackData() {
        String mapPath = null;
        switch (BaseScreen.level) {
        case 0:
            camera.setPerspective(60.0F, 0.1F, 1000.0F);
            this.loadWaypoints("/Data_Music/Gen_WayPoint1.txt");
            // Worked example: the level 0 legs add up to 1850 units, and 1850/19 gives a progress
            // of about 97 once all seven are passed.
            this.lapLength = 19.0F;
            this.fatigueLimit = 100.0F;
            mapPath = "/Images/7s_GameMap1.png";
            // The first pair (325, 275) is where resetRace puts the level 0 start line, so the lap
            // begins and ends there.
            this.waypoints = new int[] { 325, 275, 326, 375, 150, 550, -25, 375,
                    -25, -75, 150, -250, 326, -75, 325, 275 };
            // The first leg counts as passed once the car is more than 110 units from (325, 275);
            // the next waypoint, (326, 375), is about 100 away.
            this.waypointDist = new int[] { 0, 110, 235, 235, 450, 235, 235,
                    350 };
            break;
        case 1:
            camera.setPerspective(60.0F, 0.1F, 1300.0F);
            this.loadWaypoints("Data_Music/Gen_WayPoint2.txt");
            this.lapLength = 26.0F;
            this.fatigueLimit = 130.0F;
            mapPath = "/Images/7s_GameMap2.png";
            this.waypointIndex = 0;
            this.waypointSeg = 1;
            this.waypointIndex = 0;
            this.waypointSeg = 1;
            this.waypoints = new int[] { -27, 175, -25, -375, 150, -550, 325,
                    -375, 325, 375, 150, 550, -25, 375, -27, 175 };
            this.waypointDist = new int[] { 0, 550, 247, 247, 750, 247, 247,
                    200 };
            break;
        case 2:
            camera.setPerspective(60.0F, 0.1F, 1550.0F);
            this.loadWaypoints("/Data_Music/Gen_WayPoint3.txt");
            this.lapLength = 33.0F;
            this.fatigueLimit = 150.0F;
            mapPath = "/Images/7s_GameMap3.png";
            this.waypointSeg = 1;
            this.waypointIndex = 0;
            this.waypoints = new int[] { 367, -450, 375, 550, 225, 700, 75, 550,
                    75, -550, 225, -700, 375, -550, 367, -450 };
            this.waypointDist = new int[] { 0, 1000, 393, 393, 1100, 393, 393,
                    100 };
            break;
        case 3:
            camera.setPerspective(60.0F, 0.1F, 1950.0F);
            this.loadWaypoints("/Data_Music/Gen_WayPoint4.txt");
            mapPath = "/Images/7s_GameMap4.png";
            this.lapLength = 40.0F;
            this.fatigueLimit = 200.0F;
            this.waypointSeg = 1;
            this.waypointIndex = 0;
            // Level 3 has eleven waypoint pairs and therefore eleven waypointDist entries, one per
            // leg index.
            this.waypoints = new int[] { 372, 450, 375, 550, 263, 694, 95, 624,
                    -454, -327, -462, -459, -364, -547, 186, -694, 315, -668,
                    375, -550, 372, 450 };
            this.waypointDist = new int[] { 0, 100, 196, 196, 1100, 196, 196,
                    570, 196, 196, 1000 };
            break;
        }
        try {
            this.gameMap = Image.createImage(mapPath);
        } catch (Exception ex) {
        }
    }

    /**
     * Rolls 0 to 4 to choose one of five argument sets for AssetLoader.readWaypoints, read from
     * the given resource. It then sets startX 5 units to one side of the first value of laneA,
     * laneB or laneC. In every case, level 1 uses the opposite side from the other levels.
     */
    private void loadWaypoints(String path) {
        switch (this.random.nextInt(5)) {
        case 0:
            AssetLoader.readWaypoints(this.getClass().getResourceAsStream(path),
                    0, 1, 2, 0);
            if (BaseScreen.level != 1) {
                this.startX = AssetLoader.laneC[0] + 5;
            } else {
                this.startX = AssetLoader.laneC[0] - 5;
            }
            break;
        case 1:
            AssetLoader.readWaypoints(this.getClass().getResourceAsStream(path),
                    1, 2, 3, 0);
            if (BaseScreen.level == 1) {
                this.startX = AssetLoader.laneA[0] + 5;
            } else {
                this.startX = AssetLoader.laneA[0] - 5;
            }
            break;
        case 2:
            AssetLoader.readWaypoints(this.getClass().getResourceAsStream(path),
                    0, 1, 3, 0);
            if (BaseScreen.level == 1) {
                this.startX = AssetLoader.laneB[0] - 5;
            } else {
                this.startX = AssetLoader.laneB[0] + 5;
            }
            break;
        case 3:
            AssetLoader.readWaypoints(this.getClass().getResourceAsStream(path),
                    0, 2, 3, 0);
            if (BaseScreen.level == 1) {
                this.startX = AssetLoader.laneA[0] - 5;
            } else {
                this.startX = AssetLoader.laneA[0] + 5;
            }
            break;
        case 4:
            AssetLoader.readWaypoints(this.getClass().getResourceAsStream(path),
                    2, 3, 1, 0);
            if (BaseScreen.level == 1) {
                this.startX = AssetLoader.laneC[0] + 5;
            } else {
                this.startX = AssetLoader.laneC[0] - 5;
            }
            break;
        }
    }

    /**
     * Handles one key code. The same code does different things depending on state, phase,
     * menuOpen and submenuState, tested in order so the first matching branch wins.
     */
    public final void handleKey(int key) {
        switch (key) {
        // Confirm key. It moves from the certificate to results, from results to standings, from
        // the intro to the race start, from the picker into a new race, and from standings to the
        // picker. While racing it opens the pause menu, and inside the menu it activates the
        // highlighted entry.
        case -7:
            if (this.state == 7) {
                this.screenMode = 2;
                this.state = 3;
            } else if (this.state == 0 && this.phase == 7) {
                this.phase = 15;
                this.screenMode = 2;
                AudioPlayer.stop();
                AudioPlayer.current = 0;
            } else if (this.state == 0 && this.phase < 5) {
                this.phase = 4;
            } else if (this.phase == 16) {
                // Example: selectedDistance 72 gives level 2, which starts only if the slot has at
                // least 3 tracks unlocked.
                BaseScreen.level = (this.selectedDistance - 62) / 5;
                if (BaseScreen.level + 1 <= GameLoop.unlocked[BaseScreen.saveSlot]) {
                    track.phase = 7;
                    GameScreen.createHud();
                    GameScreen.loadingScreen.start();
                    try {
                        // Reloads the level data and clears every race counter, including those
                        // resetRace does not touch. Phase 4 then makes update call resetRace for
                        // the new track.
                        this.loadTrackData();
                        this.finishCrossed = false;
                        this.snapshot = null;
                        track.reset(3);
                        System.gc();
                        BaseScreen.loadStep = 10;
                        this.screenMode = 0;
                        TrackLoader.begin();
                        TrackLoader.end();
                        this.anchorX = 0;
                        this.anchorY = 0;
                        BaseScreen.loadStep = 20;
                        BaseScreen.raceSeconds = 0;
                        this.pickBackgroundColor();
                        this.camHeight = 9.0F;
                        this.distanceSample = 0.0F;
                        this.waypointSeg = 1;
                        this.waypointIndex = 0;
                        this.progressPercent = 0;
                        this.energy = 100;
                        this.fatigue = 0;
                        BaseScreen.raceSeconds = 0;
                        this.elapsedMs = 0;
                        this.sampleTime = 0.0;
                        this.speed = 15.0F;
                        this.segLength = 0.0F;
                        this.lapDistance = 0.0F;
                        this.totalDistance = 0.0F;
                        this.hitCar3 = false;
                        this.hitCar2 = false;
                        this.hitCar1 = false;
                        this.hitWall = false;
                        BaseScreen.loadStep = 30;
                        BaseScreen.loadStep = 40;
                        finishCount = 0;
                        // Clears the finishing order and times, so the next race's standings start
                        // empty.
                        for (int i = 0; i < 4; i++) {
                            placements[i] = 0;
                            raceTimes[i] = 0;
                        }
                        this.startZ = AssetLoader.laneA[1];
                        this.nitroCount = 1;
                        this.nitroGauge = 12;
                        this.boosting = false;
                        // Points the animators back at the lane arrays that loadWaypoints has just
                        // refilled.
                        this.shadowAnimator.setPath(AssetLoader.laneA);
                        this.racer1.setPath(AssetLoader.laneA);
                        this.racer2.setPath(AssetLoader.laneB);
                        this.racer3.setPath(AssetLoader.laneC);
                        BaseScreen.loadStep = 50;
                        this.raceTrack.reset(BaseScreen.level);
                        BaseScreen.loadStep = 60;
                        this.randRange = Math
                                .abs(this.random.nextInt() % 5) + 1;
                        this.trackModel = new Model3D(AssetLoader
                                .load(new StringBuffer()
                                        .append("/7s_Track").append(
                                                BaseScreen.level + 1)
                                        .append(".m3g").toString()));
                        if (BaseScreen.level == 0) {
                            this.carModels[1].setPosition(60.0F, 0.0F, -10.0F);
                            this.carModels[0].setPosition(60.0F, 0.0F, -20.0F);
                            this.carModels[2].setPosition(60.0F, 0.0F, -30.0F);
                            this.carModels[3].setPosition(60.0F, 0.0F, -40.0F);
                            this.state = 0;
                            this.carModels[0].animTime = 0;
                            this.carModels[1].animTime = 0;
                            this.carModels[2].animTime = 0;
                            this.carModels[3].animTime = 0;
                            this.phase = 4;
                        } else {
                            this.phase = 4;
                            this.state = 0;
                            this.offsetX = (this.cameraDistance * this.playerCar
                                    .getMatrixElement(2));
                            this.offsetZ = (this.cameraDistance * this.playerCar
                                    .getMatrixElement(10));
                        }
                        BaseScreen.loadStep = 73;
                        BaseScreen.startMillis = System.currentTimeMillis();
                    } catch (Exception ex) {
                    }
                }
            } else if (this.phase == 15) {
                // From standings to the track picker, with the first track selected and the picker
                // panel starting below the screen.
                this.phase = 16;
                this.screenMode = 3;
                this.selectedDistance = 62;
                this.optionFrom = 58;
                this.optionTo = 63;
                this.menuY = this.screenHeight;
                try {
                    track.phase = 3;
                    track.loadStage();
                } catch (Exception ex) {
                }
            } else if (this.state == 1 && !this.menuOpen) {
                this.menuIndex = 0;
                this.optionFrom = 135;
                this.optionTo = 138;
                this.menuOpen = true;
                this.state = 0;
                this.phase = 20;
            } else if (this.menuOpen && this.submenuState == 0) {
                // Pause menu entries: 0 restarts the current track, 1 opens settings, 2 quits.
                switch (this.menuIndex) {
                case 0:
                    AudioPlayer.stop();
                    this.nitroCount = 1;
                    this.nitroGauge = 12;
                    this.elapsedMs = 0;
                    this.screenMode = 0;
                    this.resetRace();
                    this.menuOpen = false;
                    this.state = 0;
                    // Restart goes straight to the zoom-out phase, so the staggered animation
                    // times set in phase 4 are skipped.
                    this.phase = 5;
                    this.cameraDistance = 10;
                    this.camHeight = 9.0F;
                    this.phaseAngle = 50.0F;
                    this.energy = 100;
                    this.progressPercent = 0;
                    this.speed = 15.0F;
                    this.boostTimer = 0.0F;
                    this.hitWall = false;
                    this.hitCar1 = false;
                    this.hitCar2 = false;
                    this.hitCar3 = false;
                    break;
                case 1:
                    // Opening settings turns the two flags into 0/1 toggles (0 meaning on) and
                    // highlights the music row.
                    this.menuIndex = 0;
                    if (Derby.musicOn) {
                        this.optionFrom = 0;
                    } else {
                        this.optionFrom = 1;
                    }
                    if (Derby.vibrationOn) {
                        this.optionTo = 0;
                    } else {
                        this.optionTo = 1;
                    }
                    this.submenuState = 1;
                    break;
                case 2:
                    this.state = 0;
                    // Phase 17 makes the next paint release this screen and switch to scene 1.
                    this.phase = 17;
                    this.menuOpen = false;
                    break;
                }
            }
            break;
        case -6:
            // Back key. From the pause menu it resumes racing; from settings it returns to the
            // pause menu with settings highlighted; on the picker it leaves the scene.
            if (this.menuOpen && (this.submenuState == 0 || this.submenuState == 2)) {
                this.menuOpen = false;
                this.state = 1;
                this.submenuState = 0;
            } else if (this.menuOpen && this.submenuState == 1) {
                this.state = 0;
                this.submenuState = 0;
                this.menuIndex = 1;
                this.optionFrom = 135;
                this.optionTo = 138;
            } else if (this.phase == 16) {
                this.phase = 17;
            }
            break;
        case -5:
        // Boost key; 53 is KEY_NUM5 in MIDP. Example: at speed 25 a boost adds 8, giving 33, which
        // is capped at 30, and boostTimer then drains it by 1 per second for 8 seconds.
        case 53:
            if (this.nitroCount <= 5 && !this.boosting
                    && this.state == 1) {
                this.nitroCount++;
                this.nitroGauge += 6;
                this.boostTimer = 8.0F;
                this.speed += 8.0F;
                if (this.speed >= 30.0F) {
                    this.speed = 30.0F;
                }
                this.boosting = true;
            }
            break;
        case -4:
            if (this.state == 0 && this.phase == 16) {
                // The picker cycles 62, 67, 72, 77 and back to 62. The stage phase follows as 3
                // plus the level, and the preview is reloaded.
                this.selectedDistance += 5;
                if (this.selectedDistance > 77) {
                    this.selectedDistance = 62;
                }
                this.optionTo = this.selectedDistance + 1;
                this.menuScroll = 0;
                track.phase = 3 + (this.selectedDistance - 62) / 5;
                track.loadStage();
            } else if (this.state == 0 && this.menuOpen
                    && this.submenuState == 1) {
                // In settings, left and right flip the highlighted toggle and apply it at once:
                // music starts or stops, and turning vibration on gives a test vibration.
                if (this.menuIndex == 0) {
                    this.optionFrom++;
                    if (this.optionFrom > 1) {
                        this.optionFrom = 0;
                    }
                    if (this.optionFrom == 0) {
                        Derby.musicOn = true;
                        Config.audio.play(2, -1);
                    } else {
                        Derby.musicOn = false;
                        AudioPlayer.stop();
                    }
                } else {
                    this.optionTo++;
                    if (this.optionTo > 1) {
                        this.optionTo = 0;
                    }
                    if (this.optionTo == 0) {
                        Derby.vibrationOn = true;
                        Derby.vibrate();
                    } else {
                        Derby.vibrationOn = false;
                    }
                }
            }
            break;
        case -3:
            if (this.state == 0 && this.phase == 16) {
                this.selectedDistance -= 5;
                if (this.selectedDistance < 62) {
                    this.selectedDistance = 77;
                }
                this.optionTo = this.selectedDistance + 1;
                this.menuScroll = 0;
                track.phase = 3 + (this.selectedDistance - 62) / 5;
                track.loadStage();
            } else if (this.state == 0 && this.menuOpen
                    && this.submenuState == 1) {
                if (this.menuIndex == 0) {
                    this.optionFrom--;
                    if (this.optionFrom < 0) {
                        this.optionFrom = 1;
                    }
                    if (this.optionFrom == 0) {
                        Derby.musicOn = true;
                        Config.audio.play(2, -1);
                    } else {
                        Derby.musicOn = false;
                        AudioPlayer.stop();
                    }
                } else {
                    this.optionTo--;
                    if (this.optionTo < 0) {
                        this.optionTo = 1;
                    }
                    if (this.optionTo == 0) {
                        Derby.vibrationOn = true;
                        Derby.vibrate();
                    } else {
                        Derby.vibrationOn = false;
                    }
                }
            }
            break;
        case -2:
            // Down moves the pause highlight with wrap over three rows, swaps between the two
            // settings rows, or scrolls the picker details up to offset 2.
            if (this.menuOpen && this.submenuState == 0) {
                this.menuIndex++;
                if (this.menuIndex > 2) {
                    this.menuIndex = 0;
                }
            } else if (this.menuOpen && this.submenuState == 1) {
                if (this.menuIndex == 0) {
                    this.menuIndex = 1;
                } else {
                    this.menuIndex = 0;
                }
            } else if (this.state == 0 && this.phase == 16) {
                this.menuScroll++;
                if (this.menuScroll > 2) {
                    this.menuScroll = 2;
                }
            }
            break;
        case -1:
            // Up mirrors the down handler: it wraps to row 2 below 0 and clamps the picker scroll
            // at 0.
            if (this.menuOpen && this.submenuState == 0) {
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = 2;
                }
            } else if (this.menuOpen && this.submenuState == 1) {
                if (this.menuIndex == 0) {
                    this.menuIndex = 1;
                } else {
                    this.menuIndex = 0;
                }
            } else if (this.state == 0 && this.phase == 16) {
                this.menuScroll--;
                if (this.menuScroll < 0) {
                    this.menuScroll = 0;
                }
            }
            break;
        }
    }

    /**
     * Advances one frame using a key bitmask. While racing it handles speed, steering, camera,
     * movement, fatigue, ranking, collisions, the finish check and waypoint progress, in that
     * order. In other states it runs the intro and countdown phases or the finish and results
     * transitions.
     */
    public final void update(int keys) {
        // Captures the car position before this frame's movement; the camera and the waypoint
        // distance both use these values.
        this.camX = this.playerCar.getX();
        this.camZ = this.playerCar.getZ();
        if (this.state == 1) {
            // Accelerate only when bit 0x1 or 0x40 is set and energy is above 30. Otherwise the
            // brake bits lower speed by 0.5 per frame, down to the floor of 15.
            if (((keys & 0x1) == 0 && (keys & 0x40) == 0)
                    || this.energy <= 30 || this.state == 0) {
                if (((keys & 0x2) != 0 || (keys & 0x1000) != 0)
                        && this.state != 0) {
                    if (this.speed > 15.0F) {
                        this.speed -= 0.5F;
                    } else {
                        this.speed = 15.0F;
                    }
                    BaseScreen.currentSpeed = (int) this.speed;
                }
            } else {
                // Acceleration adds 1 per frame, so from 15 the top speed of 30 is reached in 15
                // frames. Against a wall, speed falls by 0.5 instead.
                if (this.speed < 30.0F && !this.hitWall) {
                    this.speed += 1.0F;
                } else if (this.speed < 30.0F && this.hitWall) {
                    this.speed -= 0.5F;
                } else if (this.energy < 30 && this.speed > 15.0F) {
                    this.speed -= 0.5F;
                }
                BaseScreen.currentSpeed = (int) this.speed;
            }
            // Steering turns both the kart and playerCar by frameDelta divided by a divisor, so
            // the turn rate scales with frame time. The offsets are then recomputed so the camera
            // stays behind.
            if (((keys & 0x4) != 0 || (keys & 0x100) != 0)
                    && this.state != 0) {
                this.carModels[0].turnLeft((frameDelta
                        / this.raceTrack.leftTurnDivisor));
                this.playerCar.turnLeft((frameDelta
                        / this.raceTrack.leftTurnDivisor));
                this.offsetX = (this.cameraDistance * this.playerCar
                        .getMatrixElement(2));
                this.offsetZ = (this.cameraDistance * this.playerCar
                        .getMatrixElement(10));
            } else if (((keys & 0x8) != 0 || (keys & 0x400) != 0)
                    && this.state != 0) {
                this.carModels[0].turnRight((frameDelta
                        / this.raceTrack.rightTurnDivisor));
                this.playerCar.turnRight((frameDelta
                        / this.raceTrack.rightTurnDivisor));
                this.offsetX = (this.cameraDistance * this.playerCar
                        .getMatrixElement(2));
                this.offsetZ = (this.cameraDistance * this.playerCar
                        .getMatrixElement(10));
            }
            if ((keys & 0x4000) != 0 && this.camHeight > 3.0F) {
                this.camHeight -= 0.3F;
            }
            if ((keys & 0x8000) != 0 && this.camHeight <= 30.0F) {
                this.camHeight += 0.3F;
            }
            // These bits rotate only playerCar, which orbits the camera around the kart without
            // steering it.
            if ((keys & 0x800) != 0) {
                this.playerCar.turnRight(4.0F);
                this.offsetX = (this.cameraDistance * this.playerCar
                        .getMatrixElement(2));
                this.offsetZ = (this.cameraDistance * this.playerCar
                        .getMatrixElement(10));
            }
            if ((keys & 0x2000) != 0) {
                this.playerCar.turnLeft(4.0F);
                this.offsetX = (this.cameraDistance * this.playerCar
                        .getMatrixElement(2));
                this.offsetZ = (this.cameraDistance * this.playerCar
                        .getMatrixElement(10));
            }
            // Zoom bits step the camera distance by one per frame and recompute the offsets at
            // once.
            if ((keys & 0x80) != 0 && this.cameraDistance <= 30) {
                this.cameraDistance++;
                this.offsetX = (this.cameraDistance * this.playerCar
                        .getMatrixElement(2));
                this.offsetZ = (this.cameraDistance * this.playerCar
                        .getMatrixElement(10));
            } else if ((keys & 0x20) != 0 && this.cameraDistance >= 10) {
                this.cameraDistance--;
                this.offsetX = (this.cameraDistance * this.playerCar
                        .getMatrixElement(2));
                this.offsetZ = (this.cameraDistance * this.playerCar
                        .getMatrixElement(10));
            }
            // While boosting, animTime runs forward from at least 3800, and boosting ends once it
            // passes 4500. Otherwise the 3001 to 3800 drive loop plays; animEnd is always 3800
            // there, because that branch runs only when not boosting.
            int animEnd = this.boosting ? 4550 : 3800;
            if (this.boosting) {
                this.carModels[0].animTime += frameDelta;
                if (this.carModels[0].animTime <= 3800) {
                    this.carModels[0].animTime = 3800;
                } else if (this.carModels[0].animTime > 4500) {
                    this.boosting = false;
                }
            } else {
                this.carModels[0].loopTime(3001, animEnd);
            }
            // playerCar is placed 5 units back along the kart's transform elements 2 and 10, at
            // ground level.
            this.playerCar
                    .setPosition((this.carModels[0].getX() - 5.0F
                            * this.carModels[0].getMatrixElement(2)), 0.0F,
                            (this.carModels[0].getZ() - 5.0F
                                    * this.carModels[0].getMatrixElement(10)));
            this.shadowAnimator.update();
            this.racer1.update();
            this.racer2.update();
            this.racer3.update();
            camera.setPosition(this.camX + this.offsetX, this.carModels[0].getY()
                    + this.camHeight, this.camZ + this.offsetZ);
            camera.setTarget(this.camX, 0.0F, this.camZ);
            this.elapsedMs += frameDelta;
            BaseScreen.raceSeconds = (this.elapsedMs / 1000);
            // Example: speed 20 over a 50 ms frame moves the kart 1 unit.
            float dist = (this.speed * (frameDelta / 1000.0F));
            this.carModels[0].moveForward(dist);
            this.sampleTime += frameDelta;
            float x = this.carModels[0].getX();
            float z = this.carModels[0].getZ();
            // Distance comes from the kart's real position change since the previous frame, not
            // from the requested move.
            float moved = (float) Math.sqrt((x - this.prevX)
                    * (x - this.prevX) + (z - this.prevZ)
                    * (z - this.prevZ));
            this.prevX = x;
            this.prevZ = z;
            this.distanceSample += moved;
            this.distanceSinceCheck += moved;
            // After each lapLength of travel, opponents that have not finished re-roll their pace:
            // 28 plus 0 to randRange-1 (27 plus that for racer3). Re-rolls stop once progress
            // reaches 98.
            if (this.progressPercent < 98
                    && this.distanceSinceCheck > this.lapLength) {
                this.distanceSinceCheck = 0.0F;
                if (!this.racer1.done) {
                    this.racer1.pace = (28 + this.random
                            .nextInt(this.randRange));
                }
                if (!this.racer2.done) {
                    this.racer2.pace = (28 + this.random
                            .nextInt(this.randRange));
                }
                if (!this.racer3.done) {
                    this.racer3.pace = (27 + this.random
                            .nextInt(this.randRange));
                }
            }
            // Every 5 units of travel, speed is sampled as units per millisecond times 1000,
            // giving units per second. Example: 5 units in 250 ms gives 20.
            if (this.distanceSample >= 5.0F && this.progressPercent <= 100) {
                this.avgSpeed = (float) (this.distanceSample / this.sampleTime);
                this.avgSpeed = (int) (this.avgSpeed * 1000.0F);
                if (this.avgSpeed > 30.0F) {
                    this.avgSpeed = 30.0F;
                }
                this.sampleTime = 0.0;
                this.distanceSample = 0.0F;
                // Fatigue grows by floor(e^(3.2 + 0.0065 × avgSpeed)): about 29 at speed 30 and
                // about 27 at speed 15. With a limit of 100, one energy point is spent roughly
                // every fourth sample, or every 20 units.
                int progress = this.fatigue;
                float sampleSpeed = this.avgSpeed;
                float divisor = 1.0F;
                float sum = 1.0F;
                float epsilon = 0.01F;
                float exponent;
                // power series of e^exponent, summed until the terms get small
                for (float term = exponent = (float) (3.2F + sampleSpeed * 0.0065); Math
                        .abs(term) > epsilon; term *= exponent / divisor) {
                    sum += term;
                    divisor += 1.0F;
                }
                this.fatigue = progress + (int) Math.floor(sum);
                if (this.fatigue >= this.fatigueLimit && this.energy > 0) {
                    this.energy--;
                    // Subtracting the limit instead of zeroing keeps the overflow. For example,
                    // fatigue 112 with a limit of 100 leaves 12 toward the next point.
                    this.fatigue = (int) (this.fatigue - this.fatigueLimit);
                }
            }
            float playerDist = distanceBetween(this.shadowModel, this.carModels[0]);
            float racer1Dist = distanceBetween(this.shadowModel, this.carModels[1]);
            float racer2Dist = distanceBetween(this.shadowModel, this.carModels[2]);
            float racer3Dist = distanceBetween(this.shadowModel, this.carModels[3]);
            // Place is 1st if the player is closer to the reference than all three opponents, 2nd
            // if closer than exactly two, 4th if closer than none, and otherwise 3rd. Equal
            // distances count as not closer.
            if (playerDist < racer1Dist && playerDist < racer2Dist && playerDist < racer3Dist) {
                this.currentSprite = this.posImg1;
            } else if ((playerDist < racer1Dist && playerDist < racer2Dist)
                    || (playerDist < racer2Dist && playerDist < racer3Dist)
                    || (playerDist < racer1Dist && playerDist < racer3Dist)) {
                this.currentSprite = this.posImg2;
            } else if (!(playerDist < racer1Dist) && !(playerDist < racer2Dist) && !(playerDist < racer3Dist)) {
                this.currentSprite = this.posImg4;
            } else {
                this.currentSprite = this.posImg3;
            }
            // Below 30 energy, speed drains by 2 per second toward 15. Otherwise, while boostTimer
            // is not negative, speed and the timer both drop by 1 per second.
            if (this.energy >= 0.0F && this.energy < 30 && this.speed > 15.0F) {
                this.speed -= (frameDelta * 0.002F);
            } else if (this.boostTimer >= 0.0F) {
                this.speed -= (frameDelta * 0.001F);
                this.boostTimer -= (frameDelta * 0.001F);
            }
            // With energy at 1 or less before the finish, energy is zeroed and speed is pinned at
            // 15.
            if (this.energy <= 1.0F && this.progressPercent < 100) {
                this.energy = 0;
                this.speed = 15.0F;
            }
            // Level 3 uses its own wall checks; the player's result sets hitWall, which blocks
            // acceleration next frame.
            if (BaseScreen.level == 3) {
                this.hitWall = this.raceTrack.checkPlayerWallsLastTrack();
                this.raceTrack.checkWallsLastTrack(this.carModels[1]);
                this.raceTrack.checkWallsLastTrack(this.carModels[2]);
                this.raceTrack.checkWallsLastTrack(this.carModels[3]);
            } else {
                this.hitWall = this.raceTrack.checkPlayerWalls();
                this.raceTrack.checkWalls(this.carModels[1]);
                this.raceTrack.checkWalls(this.carModels[2]);
                this.raceTrack.checkWalls(this.carModels[3]);
            }
            // Player contacts set the hit flags. The opponent pairs are resolved as well, but
            // their results are not used here.
            this.hitCar1 = this.raceTrack.collide(this.carModels[0],
                    this.carModels[1]);
            this.hitCar2 = this.raceTrack.collide(this.carModels[0],
                    this.carModels[2]);
            this.hitCar3 = this.raceTrack.collide(this.carModels[0],
                    this.carModels[3]);
            this.raceTrack.collide(this.carModels[1], this.carModels[2]);
            this.raceTrack.collide(this.carModels[1], this.carModels[3]);
            this.raceTrack.collide(this.carModels[2], this.carModels[3]);
            // Any contact costs 0.4 speed per frame, down to 15, and vibrates when vibration is
            // on.
            if (this.hitWall || this.hitCar1 || this.hitCar2 || this.hitCar3) {
                this.speed -= 0.4F;
                if (this.speed <= 15.0F) {
                    this.speed = 15.0F;
                }
                if (Derby.vibrationOn) {
                    Derby.vibrate();
                }
            }
            this.offsetX = (this.cameraDistance * this.playerCar.getMatrixElement(2));
            this.offsetZ = (this.cameraDistance * this.playerCar
                    .getMatrixElement(10));
            // near the end of the lap, check whether the finish line was passed
            if (this.progressPercent >= 95) {
                boolean crossed = false;
                // On level 1 the lap ends heading toward lower z, so crossing means dropping below
                // startZ+1. Everywhere else it means rising above it.
                if (BaseScreen.level == 1) {
                    crossed = (this.camZ < this.startZ + 1.0F && !this.finishCrossed);
                } else {
                    crossed = (this.camZ > this.startZ + 1.0F && !this.finishCrossed);
                }
                if (crossed) {
                    this.finishCrossed = true;
                    // Records the player in the next finishing slot with the current race time.
                    // finishCount equal to 1 afterwards means the player won.
                    placements[finishCount] = 4;
                    raceTimes[finishCount] = BaseScreen.raceSeconds;
                    finishCount++;
                    AudioPlayer.stop();
                    if (finishCount == 1) {
                        this.state = 4;
                        this.cameraDistance = 20;
                        // The winner's car is re-oriented like the start grid, and the camera
                        // pulls back to 20 for the spin in state 4.
                        this.playerCar.setIdentity();
                        if (BaseScreen.level != 1) {
                            this.playerCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                        }
                        this.playerCar.setPosition(
                                (this.carModels[0].getX() - 5.0F
                                        * this.carModels[0]
                                                .getMatrixElement(2)),
                                0.0F,
                                (this.carModels[0].getZ() - 5.0F
                                        * this.carModels[0]
                                                .getMatrixElement(10)));
                        this.offsetX = (this.cameraDistance * this.playerCar
                                .getMatrixElement(2));
                        this.offsetZ = (this.cameraDistance * this.playerCar
                                .getMatrixElement(10));
                        camera.setPosition(this.camX + this.offsetX,
                                this.carModels[0].getY() + 10.0F, this.camZ
                                        + this.offsetZ);
                        camera.setTarget(this.camX, 0.0F, this.camZ);
                    } else {
                        // Not first: the player coasts in state 2 while the remaining opponents
                        // finish.
                        this.state = 2;
                        camera.setPosition(this.camX + this.offsetX,
                                this.carModels[0].getY() + 10.0F, this.camZ
                                        + this.offsetZ);
                        camera.setTarget(this.camX, 0.0F, this.camZ);
                    }
                }
            }
            // segLength is the distance from the last passed waypoint. Once it exceeds this leg's
            // threshold, the next waypoint becomes the reference and the leg's length is banked in
            // lapDistance. Example on level 0: after the first leg, 110 is banked, giving progress
            // 110/19, or 5, plus the current leg.
            if (this.waypointSeg < this.waypointDist.length) {
                try {
                    this.segLength = (float) Math.sqrt((this.camX - this.waypoints[this.waypointIndex])
                        * (this.camX - this.waypoints[this.waypointIndex])
                    + (this.camZ - this.waypoints[this.waypointIndex + 1])
                        * (this.camZ - this.waypoints[this.waypointIndex + 1]));
                    this.totalDistance = this.lapDistance + this.segLength;
                    if (this.segLength > this.waypointDist[this.waypointSeg]
                    && this.waypointSeg < this.waypointDist.length) {
                    this.waypointIndex += 2;
                    this.lapDistance += this.waypointDist[this.waypointSeg];
                    this.totalDistance = this.lapDistance;
                    this.waypointSeg++;
                    }
                    this.progressPercent = (int) (this.totalDistance 
                        / this.lapLength);
                } catch (Exception ex) {
                }
            }
        } else if (this.state == 0) {
            switch (this.phase) {
            case 1:
                // Phase 1: phaseTimer gains 0.07 per ms, passes 200 after about 2.9 s, and then
                // waits 100 ms. Meanwhile the karts roll 10 units per second with the camera 20
                // units to the side.
                if (this.phaseTimer > 200.0F) {
                    this.phaseTicks += frameDelta;
                    if (this.phaseTicks >= 100) {
                        this.phaseTimer = -45.0F;
                        this.phase = 2;
                        this.phaseTicks = 0;
                        this.camHeight = 0.0F;
                        this.playerCar.rotate(-45.0F, 0.0F, 1.0F, 0.0F);
                    }
                } else {
                    float dist = (frameDelta / 100.0F);
                    for (int i = 0; i < 4; i++) {
                        this.carModels[i].moveForward(dist);
                        this.carModels[i].loopTime(0, 1350);
                    }
                    this.playerCar.setPosition(this.carModels[0].getX(),
                            this.carModels[0].getY() + 8.0F, this.carModels[0]
                                    .getZ());
                    camera.setPosition(this.camX + 20.0F, 7.0F, this.camZ);
                    camera.setTarget(this.camX, -5.0F, this.camZ);
                    this.phaseTimer += (frameDelta * 0.07F);
                }
                break;
            case 2:
                // Phase 2: the timer runs from -45 to 135, about 2.6 s. playerCar turns the same
                // 0.07 degrees per ms, about 180 degrees in all, while the camera rises 1 unit per
                // second. Afterwards the karts are lined up again 10 apart.
                if (this.phaseTimer > 135.0F) {
                    this.phaseTicks += frameDelta;
                    if (this.phaseTicks >= 100) {
                        this.phaseTimer = 0.0F;
                        this.phase = 3;
                        this.carModels[1].setPosition(60.0F, 0.0F, -10.0F);
                        this.carModels[0].setPosition(60.0F, 0.0F, -20.0F);
                        this.carModels[2].setPosition(60.0F, 0.0F, -30.0F);
                        this.carModels[3].setPosition(60.0F, 0.0F, -40.0F);
                        this.phaseTicks = 0;
                    }
                } else {
                    float dist = (frameDelta / 100.0F);
                    for (int i = 0; i < 4; i++) {
                        this.carModels[i].moveForward(dist);
                        this.carModels[i].loopTime(0, 1350);
                    }
                    this.playerCar.setPosition(this.carModels[0].getX(),
                            this.carModels[0].getY() + 8.0F, this.carModels[0]
                                    .getZ());
                    this.playerCar.rotate(frameDelta * 0.07F, 0.0F,
                            1.0F, 0.0F);
                    camera.setPosition(this.camX
                            + (this.cameraDistance * this.playerCar
                                    .getMatrixElement(2)),
                            7.0F + this.camHeight, this.camZ
                                    + (this.cameraDistance * this.playerCar
                                            .getMatrixElement(10)));
                    camera.setTarget(this.camX, 0.0F, this.camZ);
                    this.phaseTimer += (frameDelta * 0.07F);
                    this.camHeight += (frameDelta * 0.001F);
                }
                break;
            case 3:
                // Phase 3: the timer runs 0 to 100 at 0.03 per ms, about 3.3 s. The camera slides
                // from 80 behind the kart to 20 ahead of it in z while rising from 0 to 10.
                if (this.phaseTimer > 100.0F) {
                    this.phaseTicks += frameDelta;
                    if (this.phaseTicks >= 100) {
                        this.phaseTimer = 0.0F;
                        this.phase = 4;
                        this.phaseTicks = 0;
                    }
                } else {
                    float dist = (frameDelta / 120.0F);
                    for (int i = 0; i < 4; i++) {
                        this.carModels[i].moveForward(dist);
                        this.carModels[i].loopTime(0, 1350);
                    }
                    this.playerCar.setPosition(this.carModels[0].getX(),
                            this.carModels[0].getY() + 8.0F, this.carModels[0]
                                    .getZ());
                    camera.setPosition(this.camX - 7.0F,
                            0.1F * this.phaseTimer, this.camZ - 80.0F
                                    + this.phaseTimer);
                    camera.setTarget(this.camX, 1.0F, this.camZ);
                    this.phaseTimer += (frameDelta * 0.03F);
                }
                break;
            // Results, standings and picker screens only animate the stage object.
            case 7:
            case 15:
            case 16:
                track.update();
                break;
            // Phase 4 resets the race and gives each kart a different animation time, so their
            // idle loops are out of step.
            case 4:
                this.resetRace();
                this.carModels[0].animTime = 1351;
                this.carModels[1].animTime = 1451;
                this.carModels[2].animTime = 1301;
                this.carModels[3].animTime = 1371;
                this.phase = 5;
                this.cameraDistance = 8;
                this.phaseAngle = 50.0F;
                break;
            case 5:
                // Phase 5 zooms from 8 to 30 at 0.03 per ms, about 0.73 s. On level 1 the z offset
                // is mirrored to match the kart's facing there.
                for (int i = 0; i < 4; i++) {
                    this.carModels[i].loopTime(1351, 3000);
                }
                this.offsetX = (this.cameraDistance * this.playerCar.getMatrixElement(2));
                this.offsetZ = (this.cameraDistance * this.playerCar.getMatrixElement(10));
                if (BaseScreen.level == 1) {
                    this.offsetZ = -this.offsetZ;
                }
                camera.setPosition(this.camX + this.offsetX, this.carModels[0].getY()
                    + this.camHeight, this.camZ + this.offsetZ);
                this.cameraDistance = this.cameraDistance + (frameDelta * 0.03F);
                if (this.cameraDistance > 30) {
                    this.phase = 6;
                    this.cameraDistance = 30;
                    this.phaseAngle = 50.0F;
                }
                camera.setTarget(this.camX, 0.0F, this.camZ);
                break;
            case 6:
                // Phase 6 orbits at 0.003 radians per ms, from 50 to 53.3. That is 3.3 radians,
                // about 190 degrees, over about 1.1 s. Level 1 mirrors both axes.
                this.phaseAngle += (frameDelta * 0.003F);
                if (BaseScreen.level == 1) {
                    camera.setPosition
                    (this.camX - this.cameraDistance * (float) Math.sin(this.phaseAngle), 10.0F, 
                                            this.camZ - this.cameraDistance * (float) Math.cos(this.phaseAngle));
                } else {
                    camera.setPosition(this.camX + this.cameraDistance
                    * (float) Math.sin(this.phaseAngle), 
                                            10.0F, this.camZ + this.cameraDistance * (float) Math.cos(this.phaseAngle));
                }
                camera.setTarget(this.camX, 0.0F, this.camZ);
                if (this.phaseAngle > 53.3F) {
                    this.phaseAngle = 0.0F;
                    this.phase = 8;
                    this.startMarker.animTime = 0;
                    this.currentSprite = this.countdown1;
                }
                break;
            case 8:
                // The countdown lasts 2100 ms: the 3 image shows below 500, the 2 image below
                // 1000, then the 1 image for 1.1 s. After it, playerCar turns 180 degrees except
                // on level 1, so the camera ends behind the kart.
                if (this.phaseAngle < 2100.0F) {
                    this.phaseAngle += frameDelta;
                    for (int i = 0; i < 4; i++) {
                        this.carModels[i].loopTime(1351, 3000);
                    }
                    if (this.phaseAngle < 1000.0F) {
                        if (this.phaseAngle < 500.0F) {
                            this.currentSprite = this.countdown3;
                        } else {
                            this.currentSprite = this.countdown2;
                        }
                    } else {
                        this.currentSprite = this.countdown1;
                    }
                } else {
                    this.phase = 9;
                    if (BaseScreen.level != 1) {
                        this.playerCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                    }
                }
                break;
            case 9:
                // Phase 9 zooms in from 30 to 16 at 0.03 per ms, about 0.47 s.
                if (this.cameraDistance > 16) {
                    this.cameraDistance = this.cameraDistance - (frameDelta * 0.03F);
                    this.offsetX = (this.cameraDistance * this.playerCar.getMatrixElement(2));
                    this.offsetZ = (this.cameraDistance * this.playerCar.getMatrixElement(10));
                    camera.setPosition
                        (this.camX + this.offsetX, 10.0F, this.camZ + this.offsetZ);
                    camera.setTarget(this.camX, 0.0F, this.camZ);
                } else {
                    this.phase = 10;
                }
                break;
            case 10:
                // The gate opens 0.25 per ms up to 45, about 0.18 s. Then the race begins: state
                // 1, race rendering, drive animations, the kart's extra children shown, and music
                // if enabled.
                if (this.startOffset < 45) {
                    this.startOffset = (int) (this.startOffset +
                    (frameDelta * 0.25F));
                } else {
                    this.phase = 11;
                    this.phaseAngle = 50.0F;
                    this.state = 1;
                    this.screenMode = 1;
                    this.offsetX = (this.cameraDistance * this.playerCar.getMatrixElement(2));
                    this.offsetZ = (this.cameraDistance * this.playerCar.getMatrixElement(10));
                    this.carModels[0].animTime = 3001;
                    this.carModels[1].animTime = 3051;
                    this.carModels[2].animTime = 3101;
                    this.carModels[3].animTime = 3075;
                    this.carModels[0].setChildRendering
                        (3, this.carModels[0].children.length - 1, true);
                    if (Derby.musicOn) {
                        Config.audio.play(2, -1);
                    }
                }
                break;
            }
        } else if (this.state == 4) {
            // State 4 spins the car 3 degrees per frame; 235 is reached after 79 frames, which
            // triggers the snapshot states.
            this.playerCar.rotate(3.0F, 0.0F, 1.0F, 0.0F);
            this.offsetX = (this.cameraDistance * this.playerCar.getMatrixElement(2));
            this.offsetZ = (this.cameraDistance * this.playerCar
                    .getMatrixElement(10));
            camera.setPosition(this.camX + this.offsetX, this.carModels[0].getY()
                    + 10.0F, this.camZ + this.offsetZ);
            camera.setTarget(this.camX, 0.0F, this.camZ);
            this.finishAngle += 3.0F;
            if (this.finishAngle >= 235.0F) {
                this.state = 5;
                this.finishPending = true;
            }
        } else if (this.state == 5) {
            // State 5 refreshes the camera for one frame, then hands over to the anchor animation.
            this.offsetX = (this.cameraDistance * this.playerCar.getMatrixElement(2));
            this.offsetZ = (this.cameraDistance * this.playerCar
                    .getMatrixElement(10));
            camera.setPosition(this.camX + this.offsetX, this.carModels[0].getY()
                    + 10.0F, this.camZ + this.offsetZ);
            camera.setTarget(this.camX, 0.0F, this.camZ);
            this.state = 6;
        } else if (this.state == 2) {
            // State 2 lowers speed by 0.3 per frame to 0. If the player won (slot 0 holds 4), the
            // car keeps spinning 2 degrees per frame until 360.
            if (this.speed > 0.0F) {
                this.speed -= 0.3F;
                this.carModels[0].loopTime(3001, 3800);
                if (placements[0] == 4) {
                    this.playerCar.rotate(3.0F, 0.0F, 1.0F, 0.0F);
                    this.offsetX = (this.cameraDistance * this.playerCar
                            .getMatrixElement(2));
                    this.offsetZ = (this.cameraDistance * this.playerCar
                            .getMatrixElement(10));
                    camera.setPosition(this.camX + this.offsetX,
                            this.carModels[0].getY() + 10.0F, this.camZ
                                    + this.offsetZ);
                    camera.setTarget(this.camX, 0.0F, this.camZ);
                    if (this.finishAngle < 360.0F) {
                        this.finishAngle += 2.0F;
                    }
                } else {
                    camera.setTarget(this.camX, 0.0F, this.camZ);
                }
            } else {
                this.speed = 0.0F;
                this.carModels[0].loopTime(1351, 3000);
            }
            // The race is over once four finishes are recorded, or once the player and all three
            // opponents are done.
            if (finishCount >= 4
                    || (this.finishCrossed && this.racer1.done
                            && this.racer2.done && this.racer3.done)) {
                this.racePositions = new int[4];
                int lastPlace = 0;
                int placed = 0;
                for (int i = 0; i < 4; i++) {
                    // Place codes 1 to 4 map to string ids 30, 35, 40 and 45.
                    this.racePositions[i] = (placements[i] - 1) * 5 + 30;
                }
                // swap the player's entry with the one showing the player's name
                for (int i = 0; i < 4; i++) {
                    if (placements[i] == 4) {
                        lastPlace = this.racePositions[i];
                        placed = i;
                        this.racePositions[i] = playerSlot * 5 + 30;
                    }
                }
                // Example: placements {2,4,1,3} with playerSlot 0 give ids {35,45,30,40}. The
                // player's entry at index 1 becomes 30, with lastPlace 45. This loop then finds 30
                // at index 2 and gives it 45, so the result is {35,30,45,40}.
                for (int i = 0; i < 4; i++) {
                    if (i != placed
                    && this.racePositions[i] == playerSlot * 5 + 30) {
                    this.racePositions[i] = lastPlace;
                    }
                }
                // The finish line is moved aside and one child is hidden for the results stage.
                this.finishLine.setPosition(420.0F, -2.0F, 275.0F);
                this.finishLine.setChildRendering(4, 0, false);
                // A winner gets the certificate in state 7 with today's date; everyone else goes
                // straight to results.
                if (placements[0] == 4) {
                    this.state = 7;
                    this.screenMode = 4;
                    this.clock = Calendar.getInstance();
                } else {
                    this.state = 3;
                }
            }
            // The kart keeps rolling at the decaying speed, and opponents and the clock keep
            // running so their finishes and times get recorded.
            float dist = (this.speed * (frameDelta / 1000.0F));
            this.carModels[0].moveForward(dist);
            this.playerCar.setPosition(this.carModels[0].getX(), 0.0F,
                    this.carModels[0].getZ());
            this.shadowAnimator.update();
            this.racer1.update();
            this.racer2.update();
            this.racer3.update();
            this.elapsedMs += frameDelta;
            BaseScreen.raceSeconds = (this.elapsedMs / 1000);
        } else if (this.state == 3) {
            // State 3 runs once: it switches to the results stage and its music, then drops to
            // state 0 with phase 7.
            track.phase = 1;
            track.loadStage();
            this.phase = 7;
            this.state = 0;
            this.screenMode = 2;
            Config.audio.play(3, -1);
            // The results model takes the winner's colours: placeTints indexed by the winner's
            // place code, or the player's own colours when the player won.
            if (placements[0] != 4) {
                AssetLoader.tint(track.horseA.getChild(1, 1), 0,
                        placeTints[placements[0]]);
                AssetLoader.tint(track.horseA.getChild(1, 1), 1,
                        placeTints[placements[0]]);
                AssetLoader.tint(track.horseA.getChild(1, 1), 2,
                        placeTints[placements[0]]);
                AssetLoader.tint(track.horseA.getChild(1, 1), 3,
                        placeTints[placements[0]]);
            } else {
                AssetLoader.tint(track.horseA.getChild(1, 1), 2, optionA);
                AssetLoader.tint(track.horseA.getChild(1, 1), 1, sleevesColour);
                AssetLoader.tint(track.horseA.getChild(1, 1), 3, capColour);
                AssetLoader.tint(track.horseA.getChild(1, 1), 0,
                        playerSlot);
                // Reward per track: 800, 1500, 2000 or 3000, with the balance capped at 999999.
                switch (BaseScreen.level) {
                case 0:
                    GameLoop.balances[BaseScreen.saveSlot] += 800;
                    break;
                case 1:
                    GameLoop.balances[BaseScreen.saveSlot] += 1500;
                    break;
                case 2:
                    GameLoop.balances[BaseScreen.saveSlot] += 2000;
                    break;
                case 3:
                    GameLoop.balances[BaseScreen.saveSlot] += 3000;
                    break;
                }
                if (GameLoop.balances[BaseScreen.saveSlot] >= 999999) {
                    GameLoop.balances[BaseScreen.saveSlot] = 999999;
                }
                Derby.saveData.select(BaseScreen.saveSlot);
                Derby.saveData.commit();
                // Only winning the highest unlocked track unlocks another, up to 4, which is all
                // tracks.
                if (BaseScreen.level == GameLoop.unlocked[BaseScreen.saveSlot] - 1) {
                    GameLoop.unlocked[BaseScreen.saveSlot]++;
                }
                if (GameLoop.unlocked[BaseScreen.saveSlot] > 4) {
                    GameLoop.unlocked[BaseScreen.saveSlot] = 4;
                }
                Derby.saveData.select(BaseScreen.saveSlot);
                Derby.saveData.commit();
            }
        }
    }

    /**
     * Renders the 3D view for the current screenMode, then draws the state 6 anchor animation or
     * the state 7 certificate over it. Exceptions during 3D rendering are swallowed.
     */
    public final void drawFrame() {
        try {
            // While finishPending is set, the 3D frame goes into the offscreen buffer and the
            // previously buffered frame is shown, so the snapshot has a full frame to cut from.
            if (this.finishPending) {
                BaseScreen.graphics.drawImage(this.offscreenBuffer, 0, 0, 0);
                BaseScreen.renderer.bindTarget(this.offscreenGraphics);
            } else {
                BaseScreen.renderer.bindTarget(BaseScreen.graphics);
            }
            BaseScreen.renderer.clear(BaseScreen.background);
            // The first call only sets started and renders nothing.
            if (BaseScreen.started) {
                if (this.screenMode == 0) {
                    switch (BaseScreen.level) {
                    case 0:
                        this.trackModel.renderQuad(150, 150);
                        break;
                    case 1:
                        this.trackModel.renderQuad(150, 0);
                        break;
                    case 2:
                        this.trackModel.renderQuad(225, 0);
                        break;
                    case 3:
                        this.trackModel.render();
                        break;
                    }
                    TrackLoader.scenery.render();
                    for (int i = 0; i < 4; i++) {
                        this.carModels[i].renderChildrenAnimated();
                    }
                    this.finishLine.render();
                    // The start gate row is drawn flipped on every level except level 1, matching
                    // the kart orientation in resetRace.
                    boolean flipped = BaseScreen.level != 1;
                    this.startLine.renderRow(this.startMarker.getX(), flipped,
                            this.startOffset);
                    TrackLoader.road.renderChildren();
                    this.startMarker.render();
                } else if (this.screenMode == 1) {
                    switch (BaseScreen.level) {
                    case 0:
                        this.trackModel.renderQuad(150, 150);
                        break;
                    case 1:
                        this.trackModel.renderQuad(150, 0);
                        break;
                    case 2:
                        this.trackModel.renderQuad(225, 0);
                        break;
                    case 3:
                        this.trackModel.render();
                        break;
                    }
                    TrackLoader.scenery.render();
                    for (int i = 0; i < 4; i++) {
                        this.carModels[i].renderChildrenAnimated();
                    }
                    this.finishLine.render();
                    TrackLoader.road.renderChildren();
                } else if (this.screenMode == 2) {
                    // On the results stage, the stage object steps only for the results and
                    // standings phases.
                    if (this.phase == 7 || this.phase == 15) {
                        track.step();
                    }
                    TrackLoader.scenery.render();
                    this.finishLine.render();
                } else if (this.screenMode == 3) {
                    if (this.phase == 16) {
                        track.step();
                    }
                }
            } else {
                BaseScreen.started = true;
            }
            BaseScreen.renderer.releaseTarget();
        } catch (Exception ex) {
        }
        // The snapshot is the central half of the buffer. On a 240×320 screen that is 120×160
        // taken from (60, 80). It is taken once, because snapshot stays set until a new race
        // starts from the picker.
        if (this.state == 5 && this.snapshot == null) {
            try {
                this.snapshot = Image.createImage(this.offscreenBuffer,
                        this.screenWidth >> 2, this.screenHeight >> 2,
                        this.screenWidth >> 1, this.screenHeight >> 1, 0);
            } catch (Exception ex) {
            }
            this.finishPending = false;
        }
        // Four anchors move inward from the corners 2 pixels per frame until anchorY reaches a
        // quarter of the height; on a 320-high screen that takes 40 frames. Then coasting in state
        // 2 resumes at speed 15.
        if (this.state == 6) {
            BaseScreen.graphics.setColor(16711680);
            if (this.anchorX < this.screenWidth >> 2) {
                this.anchorX += 2;
            }
            if (this.anchorY < this.screenHeight >> 2) {
                this.anchorY += 2;
            } else {
                this.state = 2;
                this.speed = 15.0F;
            }
            BaseScreen.graphics.drawImage(this.anchorImage, this.anchorX - 15,
                    this.anchorY - 15, 0);
            // Transforms 2, 6 and 3 are the MIDP Sprite mirror, rotate-270 and rotate-180
            // transforms, so each corner shows a flipped copy of the same image.
            BaseScreen.graphics.drawRegion(this.anchorImage, 0, 0,
                    this.anchorImage.getWidth(),
                    this.anchorImage.getHeight(), 2, this.screenWidth
                            - this.anchorX - 15, this.anchorY - 15, 0);
            BaseScreen.graphics.drawRegion(this.anchorImage, 0, 0,
                    this.anchorImage.getWidth(),
                    this.anchorImage.getHeight(), 6, this.anchorX - 15,
                    this.screenHeight - this.anchorY - 15, 0);
            BaseScreen.graphics.drawRegion(this.anchorImage, 0, 0,
                    this.anchorImage.getWidth(),
                    this.anchorImage.getHeight(), 3, this.screenWidth
                            - this.anchorX - 15, this.screenHeight
                            - this.anchorY - 15, 0);
            BaseScreen.graphics.drawImage(this.snapshot, this.screenWidth >> 2,
                    this.screenHeight >> 2, 0);
            BaseScreen.graphics.setColor(99, 38, 37);
            BaseScreen.graphics.fillRect(
                    (this.screenWidth >> 1)
                            - (font.stringWidth(163) >> 1) - 1,
                    (this.screenHeight >> 3) + 2,
                    font.stringWidth(163) + 1, 15);
            font.drawString(163, (this.screenWidth >> 1)
                    - (font.stringWidth(163) >> 1),
                    this.screenHeight >> 3);
        } else if (this.state == 7) {
            BaseScreen.graphics.setColor(0);
            BaseScreen.graphics.fillRect(0, 0, this.screenWidth,
                    this.screenHeight);
            // Calendar fields 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR. MONTH counts from zero,
            // hence the plus one.
            int day = this.clock.get(5);
            int month = this.clock.get(2) + 1;
            int year = this.clock.get(1);
            font.drawDate(day, month, year, this.screenWidth - 5,
                    this.screenHeight >> 3);
            font.drawString(150, (this.screenWidth >> 1)
                    - (font.stringWidth(150) >> 1),
                    this.screenHeight >> 5);
            font.drawString(this.racePositions[0], 1,
                    this.screenHeight - (this.screenHeight >> 3));
            font.drawString(151,
                    font.stringWidth(this.racePositions[0]) + 3,
                    this.screenHeight - (this.screenHeight >> 3));
            font.drawString(17, this.screenWidth - font.stringWidth(17),
                    this.screenHeight - 13);
            BaseScreen.graphics.drawImage(this.snapshot, this.screenWidth >> 2,
                    this.screenHeight >> 2, 0);
        }
    }

    /**
     * Draws the 2D layer: the pause menu or settings when menuOpen is set, the race HUD in state
     * 1, and otherwise the screen for the current phase. Phase 17 here also performs the scene
     * exit.
     */
    public final void paint() {
        Graphics gfx = BaseScreen.graphics;
        if (this.menuOpen) {
            gfx.drawImage(track.upStrip, 0, 0, 0);
            gfx.drawImage(track.downStrip, 0, this.screenHeight
                    - track.downStrip.getHeight(), 0);
            gfx.drawRegion(track.arrowsImage, 7, 0, 8, 17, 0,
                    this.screenWidth >> 1, this.screenHeight
                            - track.arrowsImage.getHeight(), 0);
            switch (this.submenuState) {
            case 0:
            case 2:
                // Rows start at h/2 - h/8 - h/32 and are spaced h/16 apart. With h=320, rows sit
                // at 110, 130 and 150, and the highlighted row gets a filled and outlined box.
                for (int i = this.optionFrom, row = 0; i < this.optionTo; i++, row++) {
                    if (this.menuIndex == row) {
                        gfx.setColor(41, 15, 14);
                        gfx.fillRect((this.screenWidth >> 1)
                                - (font.stringWidth(i) >> 1) - 2, (this.screenHeight >> 1)
                                - (this.screenHeight >> 3)
                                - (this.screenHeight >> 5) + (row * (this.screenHeight >> 4))
                                + 3, font.stringWidth(i) + 1, 11);
                        gfx.setColor(255, 230, 117);
                        gfx.drawRect((this.screenWidth >> 1)
                                - (font.stringWidth(i) >> 1) - 2, (this.screenHeight >> 1)
                                - (this.screenHeight >> 3)
                                - (this.screenHeight >> 5) + (row * (this.screenHeight >> 4))
                                + 3, font.stringWidth(i) + 2, 12);
                        font.drawString(i, (this.screenWidth >> 1)
                                - (font.stringWidth(i) >> 1),
                                (this.screenHeight >> 1)
                                        - (this.screenHeight >> 3)
                                        - (this.screenHeight >> 5)
                                        + (row * (this.screenHeight >> 4)));
                    } else {
                        font.drawString(i, (this.screenWidth >>> 1)
                                - (font.stringWidth(i) >> 1),
                                (this.screenHeight >> 1)
                                        - (this.screenHeight >> 3)
                                        - (this.screenHeight >> 5)
                                        + (row * (this.screenHeight >> 4)));
                    }
                }
                font.drawString(19, 0, this.screenHeight - 17);
                font.drawString(17, this.screenWidth - font.stringWidth(17),
                        this.screenHeight - 17);
                break;
            case 1:
                // Settings show two rows 30 pixels apart, starting 30 above the centre. Each value
                // is drawn as string 9 plus its toggle, between arrows around the highlighted row.
                int top = (this.screenHeight >> 1) - 30;
                font.drawString(19, 0, this.screenHeight - 17);
                gfx.setColor(99, 38, 37);
                gfx.fillRect((this.screenWidth >> 1)
                        - (font.stringWidth(13) >> 1),
                        (this.screenHeight >> 3) + 3, font.stringWidth(13) + 2, 15);
                font.drawString(13, (this.screenWidth >> 1)
                        - (font.stringWidth(13) >> 1),
                        this.screenHeight >> 3);
                int selectedY;
                if (this.menuIndex == 0) {
                    selectedY = top;
                } else {
                    selectedY = top + 30;
                }
                gfx.setColor(41, 15, 14);
                gfx.fillRoundRect((this.screenWidth >> 4) - 2, selectedY + 3,
                        font.stringWidth(7 + this.menuIndex) + 3, 12, 10, 10);
                gfx.setColor(255, 230, 117);
                gfx.drawRoundRect((this.screenWidth >> 4) - 2, selectedY + 3,
                        font.stringWidth(7 + this.menuIndex) + 3, 12, 10, 10);
                font.drawString(7, (this.screenWidth >> 4), top);
                font.drawString(8, (this.screenWidth >> 4), (top + 30));
                font.drawString(9 + this.optionFrom,
                        (this.screenWidth >> 1)
                                + (this.screenWidth >> 2), top);
                font.drawString(9 + this.optionTo,
                        (this.screenWidth >> 1)
                                + (this.screenWidth >> 2), (top + 30));
                gfx.drawRegion(track.arrowsImage, 0, 5, 6, 8, 0,
                        (this.screenWidth >> 1)
                                + (this.screenWidth >> 2) - 8,
                        selectedY + 5, 0);
                gfx.drawRegion(track.arrowsImage, 15, 5, 6, 8, 0,
                        (this.screenWidth >> 1)
                                + (this.screenWidth >> 2) + font.stringWidth(10) + 2,
                        selectedY + 5, 0);
            }
        } else if (this.state == 1) {
            // The place icon sits inside posStrip, which is drawn left of the clock icon at the
            // top right.
            gfx.drawImage(this.posStrip, this.screenWidth
                    - (this.timeIcon.getWidth() + this.posStrip.getWidth()), 0,
                    0);
            gfx.drawImage(this.currentSprite, this.screenWidth
                    - (this.timeIcon.getWidth() + this.posStrip.getWidth() - (
                                this.screenWidth >> 5)),
                    5, 0);
            gfx.drawImage(this.bottomBar, 0, this.screenHeight - 40, 0);
            gfx.drawImage(this.backStrip, 0, this.screenHeight
                    - this.backStrip.getHeight(), 0);
            gfx.drawImage(this.energyBar, 0, this.screenHeight
                    - this.energyBar.getHeight(), 0);
            gfx.drawImage(this.emptyRect, this.energyBar.getWidth(),
                    this.screenHeight + (this.screenHeight >> 6)
                            - this.energyBar.getHeight(), 0);
            gfx.drawImage(this.emptyRect, this.energyBar.getWidth(),
                    this.screenHeight + (this.screenHeight >> 6)
                            - (this.energyBar.getHeight() >> 1), 0);
            // Progress and energy are drawn as region widths equal to their values, so each bar
            // spans 0 to 100 pixels.
            gfx.drawRegion(this.energyFill, 0, 0, this.progressPercent, 8, 0,
                    this.energyBar.getWidth(),
                    this.screenHeight + (this.screenHeight >> 6)
                            - (this.energyBar.getHeight() >> 1), 0);
            gfx.drawRegion(this.energyFill, 0, 0, this.energy, 8, 0,
                    this.energyBar.getWidth(),
                    this.screenHeight + (this.screenHeight >> 6)
                            - this.energyBar.getHeight(), 0);
            gfx.drawImage(this.whipIcon, this.screenWidth
                    - this.whipIcon.getWidth(), this.screenHeight
                    - this.whipIcon.getHeight(), 0);
            gfx.drawRegion(this.whipFill, 0, 0, this.nitroGauge, 14, 0,
                    this.screenWidth - this.whipIcon.getWidth(),
                    this.screenHeight - this.whipIcon.getHeight(), 0);
            gfx.drawImage(this.speedIcon, this.screenWidth
                    - this.speedIcon.getWidth(), this.screenHeight
                    - this.whipIcon.getHeight() - this.speedIcon.getHeight(), 0);
            // The speed bar is speed+20 pixels wide: 35 at the floor of 15 and 50 at the top speed
            // of 30.
            gfx.drawRegion(this.speedFill, 0, 0, (int) (this.speed + 20.0F),
                    22, 0, this.screenWidth - this.speedIcon.getWidth(),
                    this.screenHeight - this.whipIcon.getHeight()
                            - this.speedIcon.getHeight(), 0);
            gfx.drawImage(this.gameMap, -22, -31, 0);
            gfx.setColor(0, 0, 0);
            // The minimap maps world x to (x+1100)/25-24 and z to (z+1550)/25-32. Example: the
            // level 0 start (325, 275) lands at pixel (33, 41).
            gfx.fillRect((int) ((this.carModels[1].getX() + 1100.0F) / 25.0F)
                    - 24,
                    (int) ((this.carModels[1].getZ() + 1550.0F) / 25.0F) - 32,
                    4, 4);
            gfx.setColor(255, 255, 0);
            gfx.fillRect((int) ((this.carModels[2].getX() + 1100.0F) / 25.0F)
                    - 24,
                    (int) ((this.carModels[2].getZ() + 1550.0F) / 25.0F) - 32,
                    4, 4);
            gfx.setColor(0, 0, 255);
            gfx.fillRect((int) ((this.carModels[3].getX() + 1100.0F) / 25.0F)
                    - 24,
                    (int) ((this.carModels[3].getZ() + 1550.0F) / 25.0F) - 32,
                    4, 4);
            gfx.setColor(255, 0, 0);
            // The player's red dot is drawn last, so it stays on top of the opponents' dots.
            gfx.fillRect((int) ((this.carModels[0].getX() + 1100.0F) / 25.0F)
                    - 24,
                    (int) ((this.carModels[0].getZ() + 1550.0F) / 25.0F) - 32,
                    4, 4);
            gfx.drawImage(this.timeIcon, this.screenWidth
                    - this.timeIcon.getWidth(), 0, 0);
            // Race time is shown as minutes and seconds, derived from raceSeconds.
            font.drawTime(BaseScreen.raceSeconds / 60,
                    BaseScreen.raceSeconds % 60, this.screenWidth - 8, 0);
            gfx.setColor(93, 53, 51);
            gfx.fillRect(-2, this.screenHeight - this.backStrip.getHeight() - this.bottomBar.getHeight()
                    - 10, this.screenWidth + 2, 13);
            gfx.setColor(255, 254, 187);
            gfx.drawRect(-2, this.screenHeight - this.backStrip.getHeight() - this.bottomBar.getHeight()
                    - 10, this.screenWidth + 2, 13);
            font.drawCentered(153, font.stringWidth(153), this.screenHeight
                    - this.backStrip.getHeight() - this.bottomBar.getHeight()
                    - 12);
        } else if (this.state == 0) {
            switch (this.phase) {
            // Results panel: the winner's name, the player's time and a string chosen by level,
            // plus the confirm hint.
            case 7:
                gfx.drawImage(track.upStrip, 0, 0, 0);
                gfx.drawImage(track.downStrip, 0, this.screenHeight - 20,
                        0);
                gfx.setColor(255, 230, 120);
                gfx.drawRect(2, this.screenHeight - 102, this.screenWidth - 4,
                        65);
                gfx.setColor(41, 15, 14);
                gfx.fillRoundRect(2, this.screenHeight - 102 - 14,
                        font.stringWidth(155) + 2, 12, 10, 10);
                gfx.setColor(255, 230, 117);
                gfx.drawRoundRect(2, this.screenHeight - 102 - 14,
                        font.stringWidth(155) + 2, 12, 10, 10);
                font.drawString(155, 4, this.screenHeight - 102 - 17);
                font.drawString(124, 4, this.screenHeight - 102 + 2);
                font.drawString(126, 4, this.screenHeight - 102 + 22);
                font.drawString(60, 4, this.screenHeight - 102 + 42);
                font.drawString(this.racePositions[0], this.screenWidth
                        - (font.stringWidth(this.racePositions[0]) + 8),
                        this.screenHeight - 102 + 2);
                font.drawTime(raceTimes[0] / 60, raceTimes[0] % 60,
                        this.screenWidth - 2, this.screenHeight - 102 + 22);
                font.drawString(5 * level + 65, this.screenWidth
                        - (font.stringWidth(5 * level + 65) + 8),
                        this.screenHeight - 102 + 42);
                font.drawString(17, this.screenWidth - font.stringWidth(17),
                        this.screenHeight - 17);
                break;
            case 8:
                // Countdown image centred on screen; currentSprite is checked for null because
                // image loading may have failed.
                if (this.currentSprite != null) {
                    gfx.drawImage(this.currentSprite, (this.screenWidth >> 1)
                            - (this.currentSprite.getWidth() >> 1),
                            (this.screenHeight >> 1)
                                    - (this.currentSprite.getHeight() >> 1),
                            0);
                }
                break;
            case 15:
                gfx.drawImage(track.upStrip, 0, 0, 0);
                gfx.drawImage(track.downStrip, 0, this.screenHeight - 20,
                        0);
                gfx.setColor(99, 38, 37);
                gfx.fillRoundRect(2, this.screenHeight - 128,
                        font.stringWidth(156) + 2, 12, 12, 10);
                gfx.setColor(255, 230, 117);
                gfx.drawRoundRect(2, this.screenHeight - 128,
                        font.stringWidth(156) + 2, 12, 12, 10);
                font.drawString(156, 4, this.screenHeight - 131);
                gfx.setColor(255, 230, 117);
                gfx.drawRect(2, this.screenHeight - 113, this.screenWidth - 4,
                        85);
                gfx.setColor(99, 38, 37);
                gfx.fillRect(4, this.screenHeight - 111, this.screenWidth - 6,
                        17);
                font.drawString(124, 4, this.screenHeight - 113);
                font.drawString(125, this.screenWidth - 12
                        - font.stringWidth(126) - font.stringWidth(125),
                        this.screenHeight - 113);
                font.drawString(126, this.screenWidth - 4
                        - font.stringWidth(126), this.screenHeight - 113);
                font.drawString(17, this.screenWidth - font.stringWidth(17),
                        this.screenHeight - 17);
                // one row per racer: name, place and time
                for (int i = 0; i < 4; i++) {
                    // Rows are 17 pixels apart below the header at h-113: name, place number and
                    // recorded time per racer.
                    font.drawString(this.racePositions[i], 4,
                            this.screenHeight - (113 - (i + 1) * 17));
                    font.drawNumber(i + 1, (this.screenWidth >> 1)
                            + (this.screenWidth >> 3),
                            this.screenHeight - (113 - (i + 1) * 17));
                    font.drawTime(raceTimes[i] / 60, raceTimes[i] % 60,
                            this.screenWidth - (this.screenWidth >> 4),
                            this.screenHeight - (113 - (i + 1) * 17));
                }
                break;
            case 16:
                gfx.drawImage(track.upStrip, 0, 0, 0);
                gfx.drawImage(track.downStrip, 0, this.screenHeight - 20,
                        0);
                font.drawString(56, (this.screenWidth >> 1)
                        - (font.stringWidth(56) >> 1),
                        this.screenHeight >> 3);
                font.drawString(17, this.screenWidth - font.stringWidth(17),
                        this.screenHeight - 17);
                // The picker panel slides up 10 pixels per paint until menuY is below h-56; only
                // then are the profile and the selected track shown.
                if (this.menuY >= this.screenHeight - 56) {
                    this.menuY -= 10;
                } else {
                    gfx.drawImage(this.profileImage, 0, this.menuY - 20, 0);
                    gfx.setColor(41, 15, 14);
                    gfx.fillRoundRect(24,
                            (this.menuY - 17) + 3,
                            font.stringWidth(this.selectedDistance) + 2, 12, 10, 10);
                    gfx.setColor(255, 230, 117);
                    gfx.drawRoundRect(24, (this.menuY - 17) + 3,
                            font.stringWidth(this.selectedDistance) + 2, 12, 10, 10);
                    font.drawString(this.selectedDistance, 26, this.menuY - 17);
                }
                gfx.drawRect(5, this.menuY, this.screenWidth - 10, 34);
                font.drawString(this.optionFrom + this.menuScroll, 10, this.menuY);
                font.drawString(this.optionFrom + this.menuScroll + 1, 10, this.menuY
                        + 17);
                font.drawString(this.optionTo + this.menuScroll,
                        (this.screenWidth >> 1) + 20, this.menuY);
                font.drawString(this.optionTo + this.menuScroll + 1,
                        (this.screenWidth >> 1) + 20, this.menuY + 17);
                font.drawString(134, 2, this.screenHeight - 17);
                gfx.drawImage(track.arrowsImage, (this.screenWidth >> 1)
                        - (track.arrowsImage.getWidth() >> 1), this.screenHeight
                        - track.arrowsImage.getHeight(), 0);
                // A lock icon marks a selected track whose level+1 exceeds the slot's unlocked
                // count; confirm ignores such a track.
                if ((this.selectedDistance - 62) / 5 + 1 > GameLoop.unlocked[BaseScreen.saveSlot]) {
                    gfx.drawImage(this.lockImage, (this.screenWidth >> 1)
                            - (this.lockImage.getWidth() >> 1),
                            this.screenHeight >> 1, 0);
                    break;
                }
                break;
            case 17:
                // Phase 17 leaves the race: it frees this screen, resets the stage, builds a new
                // HUD, starts the loading screen and switches to scene 1.
                this.release();
                track.reset(3);
                System.gc();
                GameScreen.createHud();
                GameScreen.loadingScreen.start();
                GameScreen.setScene(1);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // During the intro phases, a button hint is shown at the bottom right; confirm
                // there skips to phase 4.
                gfx.setColor(41, 15, 14);
                gfx.fillRoundRect(this.screenWidth
                        - font.stringWidth(132) - 3, this.screenHeight
                        - 14, font.stringWidth(132) + 10, 12, 12, 10);
                gfx.setColor(255, 230, 117);
                gfx.drawRoundRect(this.screenWidth
                        - font.stringWidth(132) - 4, this.screenHeight
                        - 14, font.stringWidth(132) + 10, 12, 12, 10);
                font.drawString(132, this.screenWidth
                        - font.stringWidth(132),
                        this.screenHeight - 17);
                break;
            }
        }
    }

    /**
     * Puts the player's kart, the start gate and the finish line back at the start for the current
     * level, clears progress counters and sets phase 4. It relies on startX and the lane arrays
     * from loadWaypoints.
     */
    private void resetRace() {
        this.shadowAnimator.setRange(0, 0);
        this.racer1.setRange(0, 8);
        this.racer2.setRange(9, 17);
        this.racer3.setRange(18, 27);
        // Hides the kart's children from index 3 onward until phase 10 shows them at the race
        // start.
        this.carModels[0].setChildRendering(3,
                this.carModels[0].children.length - 1, false);
        this.carModels[0].setIdentity();
        // Karts face 180 degrees on every level except level 1, matching the finish direction test
        // and the camera mirroring for level 1.
        if (BaseScreen.level != 1) {
            this.carModels[0].rotate(180.0F, 0.0F, 1.0F, 0.0F);
        }
        this.carModels[0].setPosition(this.startX, 0.0F, AssetLoader.laneA[1]);
        this.playerCar.setIdentity();
        this.playerCar.setPosition(this.carModels[0].getX(), 0.0F,
                this.carModels[0].getZ());
        this.prevX = this.carModels[0].getX();
        this.prevZ = this.carModels[0].getZ();
        this.cameraDistance = 10;
        this.camHeight = 9.0F;
        finishCount = 0;
        this.offsetX = (this.cameraDistance * this.playerCar.getMatrixElement(2));
        this.offsetZ = (this.cameraDistance * this.playerCar.getMatrixElement(10));
        this.phase = 4;
        this.finishCrossed = false;
        this.segLength = 0.0F;
        this.lapDistance = 0.0F;
        this.totalDistance = 0.0F;
        this.waypointIndex = 0;
        this.waypointSeg = 1;
        this.energy = 100;
        this.progressPercent = 0;
        this.totalDistance = 0.0F;
        BaseScreen.raceSeconds = 0;
        this.finishAngle = 0.0F;
        this.startZ = AssetLoader.laneA[1];
        this.boosting = false;
        this.startLine.setIdentity();
        this.startMarker.setIdentity();
        this.finishLine.setIdentity();
        this.startOffset = 0;
        // The start position per level lies at or within a few units of that level's first
        // waypoint pair.
        switch (BaseScreen.level) {
        case 0:
            this.startLine.setPosition(325.0F, 5.0F, 275.0F);
            this.startLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            this.startMarker.setPosition(325.0F, 5.0F, 275.0F);
            this.startMarker.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            break;
        case 1:
            this.startLine.setPosition(-25.0F, 5.0F, 175.0F);
            this.startMarker.setPosition(-25.0F, 5.0F, 175.0F);
            this.finishLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            break;
        case 2:
            this.startLine.setPosition(375.0F, 5.0F, -450.0F);
            this.startLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            this.startMarker.setPosition(375.0F, 5.0F, -450.0F);
            this.startMarker.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            break;
        case 3:
            this.startLine.setPosition(375.0F, 5.0F, 450.0F);
            this.startLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            this.startMarker.setPosition(375.0F, 5.0F, 450.0F);
            this.startMarker.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            break;
        }
        // The finish line is shown again and placed at the start line, because the lap ends where
        // it began.
        this.finishLine.setChildRendering(4, 0, true);
        this.finishLine.setPosition(this.startLine.getX(), 0.0F, this.startLine
                .getZ());
    }

    /**
     * Drops references to models, images and the offscreen buffer and stops audio before the scene
     * switch. update, drawFrame and paint dereference these fields, so none of them may run
     * afterwards.
     */
    public final void release() {
        this.background = null;
        this.finishLine = null;
        this.snapshot = null;
        this.racer1 = null;
        this.racer2 = null;
        this.racer3 = null;
        this.playerCar = null;
        this.shadowAnimator = null;
        this.shadowModel = null;
        this.startLine = null;
        this.carModels[0] = null;
        this.carModels[1] = null;
        this.carModels[2] = null;
        this.carModels[3] = null;
        placements = null;
        this.modelBank.release();
        this.modelBank = null;
        this.offscreenGraphics = null;
        this.offscreenBuffer = null;
        this.timeIcon = null;
        this.bottomBar = null;
        this.energyBar = null;
        this.speedIcon = null;
        this.speedFill = null;
        this.whipIcon = null;
        this.whipFill = null;
        this.energyFill = null;
        this.backStrip = null;
        this.emptyRect = null;
        this.gameMap = null;
        this.posImg1 = null;
        this.posImg2 = null;
        this.posImg3 = null;
        this.posImg4 = null;
        this.posStrip = null;
        AudioPlayer.stop();
        AudioPlayer.current = 0;
    }

    /**
     * Distance in the XZ plane only; height is ignored. Example: (0, 0) to (3, 4) gives 5.
     */
    private static float distanceBetween(Model3D from, Model3D to) {
        float x1 = from.getX();
        float z1 = from.getZ();
        float x2 = to.getX();
        float z2 = to.getZ();
        return (float) Math.sqrt((x1 - x2) * (x1 - x2)
                + (z1 - z2) * (z1 - z2));
    }
}
