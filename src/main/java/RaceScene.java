import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Offline bet race (scene 3). The four horses run on their own, each driven by an Animator, while
 * the camera follows the horse the player bet on (playerSlot 4..7). When all four have finished,
 * the bet is settled against Standings.times, the placings and the payout are shown, and the right
 * soft key goes back to the main menu. The stake was already charged and saved by MenuScreen2.
 */
public final class RaceScene extends BaseScreen {
    /** Far clip distance per track, as in RaceScreen. */
    private static final float[] FAR_CLIP = {1500.0f, 2000.0f, 2250.0f, 3000.0f};

    /** setRange arguments per runner: the range RaceCanvas gives the lane each path was read as. */
    private static final int[] RANGES = {0, 8, 9, 17, 18, 27, 0, 8};

    private int screenHeight;
    private int screenWidth;
    private Model3D road;
    private Model3D trackMesh;
    private Model3D[] karts = new Model3D[4];
    private Animator[] runners = new Animator[4];
    private int[][] lanes = new int[4][];
    private TrackLoader leftBank;
    private TrackLoader rightBank;
    private KartPhysics physics;
    private Model3D startGate;
    private Model3D gatePointer;
    private Model3D finishLine;
    private Image mapImage;
    private Image goImage;
    private Image twoImage;
    private Image threeImage;
    private Image currentCountdown;
    private float playerX;
    private float playerZ;
    private int activeKart;
    private int stage;
    private int subState;
    private int countdownTimer;
    private int startOffset;
    private int elapsedMs;
    private int paceTimer;
    private int payout;

    public RaceScene() {
        this.screenWidth = Config.width;
        this.screenHeight = Config.height;
        // Horse k (0..3) runs lane 4 + k and is named by text id 104 + 5 * k.
        activeKart = playerSlot - 4;
        placements = new int[4];

        leftBank = new TrackLoader();
        rightBank = new TrackLoader();
        // Both banks load between one begin and one end.
        TrackLoader.begin();
        leftBank.load(4, 5);
        rightBank.load(6, 7);
        TrackLoader.end();
        loadStep = 10;

        try {
            road = TrackLoader.road;
            trackMesh = new Model3D(AssetLoader.load("/7s_Track" + (level + 1) + ".m3g"));
            karts[0] = leftBank.kartA;
            karts[1] = leftBank.kartB;
            karts[2] = rightBank.kartA;
            karts[3] = rightBank.kartB;
            // The pointer model marks the horse the player bet on.
            karts[activeKart].addChild(AssetLoader.load("/Models/7s_Pointer.m3g"));
            loadStep = 20;

            camera.setPerspective(37.0f, 0.1f, FAR_CLIP[level]);
            loadWaypoints("/Data_Music/Gen_WayPoint" + (level + 1) + ".txt");
            for (int i = 0; i < 4; i++) {
                runners[i] = new Animator(karts[i], lanes[i], 104 + 5 * i);
            }
            physics = new KartPhysics(karts, null);
            loadStep = 40;

            startGate = TrackLoader.startGate;
            gatePointer = TrackLoader.gatePointer;
            finishLine = new Model3D(AssetLoader.load("/Models/7s_FinishLine.m3g"));
            loadStep = 60;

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

            // Images last, so a missing one leaves the models loaded.
            mapImage = Image.createImage("/Images/7s_GameMap" + (level + 1) + ".png");
            goImage = Image.createImage("/7s_1.png");
            twoImage = Image.createImage("/7s_2.png");
            threeImage = Image.createImage("/7s_3.png");
            // The countdown starts on the "3" image.
            currentCountdown = threeImage;
        } catch (Exception ignored) {

        }

        // Stage 5 lines the horses up; subState 1 draws the start gate with them.
        stage = 5;
        subState = 1;
        loadStep = 73;
        startMillis = System.currentTimeMillis();
    }

    /**
     * Reads four lanes from the waypoint file in a random order, one per horse. One read keeps
     * three lanes (laneA..laneC, new arrays each time), so the file is read again for the fourth.
     */
    private void loadWaypoints(String name) {
        int[] order = Config.pick(4);
        // Config.pick's values are 1-based here, hence the -1. The second read puts the fourth
        // lane first because only laneA is kept from it.
        AssetLoader.readWaypoints(getClass().getResourceAsStream(name), order[0] - 1, order[1] - 1, order[2] - 1, 0);
        lanes[0] = AssetLoader.laneA;
        lanes[1] = AssetLoader.laneB;
        lanes[2] = AssetLoader.laneC;
        AssetLoader.readWaypoints(getClass().getResourceAsStream(name), order[3] - 1, order[0] - 1, order[1] - 1, 0);
        lanes[3] = AssetLoader.laneA;
    }

    public final void handleKey(int key) {
        switch (key) {
            // 4 and 6 move the camera to the next or previous horse, as in RaceScreen.
            case Canvas.KEY_NUM4:
                // 4 steps forward and 6 steps back; (k + 3) % 4 is k - 1 with wrap-around, so 0
                // goes to 3.
                activeKart = (activeKart + 1) % 4;
                return;
            case Canvas.KEY_NUM6:
                activeKart = (activeKart + 3) % 4;
                return;
            case -7: // right soft key
                // The key acts only on the results screen; stage 12 is carried out in paint.
                if (stage == 10) {
                    stage = 12;
                }
                return;
            default:
                return;
        }
    }

    public final void update(int keyBits) {
        // Read before the switch, so the camera follows the position of the previous frame.
        this.playerX = this.karts[this.activeKart].getX();
        this.playerZ = this.karts[this.activeKart].getZ();

        switch (stage) {
            case 5:
                finishCount = 0;
                for (int i = 0; i < 4; i++) {
                    // Horse i gets the pair at 2i and 2i + 1. Horse 3 repeats horse 0's 0..8
                    // because its lane also came from laneA.
                    runners[i].setRange(RANGES[2 * i], RANGES[2 * i + 1]);
                    // The horses loop frames 1351..3000 during the countdown and jump to 3001 at
                    // the start.
                    karts[i].animTime = 1351;
                }
                // Reset first so the rotations below do not stack on an earlier run of this stage.
                startGate.setIdentity();
                gatePointer.setIdentity();
                finishLine.setIdentity();
                switch (level) {
                    case 0:
                        startGate.setPosition(325.0f, 5.0f, 275.0f);
                        startGate.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                        gatePointer.setPosition(325.0f, 5.0f, 275.0f);
                        gatePointer.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                        break;
                    case 1:
                        startGate.setPosition(-25.0f, 5.0f, 175.0f);
                        gatePointer.setPosition(-25.0f, 5.0f, 175.0f);
                        finishLine.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                        break;
                    case 2:
                        startGate.setPosition(375.0f, 5.0f, -450.0f);
                        startGate.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                        gatePointer.setPosition(375.0f, 5.0f, -450.0f);
                        gatePointer.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                        break;
                    case 3:
                        startGate.setPosition(375.0f, 5.0f, 450.0f);
                        startGate.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                        gatePointer.setPosition(375.0f, 5.0f, 450.0f);
                        gatePointer.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                        break;
                    default:
                        break;
                }
                // The finish line stands at the gate's x and z, on the ground.
                finishLine.setPosition(startGate.getX(), 0, startGate.getZ());
                stage = 6;
                break;
            case 6:
                // Countdown 3-2-1 over 2100 ms, then the gate opens by 9 degrees a frame.
                if (countdownTimer < 2100) {
                    countdownTimer += frameDelta;
                    for (int i = 0; i < 4; i++) {
                        karts[i].loopTime(1351, 3000);
                    }
                    // 0..499 ms shows "3", 500..999 "2", and from 1000 ms to 2100 the last image.
                    if (countdownTimer >= 1000) {
                        currentCountdown = goImage;
                    } else if (countdownTimer >= 500) {
                        currentCountdown = twoImage;
                    } else {
                        currentCountdown = threeImage;
                    }
                } else if (startOffset < 45) {
                    // 45 / 9 gives five frames of gate opening.
                    startOffset += 9;
                } else {
                    for (int i = 0; i < 4; i++) {
                        karts[i].animTime = 3001;
                    }
                    currentCountdown = null;
                    subState = 0;
                    stage = 8;
                    Config.audio.play(2, -1);
                }
                // The camera stands 50 units off the gate and looks at it from 15 up.
                camera.setPosition(gatePointer.getX() + 50 * gatePointer.getMatrixElement(0), 15,
                        gatePointer.getZ() - 50 * gatePointer.getMatrixElement(10));
                camera.setTarget(gatePointer.getX(), 3, gatePointer.getZ());
                break;
            case 8:
                elapsedMs += frameDelta;
                raceSeconds = elapsedMs / 1000;
                // Once a second each horse still running gets a new pace. A horse with shorter
                // odds more often gets the extra 2, so the favourite wins more often.
                paceTimer += frameDelta;
                for (int i = 0; i < 4; i++) {
                    if (paceTimer >= 1000 && !runners[i].done) {
                        // Odds of 1 give a 0.5 chance of the extra 2, odds of 4 a 0.2 chance; pace
                        // runs 28..32.
                        float chance = 1 / (1 + Standings.times[15 + i]);
                        runners[i].pace = 28 + Config.sharedRandom.nextInt(3)
                                + (Config.sharedRandom.nextFloat() < chance ? 2 : 0);
                    }
                    runners[i].update();
                    if (level == 3) {
                        physics.checkWallsLastTrack(karts[i]);
                    } else {
                        physics.checkWalls(karts[i]);
                    }
                }
                // Reset only after the loop, so all four horses get a new pace in the same frame.
                if (paceTimer >= 1000) {
                    paceTimer = 0;
                }
                // Each of the six pairs is tested once.
                for (int i = 0; i < 3; i++) {
                    for (int j = i + 1; j < 4; j++) {
                        physics.collide(karts[i], karts[j]);
                    }
                }
                camera.setPosition(playerX + 15 * karts[activeKart].getMatrixElement(2), 9,
                        playerZ + 15 * karts[activeKart].getMatrixElement(10));
                camera.setTarget(playerX + 0.1f, 2, playerZ + 0.1f);
                if (finishCount == 4) {
                    stage = 7;
                }
                break;
            case 7:
                settleBet();
                finishLine.setPosition(420, -2, 275);
                finishLine.setChildRendering(4, 0, false);
                track.phase = 2;
                track.loadStage();
                Config.audio.play(3, -1);
                subState = 2;
                stage = 13;
                break;
            case 13:
                // The results horse wears the winner's coat: lane offset 0..3 from its name id.
                AssetLoader.tint(track.horseB.node, 0, 4 + (placements[0] - 104) / 5);
                stage = 10;
                break;
            case 10:
                track.update();
                break;
            default:
                return;
        }
    }

    /**
     * Pays the bet. Kind 0 wins when the horse is first, kind 1 when it is in the first two and
     * kind 2 when it is in the first three. A winning bet returns the stake plus the stake times
     * the odds shown in the table (at least 1), divided by the number of places the kind covers.
     * The table is cleared, so the next bet race gets a new one.
     */
    private void settleBet() {
        // The search stops at 3, so a horse outside the first three gets place 3, which no bet
        // kind (0..2) covers.
        int place = 0;
        while (place < 3 && placements[place] != 104 + 5 * (playerSlot - 4)) {
            place++;
        }
        // The odds for horse k are at index 15 + k.
        int odds = (int) Standings.times[15 + playerSlot - 4];
        if (odds < 1) {
            odds = 1;
        }
        payout = 0;
        if (place <= betType) {
            // Integer maths: stake 100, odds 3, kind 1 pays 100 + 300 / 2 = 250.
            payout = stake + stake * odds / (betType + 1);
            GameLoop.balances[saveSlot] += payout;
            // Balances are capped at 999999.
            if (GameLoop.balances[saveSlot] >= 999999) {
                GameLoop.balances[saveSlot] = 999999;
            }
            Derby.saveData.select(saveSlot);
            Derby.saveData.commit();
        }
        // Cleared only after the race ends, since the pace code reads the same table while horses
        // run.
        Standings.times = null;
    }

    public final void drawFrame() {
        renderer.bindTarget(graphics);
        // Errors are caught inside, so releaseTarget is always reached and the target is never
        // left bound.
        try {
            renderer.clear(background);
            // The first call only sets the flag and clears the screen.
            if (!started) {
                started = true;
            } else if (subState == 2) {
                track.step();
                TrackLoader.scenery.render();
                road.renderChildren();
                finishLine.render();
            } else {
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
                for (int i = 0; i < 4; i++) {
                    karts[i].renderChildrenAnimated();
                }
                // Track 1's start faces the other way, so its gate row is not flipped.
                if (subState == 1) {
                    startGate.renderRow(gatePointer.getX(), level != 1, startOffset);
                    gatePointer.render();
                }
            }
        } catch (Exception e) {
        }
        renderer.releaseTarget();
    }

    public final void paint() {
        graphics.drawImage(track.upStrip, 0, 0, 0);
        graphics.drawImage(track.downStrip, 0, screenHeight - track.downStrip.getHeight(), 0);

        if (stage == 6 && currentCountdown != null) {
            graphics.drawImage(currentCountdown, (screenWidth >> 1) - (currentCountdown.getWidth() >> 1),
                    (screenHeight >> 1) - (currentCountdown.getHeight() >> 1), 0);
        } else if (stage == 8) {
            // Minimap as in RaceScreen: the followed horse is red, the others yellow.
            graphics.drawImage(mapImage, -22, -31, 0);
            for (int i = 0; i < 4; i++) {
                if (i == activeKart) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(255, 255, 0);
                }
                // World x and z map to map pixels at 1/25 scale; the origin lands at (21, 31),
                // matching the map drawn at (-22, -31).
                graphics.fillRect((int) ((karts[i].getX() + 1100) / 25) - 23, (int) ((karts[i].getZ() + 1550) / 25) - 31, 4, 4);
            }
            // Name of the followed horse, at the bottom.
            font.drawString(104 + 5 * activeKart, 4, screenHeight - 17);
        } else if (stage == 10) {
            // Placings: name, place and time of each horse, then the payout line.
            graphics.setColor(0xFFE675);
            graphics.drawRect(2, screenHeight - 113, screenWidth - 4, 85);
            graphics.setColor(0x632625);
            graphics.fillRect(4, screenHeight - 111, screenWidth - 6, 17);
            font.drawString(124, 4, screenHeight - 113);
            font.drawString(125, screenWidth >> 1, screenHeight - 113);
            font.drawString(126, screenWidth - 4 - font.stringWidth(126), screenHeight - 113);
            for (int i = 0; i < 4; i++) {
                font.drawString(placements[i], 4, screenHeight - 113 + (i + 1) * 17);
                font.drawNumber(i + 1, (screenWidth >> 1) + (screenHeight >> 4), screenHeight - 113 + (i + 1) * 17);
                // raceTimes are in seconds; 75 shows as 01:15.
                font.drawTime(raceTimes[i] / 60, raceTimes[i] % 60, screenWidth - 4, screenHeight - 113 + (i + 1) * 17);
            }
            font.drawString(152, 5, screenHeight - 140);
            font.drawNumber(payout, font.stringWidth(152) + (screenWidth >> 2) + 2, screenHeight - 140);
            font.drawString(134, screenWidth - font.stringWidth(134), screenHeight - 17);
        } else if (stage == 12) {
            // Leaves the way RaceScreen does; this screen must not be drawn again afterwards.
            track.reset(4);
            // The scene's models are dropped before the next scene loads, and gc is asked for in
            // between to free that memory first.
            release();
            System.gc();
            GameScreen.createHud();
            GameScreen.loadingScreen.start();
            GameScreen.setScene(1);
        }
    }

    public final void release() {
        // Drops references so the collector can free models and images.
        this.road = null;
        this.trackMesh = null;
        for (int i = 0; i < 4; i++) {
            this.karts[i] = null;
            this.runners[i] = null;
            this.lanes[i] = null;
        }
        this.physics = null;
        this.startGate = null;
        this.gatePointer = null;
        this.finishLine = null;
        // The banks release their own models before the references are dropped.
        this.leftBank.release();
        this.rightBank.release();
        this.leftBank = null;
        this.rightBank = null;
        this.mapImage = null;
        this.goImage = null;
        this.twoImage = null;
        this.threeImage = null;
        this.currentCountdown = null;
        // With placements gone, the results can no longer be settled or drawn.
        placements = null;
        AudioPlayer.stop();
        AudioPlayer.current = 0;
    }
}
