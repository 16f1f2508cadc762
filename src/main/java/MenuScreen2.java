/*
 * Runs a menu as a key-driven state machine that leads from the main list through settings,
 * profile slots, jockey setup, betting and Bluetooth linking into a race scene. handleKey changes
 * state, subState and the cursors at once, and puts heavier setup into nextState. update passes
 * nextState to applyPendingState once per frame, which loads stages, sets text bases or switches
 * scenes and then resets nextState to 100. update also exchanges tagged byte packets with the
 * linked device and moves either the menu horse with its camera stops or the track preview.
 * drawFrame renders the 3D layer and paint draws the 2D layer from the same state, subState and
 * cursor fields.
 */
import javax.microedition.lcdui.Image;

/**
 * Main menu screen: menu navigation, settings, profile code entry, jockey customisation,
 * betting and Bluetooth game setup.
 */
public final class MenuScreen2 extends BaseScreen {
    /**
     * Second cursor within one screen. The settings row uses 0..2 for its three lines, the jockey
     * screen 0..3 for the colour swatch, and the bet type list and the offline track panel use
     * 0..2. Depending on the state, the keys either wrap it or clamp it inside those bounds.
     */
    private int selectionIndex = 0;
    /**
     * horseModel is moved along AssetLoader.menuPath by animator, and its position aims the
     * camera. trackModel is the scenery around it, with the fencing added as a child. nextState 31
     * builds both again.
     */
    private Model3D horseModel, trackModel;
    /**
     * Icons drawn beside menu rows in paint. The constructor loads them all and release sets them
     * all to null.
     */
    private Image raceIcon, multiIcon, settingsIcon, helpIcon, aboutIcon, exitIcon, profileIcon, sleevesIcon, magentaIcon, capIcon, amountIcon;
    private TextInput textInput;
    /**
     * Moves horseModel along the menu path. update calls it only while no track preview is active,
     * and its reachedPoint result advances the camera to the next stop.
     */
    private Animator animator;
    private GameLoop game;
    /**
     * subState groups the states: 0 for states 0..10 (main menu, profiles, link setup), 1 for
     * 11..14 (single race setup) and 2 for 21..26 (betting race). The select and back keys switch
     * on it first, so a state value only has meaning together with it. sliderValue holds the
     * current pick and is also drawn as a text id: language 1..6, horse 30..45, track 62..77 or
     * lane 104..119, the last three in steps of 5.
     */
    private int subState = 0, screenWidth, screenHeight, sliderValue;
    /**
     * state picks the screen and cursorRow the row within it. firstOption and secondOption are
     * bases for text ids, so firstOption + row names a row. The defaults 11 and 16 belong to the
     * main menu, and the back paths to state 0 put firstOption back to 11. On the settings row
     * they instead hold the music and vibration toggles, where 0 means on.
     */
    private int cursorRow = 0, state = 0, firstOption = 11, secondOption = 16;
    /**
     * While true, every key goes to textInput before the menu switch handles it, and update ticks
     * the input each frame. paint switches it on again in state 8 and in state 24 row 0.
     */
    public static boolean textInputActive;
    /**
     * subEntry scrolls the lane panel from 0 to 2 and is clamped at both ends. panelY is the top
     * edge of the sliding panel: code sets it to screenHeight or to the top of the bottom strip,
     * and paint moves it up.
     */
    private int subEntry, panelY;
    /**
     * 1 for stake entry, 2 for the bet type list and 3 for the lane slider. The bet menu row
     * chosen in state 23 sets it, and nextState 24 reads it.
     */
    private int betEditMode = 0;
    /**
     * Index of the next x, y, z triple in cameraPositions, so it always sits on a multiple of 3.
     */
    private int cameraIndex;
    /**
     * Scroll offset for the long texts shown on state 1 rows 3 and 4 and in state 21. The up key
     * stops at 0, and the down key stops once scrolledToEnd is set.
     */
    private int scrollPos = 0;
    /**
     * messageId is the text id of the hint drawn near the bottom in states 12 and 24. nextState is
     * a pending action that update runs before anything else on the next frame. applyPendingState
     * resets it to 100, which matches no case and so means nothing is pending.
     */
    private int messageId, nextState;
    /**
     * Result of the latest font.scrollText call in paint. The down key stops advancing scrollPos
     * once this is true, so scrolling depends on paint having drawn the text at least once.
     */
    private boolean scrolledToEnd = false;
    /**
     * Flat list of camera stops, three ints each. update reads up to index 62 before it wraps back
     * to 0.
     */
    private int[] cameraPositions;
    /**
     * Each flag is set to 1 when the jockey screen cursor lands on row 1, 2 or 3. Select in state
     * 12 waits for all three, and nextState 31 clears them.
     */
    private byte rowOneDone, rowTwoDone, rowThreeDone;
    /**
     * Last bet menu row the cursor can reach. It rises to 1 once a valid stake is set and to 2
     * once a bet type is chosen, so the rows open in order. Backing out of state 23 sets it to 0
     * again.
     */
    private int maxRow = 0;

    /**
     * Builds the menu scene in a fixed order and reports progress through loadStep, from 20 up to
     * 73. The models and the animator are created before the try block. If an image load inside
     * the block throws, the block stops there, so the later images, panelY and the background
     * colour keep their defaults. The constructor ends with the link flags and phases cleared, so
     * the menu starts offline.
     */
    public MenuScreen2() {
        screenHeight = Config.height;
        screenWidth = Config.width;
        cameraPositions = AssetLoader.menuCameraPositions;
        game = Derby.saveData;
        standings = new Standings();
        loadStep = 20;
        betType = 0;
        // The track scene is the menu track plus part 0 of the fencing model, which is added as a
        // child.
        trackModel = new Model3D(AssetLoader.loadModel("/Models/7s_MenuTrack.m3g"));
        loadStep = 30;
        trackModel.addChild(AssetLoader.loadModelPart("/Models/7s_Menu_Fencing.m3g", 0));
        horseModel = new Model3D(AssetLoader.load("/Models/7s_MenuPlayer.m3g"));
        // The animator moves horseModel along AssetLoader.menuPath. Starting it here lets update
        // call animator.update from the first frame on.
        animator = new Animator(horseModel, AssetLoader.menuPath, 1);
        animator.start();
        // Child (1, 1) of the player model gets the jockey texture and child (0, 1) the horse
        // texture. nextState 31 repeats both calls after it rebuilds the models.
        AssetLoader.setTexture(horseModel.getChild(1, 1), "/Images/7s_YellowJockey.png");
        AssetLoader.setTexture(horseModel.getChild(0, 1), "/7s_Horse_3.png");

        loadStep = 50;
        textInput = new TextInput(1);
        try {
            // track.phase selects what loadStage loads. Elsewhere the same pattern sets phases
            // 3..6, 7, 8, 11 and 21.
            track.phase = 10;
            track.loadStage();
            raceIcon = Image.createImage("/7s_Race.png");
            multiIcon = Image.createImage("/7s_Multi.png");
            settingsIcon = Image.createImage("/7s_Settings.png");
            helpIcon = Image.createImage("/7s_Help.png");
            loadStep = 55;
            aboutIcon = Image.createImage("/7s_About.png");
            exitIcon = Image.createImage("/7s_Exit.png");
            profileIcon = Image.createImage("/7s_Profile.png");
            sleevesIcon = Image.createImage("/7s_Sleeves4.png");
            loadStep = 60;
            magentaIcon = Image.createImage("/7s_Magenta.png");
            capIcon = Image.createImage("/7s_Cap4.png");
            amountIcon = Image.createImage("/7s_Amount.png");
            // The arrow and lock images are stored on track, and paint reaches them through track
            // in every state.
            track.arrowsImage = Image.createImage("/7s_Arrows.png");
            track.lockImage = Image.createImage("/7s_Lock.png");
            loadStep = 65;
            // panelY starts at the top edge of the bottom strip, so a panel drawn here sits just
            // above the strip.
            panelY = screenHeight - track.downStrip.getHeight();
            // nextState 31 applies the same tint when it rebuilds the scene.
            AssetLoader.tint(trackModel.getChild(0, 0), 0, 9);
            background.setColor(3239907);
        } catch (Exception ex) {
        }
        // A narrow field of view of 19 with a far plane of 2000 for the menu scenery. The race
        // setup states later set 35, 65 or 50 with a far plane of 100.
        camera.setPerspective(19, 0.1f, 2000f);
        cameraIndex = 0;
        // Starts at the first camera stop. cameraIndex then points at the second triple, which
        // update uses the next time the horse reaches a point.
        camera.setPosition(cameraPositions[cameraIndex], cameraPositions[cameraIndex + 1], cameraPositions[cameraIndex + 2]);
        cameraIndex += 3;
        Config.audio.play(1, -1);
        // Clearing the link flags and both phases keeps the linked branch of update idle until a
        // link is started from the menu.
        linked = false;
        hosting = false;
        hostPhase = 0;
        clientPhase = 0;
        loadStep = 73;
        startMillis = System.currentTimeMillis();
    }

    /**
     * Handles one key press. The arrow codes -1 to -4 only move cursors and change values. Select
     * (-5 and -7) and back (-6) switch first on subState and then on state, and they move between
     * screens. Most transitions also set nextState, so their setup runs at the start of the next
     * update instead of here.
     */
    public final void handleKey(int keyCode) {
        // The text input gets the key first, and the menu switch below still runs for the same
        // key, so an arrow still moves the cursor while the input is active.
        if (textInputActive) {
            textInput.onKey(keyCode);
        }
        switch (keyCode) {
            // up
            case -1 -> {
                // Six main menu rows, 0..5, wrapping at both ends.
                switch (state) {
                    case 0 -> {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 5;
                        }
                    }
                    case 1 -> {
                        // On the settings row (cursorRow 2) the keys move selectionIndex through
                        // its three lines with wrap. Rows 3 and 4 scroll their text instead.
                        if (cursorRow == 2) {
                            selectionIndex--;
                            if (selectionIndex < 0) {
                                selectionIndex = 2;
                            }
                        } else if (cursorRow == 3 || cursorRow == 4) {
                            if (scrollPos > 0) {
                                scrollPos--;
                            }
                        }
                    }
                    case 21 -> {
                        if (scrollPos > 0) {
                            scrollPos--;
                        }
                    }
                    // Row 1 of the bet editor steps through the three bet types, and going below 0
                    // wraps to 2. Row 2 scrolls the lane panel and is clamped at 0.
                    case 24 -> {
                        if (cursorRow == 1) {
                            selectionIndex--;
                            if (selectionIndex < 0) {
                                // The inner cursorRow == 2 test can never pass inside the cursorRow
                                // == 1 branch, so this always wraps to 2.
                                if (cursorRow == 2) {
                                    selectionIndex = 0;
                                    break;
                                } else {
                                    selectionIndex = 2;
                                    break;
                                }
                            }
                        } else if (cursorRow == 2) {
                            subEntry--;
                            if (subEntry < 0) {
                                subEntry = 0;
                                break;
                            }
                        }
                    }
                    // Bet menu rows wrap between 0 and maxRow, so rows that are not open yet
                    // cannot be reached.
                    case 23 -> {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = maxRow;
                        }
                    }
                    // The offline track panel clamps its rows at 0 and does not wrap.
                    case 25 -> {
                        selectionIndex--;
                        if (selectionIndex < 0) {
                            selectionIndex = 0;
                        }
                    }
                    // Jockey rows run from 1 to 3 and wrap. Moving to a row resets the colour to
                    // 0, tints child (1, 1) of track.horseA with that row and colour, marks the
                    // row done and stores the choice. Reaching a row therefore counts as choosing
                    // colour 0 for it.
                    case 12 -> {
                        cursorRow--;
                        if (cursorRow < 1) {
                            cursorRow = 3;
                        }
                        selectionIndex = 0;
                        AssetLoader.tint(track.horseA.getChild(1, 1), cursorRow, selectionIndex);
                        if (cursorRow == 1 && selectionIndex <= 3) {
                            rowOneDone = 1;
                        } else if (cursorRow == 2 && selectionIndex <= 3) {
                            rowTwoDone = 1;
                        } else if (cursorRow == 3 && selectionIndex <= 3) {
                            rowThreeDone = 1;
                        }
                        applySelection();
                    }
                    // The horse panel has three rows, 0..2, clamped at both ends. State 14 below
                    // follows the same rule.
                    case 11 -> {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 0;
                        }
                    }
                    case 14 -> {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 0;
                        }
                    }
                    // The slot list for a new code has rows 0..3 and wraps.
                    case 6 -> {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 3;
                        }
                    }
                    // The profile list wraps over rows 0..4, where row 4 leads to code entry.
                    case 4 -> {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 4;
                        }
                    }
                    // States 3, 8 and 9 each have two rows, 0 and 1, which wrap.
                    case 9, 8, 3 -> {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 1;
                        }
                    }
                }
            }
            // down
            case -2 -> {
                switch (state) {
                    case 0 -> {
                        cursorRow++;
                        if (cursorRow > 5) {
                            cursorRow = 0;
                        }
                    }
                    case 1 -> {
                        if (cursorRow == 2) {
                            selectionIndex++;
                            if (selectionIndex > 2) {
                                selectionIndex = 0;
                            }
                        } else if (cursorRow == 3 || cursorRow == 4) {
                            // Scrolling down stops once paint reports that the end of the text is
                            // shown.
                            if (!scrolledToEnd) {
                                scrollPos++;
                            }
                        }
                    }
                    case 21 -> {
                        if (!scrolledToEnd) {
                            scrollPos++;
                        }
                    }
                    // On row 1, going past 2 wraps back to 0. On row 2, subEntry is clamped at 2.
                    case 24 -> {
                        if (cursorRow == 1) {
                            selectionIndex++;
                            if (selectionIndex > 2) {
                                if (cursorRow == 2) {
                                    selectionIndex = 2;
                                    break;
                                } else {
                                    selectionIndex = 0;
                                    break;
                                }
                            }
                        } else if (cursorRow == 2) {
                            subEntry++;
                            if (subEntry > 2) {
                                subEntry = 2;
                                break;
                            }
                        }
                    }
                    case 23 -> {
                        cursorRow++;
                        if (cursorRow > maxRow) {
                            cursorRow = 0;
                        }
                    }
                    case 25 -> {
                        selectionIndex++;
                        if (selectionIndex > 2) {
                            selectionIndex = 2;
                        }
                    }
                    case 12 -> {
                        cursorRow++;
                        if (cursorRow > 3) {
                            cursorRow = 1;
                        }
                        selectionIndex = 0;
                        AssetLoader.tint(track.horseA.getChild(1, 1), cursorRow, selectionIndex);
                        if (cursorRow == 1 && selectionIndex <= 3) {
                            rowOneDone = 1;
                        } else if (cursorRow == 2 && selectionIndex <= 3) {
                            rowTwoDone = 1;
                        } else if (cursorRow == 3 && selectionIndex <= 3) {
                            rowThreeDone = 1;
                        }
                        applySelection();
                    }
                    case 11 -> {
                        cursorRow++;
                        if (cursorRow > 2) {
                            cursorRow = 2;
                        }
                    }
                    case 14 -> {
                        cursorRow++;
                        if (cursorRow > 2) {
                            cursorRow = 2;
                        }
                    }
                    case 6 -> {
                        cursorRow++;
                        if (cursorRow > 3) {
                            cursorRow = 0;
                        }
                    }
                    case 4 -> {
                        cursorRow++;
                        if (cursorRow > 4) {
                            cursorRow = 0;
                        }
                    }
                    case 9, 8, 3 -> {
                        cursorRow++;
                        if (cursorRow > 1) {
                            cursorRow = 0;
                        }
                    }
                }
            }
            // left
            case -3 -> {
                switch (state) {
                    case 1 -> {
                        if (cursorRow == 2) {
                            if (selectionIndex == 0) {
                                firstOption--;
                                if (firstOption < 0) {
                                    firstOption = 1;
                                }
                                if (firstOption == 0) {
                                    Derby.musicOn = true;
                                    Config.audio.play(1, -1);
                                } else {
                                    Derby.musicOn = false;
                                    AudioPlayer.stop();
                                }
                            } else if (selectionIndex == 1) {
                                secondOption--;
                                if (secondOption < 0) {
                                    secondOption = 1;
                                }
                                if (secondOption == 0) {
                                    Derby.vibrationOn = true;
                                    Derby.vibrate();
                                } else {
                                    Derby.vibrationOn = false;
                                }
                            } else {
                                sliderValue--;
                                if (sliderValue < 1) {
                                    sliderValue = 6;
                                }
                            }
                        }
                    }
                    // The horse pick steps by 5 through 30, 35, 40 and 45 and wraps. Example: from
                    // 30, left gives 25, which wraps to 45, so the horse is (45 - 30) / 5 = 3 and
                    // secondOption becomes 46. forward is false for left and true for right.
                    case 11 -> {
                        sliderValue -= 5;
                        if (sliderValue < 30) {
                            sliderValue = 45;
                        }
                        secondOption = sliderValue + 1;
                        cursorRow = 0;
                        int horse = (sliderValue - 30) / 5;
                        AssetLoader.tint(track.horseA.getChild(1, 1), 0, horse);
                        track.forward = false;
                        track.setBounds(horse);
                    }
                    // The track pick steps by 5 through 62..77 and wraps, and phase 3 + index
                    // loads that track. Example: 72 gives index 2 and phase 5. cursorRow goes back
                    // to the first panel row.
                    case 14 -> {
                        sliderValue -= 5;
                        if (sliderValue < 62) {
                            sliderValue = 77;
                        }
                        secondOption = sliderValue + 1;
                        cursorRow = 0;
                        int trackIndex = (sliderValue - 62) / 5;
                        track.phase = 3 + trackIndex;
                        track.loadStage();
                    }
                    // Same track stepping as state 14, but only when not linked, so a linked game
                    // cannot change the track here.
                    case 25 -> {
                        if (!linked) {
                            sliderValue -= 5;
                            if (sliderValue < 62) {
                                sliderValue = 77;
                            }
                            secondOption = sliderValue + 1;
                            selectionIndex = 0;
                            track.phase = (sliderValue - 62) / 5 + 3;
                            track.loadStage();
                        }
                    }
                    case 24 -> {
                        // Only the lane row (2) reacts to left and right. secondOption follows the
                        // pick, so the panel shows that lane's value texts. Example: 109 gives
                        // lane 1 and secondOption 110.
                        if (cursorRow == 2) {
                            sliderValue -= 5;
                            // The band is 104..119 and clamps rather than wraps. The pick 0..3 is
                            // passed straight to setLane.
                            if (sliderValue < 104) {
                                sliderValue = 104;
                            }
                            secondOption = sliderValue + 1;
                            subEntry = 0;
                            int lane = (sliderValue - 104) / 5;
                            track.forward = false;
                            track.setLane(lane);
                            track.setBounds(lane);
                        }
                    }
                    // The colour steps through 0..3 with wrap. The current row's part is tinted
                    // again and the pick is stored at once.
                    case 12 -> {
                        selectionIndex--;
                        if (selectionIndex < 0) {
                            selectionIndex = 3;
                        }
                        AssetLoader.tint(track.horseA.getChild(1, 1), cursorRow, selectionIndex);
                        applySelection();
                    }
                }
            }
            // right
            case -4 -> {
                switch (state) {
                    case 1 -> {
                        if (cursorRow == 2) {
                            if (selectionIndex == 0) {
                                firstOption++;
                                if (firstOption > 1) {
                                    firstOption = 0;
                                }
                                if (firstOption == 0) {
                                    Derby.musicOn = true;
                                    Config.audio.play(1, -1);
                                } else {
                                    Derby.musicOn = false;
                                    AudioPlayer.stop();
                                }
                            } else if (selectionIndex == 1) {
                                secondOption++;
                                if (secondOption > 1) {
                                    secondOption = 0;
                                }
                                if (secondOption == 0) {
                                    Derby.vibrationOn = true;
                                    Derby.vibrate();
                                } else {
                                    Derby.vibrationOn = false;
                                }
                            } else {
                                sliderValue++;
                                if (sliderValue > 6) {
                                    sliderValue = 1;
                                }
                            }
                        }
                    }
                    // Right works like left with forward set to true, and 45 wraps to 30.
                    case 11 -> {
                        sliderValue += 5;
                        if (sliderValue > 45) {
                            sliderValue = 30;
                        }
                        secondOption = sliderValue + 1;
                        cursorRow = 0;
                        int horse = (sliderValue - 30) / 5;
                        AssetLoader.tint(track.horseA.getChild(1, 1), 0, horse);
                        track.forward = true;
                        track.setBounds(horse);
                    }
                    case 14 -> {
                        sliderValue += 5;
                        if (sliderValue > 77) {
                            sliderValue = 62;
                        }
                        secondOption = sliderValue + 1;
                        cursorRow = 0;
                        int trackIndex = (sliderValue - 62) / 5;
                        track.phase = 3 + trackIndex;
                        track.loadStage();
                    }
                    case 25 -> {
                        if (!linked) {
                            sliderValue += 5;
                            if (sliderValue > 77) {
                                sliderValue = 62;
                            }
                            secondOption = sliderValue + 1;
                            selectionIndex = 0;
                            track.phase = (sliderValue - 62) / 5 + 3;
                            track.loadStage();
                        }
                    }
                    // Clamped at 119, so the last lane is (119 - 104) / 5 = 3.
                    case 24 -> {
                        if (cursorRow == 2) {
                            sliderValue += 5;
                            if (sliderValue > 119) {
                                sliderValue = 119;
                            }
                            secondOption = sliderValue + 1;
                            subEntry = 0;
                            int lane = (sliderValue - 104) / 5;
                            track.forward = true;
                            track.setLane(lane);
                            track.setBounds(lane);
                        }
                    }
                    case 12 -> {
                        selectionIndex++;
                        if (selectionIndex > 3) {
                            selectionIndex = 0;
                        }
                        AssetLoader.tint(track.horseA.getChild(1, 1), cursorRow, selectionIndex);
                        applySelection();
                    }
                }
            }
            // select / left soft key
            case -7, -5 -> {
                // Select. The state changes here, while setup that loads stages or resets text
                // bases goes into nextState.
                switch (subState) {
                    case 0 -> {
                        switch (state) {
                            case 0 -> {
                                switch (cursorRow) {
                                    // Row 0 opens the profile list. nextState 4 has no case in
                                    // applyPendingState, so it only clears the pending value. The
                                    // text buffer is emptied and input is switched on.
                                    case 0 -> {
                                        state = 4;
                                        nextState = 4;
                                        textInputActive = true;
                                        TextInput.bufferLength = 0;
                                    }
                                    // Row 1 starts a linked game. linked is set before the player
                                    // name is entered, and the input switches to mode 1 for that
                                    // name.
                                    case 1 -> {
                                        subState = 0;
                                        state = 8;
                                        linked = true;
                                        textInput.setMode(1);
                                        textInputActive = true;
                                        TextInput.bufferLength = 0;
                                    }
                                    // The settings row copies the live flags into the toggle
                                    // fields (0 on, 1 off) and the language into sliderValue, so
                                    // the page opens with the current values. This overwrites the
                                    // main menu text bases until back restores them.
                                    case 2 -> {
                                        if (cursorRow == 2) {
                                            if (Derby.musicOn) {
                                                firstOption = 0;
                                            } else {
                                                firstOption = 1;
                                            }
                                            if (Derby.vibrationOn) {
                                                secondOption = 0;
                                            } else {
                                                secondOption = 1;
                                            }
                                            selectionIndex = 0;
                                            sliderValue = GameLoop.language;
                                        }
                                        state = 1;
                                    }
                                    // Rows 3, 4 and 5 only switch to state 1. paint then chooses
                                    // their content from cursorRow, which keeps its value.
                                    case 3, 4, 5 -> state = 1;
                                }
                            }
                            // In state 1, select only acts on row 5: it releases this screen's
                            // resources and calls GameScreen.app.quit.
                            case 1 -> {
                                if (cursorRow == 5) {
                                    release();
                                    GameScreen.app.quit();
                                }
                            }
                            case 2 -> {
                                state = 3;
                                nextState = 3;
                                cursorRow = 0;
                            }
                            // Row 0 is a plain race and row 1 a bet race. A linked host waits in
                            // state 10 while nextState 9 opens the server. Offline, row 0 goes to
                            // horse setup, which nextState 10 loads, and row 1 goes to the bet
                            // text in state 21.
                            case 3 -> {
                                switch (cursorRow) {
                                    case 0 -> {
                                        betRace = false;
                                        if (linked && hosting) {
                                            nextState = 9;
                                            state = 10;
                                        } else {
                                            state = 11;
                                            subState = 1;
                                            nextState = 10;
                                        }
                                    }
                                    case 1 -> {
                                        betRace = true;
                                        if (linked) {
                                            state = 10;
                                            nextState = 9;
                                        } else {
                                            state = 21;
                                            subState = 2;
                                        }
                                    }
                                }
                            }
                            // Row 4 goes to code entry. Rows 0..3 become saveSlot, which later
                            // selects the balance and the unlock level.
                            case 4 -> {
                                if (cursorRow == 4) {
                                    state = 5;
                                    nextState = 5;
                                } else {
                                    state = 3;
                                    nextState = 3;
                                    saveSlot = cursorRow;
                                }
                            }
                            // A code is accepted only when something was typed. Input is then
                            // switched off for the slot list in state 6.
                            case 5 -> {
                                if (TextInput.bufferLength > 0) {
                                    cursorRow = 0;
                                    state = 6;
                                    TextInput.bufferLength = 0;
                                    textInputActive = false;
                                }
                            }
                            // Unless TextInput.codeEntered is set, the typed code becomes the
                            // label of the chosen slot. That slot starts with a balance of 200 and
                            // unlocked set to 1, which lets state 14 accept only level 0, and it
                            // is saved. In both cases the chosen row becomes saveSlot.
                            case 6 -> {
                                if (!TextInput.codeEntered) {
                                    GameLoop.labels[cursorRow] = TextInput.enteredCode;
                                    GameLoop.balances[cursorRow] = 200;
                                    GameLoop.unlocked[cursorRow] = 1;
                                    Derby.saveData.select(cursorRow);
                                    Derby.saveData.commit();
                                    BaseScreen.optionA = cursorRow;
                                }
                                state = 3;
                                nextState = 3;
                                saveSlot = cursorRow;
                            }
                            // The typed buffer becomes playerName, which the setup packet later
                            // copies as 6 bytes. The host or join choice opens next.
                            case 8 -> {
                                if (TextInput.bufferLength > 0) {
                                    playerName = textInput.buffer;
                                    state = 9;
                                    subState = 0;
                                    cursorRow = 0;
                                    TextInput.bufferLength = 0;
                                }
                            }
                            // Row 0 hosts, so the host chooses the race type in state 3 first. Row
                            // 1 joins and goes straight to waiting in state 10, where nextState 9
                            // creates the client link.
                            case 9 -> {
                                if (cursorRow == 0) {
                                    hosting = true;
                                } else {
                                    hosting = false;
                                }
                                if (hosting) {
                                    state = 3;
                                    nextState = 3;
                                } else {
                                    nextState = 9;
                                    state = 10;
                                }
                                cursorRow = 0;
                            }
                        }
                    }
                    case 1 -> {
                        switch (state) {
                            // Confirms the horse: the index (sliderValue - 30) / 5 goes to optionA
                            // and playerSlot. The jockey part is tinted for row 1 and colour 0,
                            // which matches the cursor that nextState 12 sets.
                            case 11 -> {
                                optionA = (sliderValue - 30) / 5;
                                playerSlot = optionA;
                                state = 12;
                                nextState = 12;
                                AssetLoader.tint(track.horseA.getChild(1, 1), 1, 0);
                            }
                            // The jockey screen can only be left once all three rows have been
                            // visited.
                            case 12 -> {
                                if (rowOneDone == 1 && rowTwoDone == 1 && rowThreeDone == 1) {
                                    state = 13;
                                    nextState = 13;
                                }
                            }
                            case 13 -> {
                                state = 14;
                                nextState = 14;
                            }
                            // The race starts only if the track is unlocked for this slot, that is
                            // level + 1 must not exceed GameLoop.unlocked[saveSlot]. Example:
                            // unlocked 2 allows sliderValue 62 or 67, while 72 gives level 2 and
                            // nothing happens.
                            case 14 -> {
                                level = (sliderValue - 62) / 5;
                                if (level + 1 <= GameLoop.unlocked[saveSlot]) {
                                    nextState = 15;
                                }
                            }
                        }
                    }
                    case 2 -> {
                        switch (state) {
                            // Leaving the bet text: the host, or a player who is not linked,
                            // generates the standings once if none exist. A linked host then waits
                            // in state 26, where paint sends the table. A client goes to state 22
                            // and waits there for the table.
                            case 21 -> {
                                nextState = 22;
                                scrollPos = 0;
                                if ((hosting || !linked) && Standings.times == null) {
                                    standings.generate();
                                }
                                if (hosting && linked) {
                                    state = 26;
                                    break;
                                }
                                state = 22;
                            }
                            // Continues only once the standings table exists, whether generated
                            // here or received from the host.
                            case 22 -> {
                                if (Standings.times != null) {
                                    cursorRow = 0;
                                    state = 23;
                                    nextState = 23;
                                }
                            }
                            // Each bet menu row opens its editor in state 24. Row 0 clears the
                            // stake and switches the input to mode 2. Row 2 moves panelY below the
                            // screen so that the panel slides in.
                            case 23 -> {
                                switch (cursorRow) {
                                    case 0 -> {
                                        textInputActive = true;
                                        textInput.setMode(2);
                                        TextInput.bufferLength = 0;
                                        textInput.value = 0;
                                        stake = 0;
                                        betEditMode = 1;
                                    }
                                    case 1 -> betEditMode = 2;
                                    case 2 -> {
                                        betEditMode = 3;
                                        panelY = screenHeight;
                                    }
                                }
                                state = 24;
                                nextState = 24;
                            }
                            case 24 -> {
                                switch (cursorRow) {
                                    case 0 -> {
                                        // A stake must be typed, must be at least 2 and must not
                                        // exceed the slot's balance. Example: with 200 in the
                                        // slot, 150 is accepted, while 1 or 250 clear the input
                                        // and show message 131.
                                        if (TextInput.bufferLength > 0 && textInput.value >= 2 && textInput.value <= GameLoop.balances[saveSlot]) {
                                            stake = textInput.value;
                                            TextInput.bufferLength = 0;
                                            textInputActive = false;
                                            state = 23;
                                            nextState = 23;
                                            if (maxRow < 1) {
                                                maxRow = 1;
                                            }
                                        } else {
                                            textInput.value = 0;
                                            TextInput.bufferLength = 0;
                                            messageId = 131;
                                        }
                                    }
                                    // Stores the bet type 0..2 and opens row 2 of the bet menu.
                                    case 1 -> {
                                        betType = selectionIndex;
                                        state = 23;
                                        nextState = 23;
                                        if (maxRow < 2) {
                                            maxRow = 2;
                                        }
                                    }
                                    // Locks in the lane: optionA = 4 + lane, so lanes 0..3 give
                                    // 4..7. Offline, the stake is taken from the balance and saved
                                    // at once, and nextState 25 prepares the track panel. When
                                    // linked, state 25 instead waits for the packet exchange in
                                    // update.
                                    case 2 -> {
                                        optionA = 4 + (sliderValue - 104) / 5;
                                        playerSlot = optionA;
                                        state = 25;
                                        if (!linked) {
                                            GameLoop.balances[saveSlot] -= stake;
                                            Derby.saveData.select(saveSlot);
                                            Derby.saveData.commit();
                                            nextState = 25;
                                        }
                                    }
                                }
                            }
                            // Offline, select on the track panel stores the level from the pick.
                            // nextState 30 then releases the screen and switches to scene 3.
                            case 25 -> {
                                if (!linked) {
                                    level = (sliderValue - 62) / 5;
                                    nextState = 30;
                                }
                            }
                        }
                    }
                }
            }
            // back / right soft key
            case -6 -> {
                switch (subState) {
                    case 0 -> {
                        switch (state) {
                            // Back from any of rows 2..5 returns to the main menu with its text
                            // bases. scrollPos is reset on every back press in this state.
                            case 1 -> {
                                if (cursorRow == 2 || cursorRow == 3 || cursorRow == 4 || cursorRow == 5) {
                                    state = 0;
                                    firstOption = 11;
                                    secondOption = 16;
                                    // Leaving the settings row saves sliderValue as the language
                                    // before sliderValue is cleared.
                                    if (cursorRow == 2) {
                                        GameLoop.language = sliderValue;
                                        sliderValue = 0;
                                        font.setLanguage(GameLoop.language - 1);
                                        Derby.saveData.saveSettings();
                                    }
                                }
                                scrollPos = 0;
                            }
                            case 2 -> {
                                state = 0;
                                nextState = 0;
                                textInputActive = false;
                                TextInput.bufferLength = 0;
                            }
                            case 3 -> {
                                state = 0;
                                subState = 0;
                                nextState = 0;
                                cursorRow = 0;
                            }
                            case 4 -> {
                                state = 0;
                                nextState = 0;
                                cursorRow = 0;
                                subState = 0;
                            }
                            // Returns to the profile list only when the buffer is empty. nextState
                            // is set to 4 in both cases, and 4 has no setup.
                            case 5 -> {
                                if (TextInput.bufferLength == 0) {
                                    state = 4;
                                }
                                nextState = 4;
                            }
                            // Back from the slot list reopens code entry with an empty buffer and
                            // input on.
                            case 6 -> {
                                if (state == 6) {
                                    state = 5;
                                }
                                textInputActive = true;
                                TextInput.bufferLength = 0;
                            }
                            // Back from the host or join choice drops the link and returns to the
                            // menu, and nextState 0 then clears the phases.
                            case 9 -> {
                                System.gc();
                                subState = 0;
                                state = 0;
                                nextState = 0;
                                cursorRow = 0;
                                linked = false;
                            }
                            case 10 -> {
                                subState = 0;
                                state = 0;
                                nextState = 0;
                                cursorRow = 0;
                                linked = false;
                                firstOption = 11;
                                secondOption = 16;
                            }
                        }
                    }
                    case 1 -> {
                        switch (state) {
                            // Back from the horse picker returns to the main menu. nextState 31
                            // rebuilds the menu models and resets the track preview.
                            case 11 -> {
                                subState = 0;
                                state = 0;
                                cursorRow = 0;
                                nextState = 31;
                                firstOption = 11;
                                secondOption = 16;
                            }
                            // From the confirm step, back goes to the jockey screen, and nextState
                            // 12 puts the cursor on row 1 with colour 0.
                            case 13 -> {
                                state = 12;
                                nextState = 12;
                            }
                            case 14 -> {
                                subState = 0;
                                state = 0;
                                firstOption = 11;
                                cursorRow = 0;
                                nextState = 31;
                            }
                        }
                    }
                    case 2 -> {
                        switch (state) {
                            // Back from the bet text calls GameScreen.app.quit when linked.
                            // Offline it returns to the menu and rebuilds the models, as back does
                            // in state 11.
                            case 21 -> {
                                if (linked) {
                                    release();
                                    GameScreen.app.quit();
                                } else {
                                    subState = 0;
                                    scrollPos = 0;
                                    cursorRow = 0;
                                    state = 0;
                                    nextState = 31;
                                    firstOption = 11;
                                    secondOption = 16;
                                }
                            }
                            case 22 -> {
                                if (!linked) {
                                    state = 21;
                                    nextState = 21;
                                    subState = 2;
                                }
                            }
                            // Backing out of the bet menu discards progress: maxRow 0 closes rows
                            // 1 and 2 again.
                            case 23 -> {
                                state = 22;
                                nextState = 22;
                                maxRow = 0;
                            }
                            // Back leaves the amount or type editor only when the buffer is empty.
                            // The lane row (2) has no back.
                            case 24 -> {
                                if (cursorRow < 2 && TextInput.bufferLength == 0) {
                                    state = 23;
                                    nextState = 23;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-frame step. Pending setup runs first, so a transition chosen by the last key takes
     * effect before the link and animation code reads state.
     */
    public final void update(int keyBits) {
        applyPendingState();
        byte[] bytes;
        if (textInputActive) {
            textInput.tick(frameDelta);
        }
        // A phase of -1 from either side ends the session. The screen returns to the main menu
        // here, and nextState 0 clears the rest on the next frame.
        if (linked) {
            if (hostPhase == -1) {
                state = 0;
                hostPhase = 0;
                subState = 0;
                nextState = 0;
                cursorRow = 0;
            } else if (clientPhase == -1) {
                state = 0;
                clientPhase = 0;
                subState = 0;
                nextState = 0;
                cursorRow = 0;
            }
            // State 10 is the waiting screen. The host sends the race header once its phase
            // reaches 2, and the client reads it in phase 2.
            if (state == 10) {
                if (hosting) {
                    if (hostPhase == 1) {
                        font.drawString(148, (screenWidth >> 1) - (font.stringWidth(148) >> 1), screenHeight >> 1);
                    } else if (hostPhase == 2) {
                        if (!betRace) {
                            nextState = 32;
                        } else {
                            state = 21;
                            subState = 2;
                        }
                        // Header packet of 5 bytes: tag 13, then 4 for a plain race or 5 for a bet
                        // race, two picks from Config.pick(4) each lowered by 1, and a roll from
                        // nextInt(3) that also becomes level. The same three values go into
                        // sharedBytes 0..2, so both sides hold the same data.
                        bytes = new byte[5];
                        bytes[0] = 13;
                        if (!betRace) {
                            bytes[1] = 4;
                        } else {
                            bytes[1] = 5;
                        }
                        int[] order = Config.pick(4);
                        byte[] picks = new byte[]{(byte) (order[0] - 1), (byte) (order[1] - 1)};
                        bytes[2] = picks[0];
                        sharedBytes[0] = picks[0];
                        bytes[3] = picks[1];
                        sharedBytes[1] = picks[1];
                        byte roll = (byte) Config.sharedRandom.nextInt(3);
                        sharedBytes[2] = roll;
                        bytes[4] = roll;
                        level = roll;
                        BluetoothServer.lastSession.send(bytes);
                        hostPhase = 3;
                    }
                } else if (clientPhase == 2) {
                    // The client takes over the host's race type and values. The tag check ignores
                    // any other packet that arrives while waiting.
                    bytes = Link.inbound.receive();
                    if (bytes != null) {
                        if (bytes[0] == 13) {
                            clientPhase = 3;
                            betRace = bytes[1] == 5;
                            sharedBytes[0] = bytes[2];
                            sharedBytes[1] = bytes[3];
                            level = sharedBytes[2] = bytes[4];
                        }
                    }
                    font.drawString(148, (screenWidth >> 1) - (font.stringWidth(148) >> 1), screenHeight >> 1);
                } else if (clientPhase != 1) {
                    // clientPhase 1 is still connecting
                    if (!betRace) {
                        // From phase 3 on, the client follows the host: a plain race loads scene 4
                        // through nextState 32, and a bet race opens the bet text in state 21.
                        nextState = 32;
                    } else {
                        state = 21;
                        subState = 2;
                    }
                }
            }
            // Once the standings are shared (phase 4 on either side) and the lane is locked in
            // state 25, each side sends its own setup. The host uses its server session and the
            // client the Link output queue.
            if (state == 25 && (hostPhase == 4 || clientPhase == 4)) {
                if (hosting) {
                    // Race-setup packet: 15 bytes. Tag 14, the pick, a 1 flag, the choice,
                    // optionA, the 4-byte stake and 6 bytes of the player name. Only the host fills
                    // bytes 1 and 2.
                    bytes = new byte[15];
                    bytes[0] = 14;
                    // Only the host rolls a new level here and puts it in byte 1.
                    level = Config.sharedRandom.nextInt(3);
                    bytes[1] = (byte) level;
                    bytes[2] = 1;
                    bytes[3] = (byte) betType;
                    bytes[4] = (byte) optionA;
                    System.arraycopy(Codec.encodeInt(stake), 0, bytes, 5, 4);
                    System.arraycopy(playerName, 0, bytes, 9, 6);
                    BluetoothServer.lastSession.send(bytes);
                    hostPhase = 5;
                } else {
                    bytes = new byte[15];
                    bytes[0] = 14;
                    bytes[3] = (byte) betType;
                    bytes[4] = (byte) optionA;
                    System.arraycopy(Codec.encodeInt(stake), 0, bytes, 5, 4);
                    System.arraycopy(playerName, 0, bytes, 9, 6);
                    Link.output.enqueue(bytes);
                    clientPhase = 5;
                }
            }
            // Each side then waits for the other side's tag-14 packet, keeps its body in
            // sharedBytes and loads scene 5 through nextState 33.
            if (state == 25 && linked) {
                if (hostPhase == 5) {
                    bytes = BluetoothServer.lastLink.receive();
                    if (bytes != null) {
                        if (bytes[0] == 14) {
                            hostPhase = 6;
                            nextState = 33;
                            // This copies 15 bytes from offset 1 of the packet. receive() hands
                            // over the whole 96-byte receive buffer, so the copy stays inside it.
                            System.arraycopy(bytes, 1, sharedBytes, 0, 15);
                        }
                    }
                } else if (clientPhase == 5) {
                    bytes = Link.inbound.receive();
                    if (bytes != null) {
                        if (bytes[0] == 14) {
                            System.arraycopy(bytes, 1, sharedBytes, 0, sharedBytes.length);
                            clientPhase = 6;
                            nextState = 33;
                        }
                    }
                }
            }
            // A client in the standings view waits for the host's table: 80 bytes after tag 12,
            // decoded by Codec.decodeFloats into Standings.times. Phase 4 then allows the setup
            // exchange.
            if (state == 22 && clientPhase == 3) {
                bytes = Link.inbound.receive();
                if (bytes != null) {
                    if (bytes[0] == 12) {
                        byte[] encodedTable = new byte[80];
                        System.arraycopy(bytes, 1, encodedTable, 0, 80);
                        Standings.times = Codec.decodeFloats(encodedTable);
                        clientPhase = 4;
                    }
                }
            }
        }
        // The track preview runs during horse and track setup (subState 1), on the lane row and on
        // the track panel. Otherwise the menu horse runs its path. drawFrame makes the same
        // choice, so update and rendering agree.
        if (subState == 1 || state == 24 && cursorRow == 2 || state == 25) {
            track.update();
        } else if (animator != null) {
            animator.update();
            if (animator.reachedPoint()) {
                // At each path point the camera jumps to the next stop. Because an index above 60
                // wraps to 0, the stops used are the 21 triples at 0, 3, ..., 60.
                camera.setPosition(cameraPositions[cameraIndex], cameraPositions[cameraIndex + 1], cameraPositions[cameraIndex + 2]);
                cameraIndex += 3;
                if (cameraIndex > 60) {
                    cameraIndex = 0;
                }
            } else {
                // Between stops, the camera keeps turning toward the horse at a fixed height of 3.
                camera.setTarget(horseModel.getX(), 3, horseModel.getZ());
            }
        }
    }

    /**
     * Renders the 3D layer. The first call only sets started, so that frame shows nothing but the
     * cleared background.
     */
    public final void drawFrame() {
        renderer.bindTarget(graphics);
        renderer.clear(background);

        if (started) {
            // Draws the menu horse and track scenery unless a track preview is active, using the
            // same test as update.
            if (subState != 1 && (state != 24 || cursorRow != 2) && state != 25) {
                horseModel.animate(frameDelta);
                trackModel.renderChildren();
                horseModel.render();
            } else {
                track.step();
            }
        } else {
            started = true;
        }

        renderer.releaseTarget();
    }

    /**
     * Draws the 2D layer over the rendered frame: the strips, then the screen for the current
     * subState and state, then the arrow hint. Text comes from font by id. Most highlights are a
     * dark filled round rect with a light outline sized to the label's width. Some branches also
     * change fields: states 8 and 24 row 0 switch text input on, the panels move panelY, and state
     * 26 sends the standings packet.
     */
    public final void paint() {
        graphics.drawImage(track.upStrip, 0, 0, 0);

        // State 11 draws the bottom strip itself after its panel, so the panel stays behind the
        // strip.
        if (state != 11) {
            graphics.drawImage(track.downStrip, 0, screenHeight - track.downStrip.getHeight(), 0);
        }

        if (subState == 0) {
            int yOffset;
            switch (state) {
                case 0 -> {
                    // Rows are screenHeight / 8 apart and start at screenHeight / 32 + 26.
                    // Example: a height of 320 gives 40 px rows starting at 36, so row 2 is at
                    // 116.
                    int rowY = cursorRow * (screenHeight >> 3) + (screenHeight >> 5) + 26;
                    font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
                    graphics.drawImage(raceIcon, 2, (screenHeight >> 5) + 26, 0);
                    graphics.drawImage(multiIcon, 2, (screenHeight >> 5) + (screenHeight >> 3) + 26, 0);
                    graphics.drawImage(settingsIcon, 2, (screenHeight >> 5) + (screenHeight >> 3) * 2 + 26, 0);
                    graphics.drawImage(helpIcon, 2, (screenHeight >> 5) + (screenHeight >> 3) * 3 + 26, 0);
                    graphics.drawImage(aboutIcon, 2, (screenHeight >> 5) + (screenHeight >> 3) * 4 + 26, 0);
                    graphics.drawImage(exitIcon, 2, (screenHeight >> 5) + (screenHeight >> 3) * 5 + 26, 0);
                    graphics.setColor(41, 15, 14);
                    // Menu text ids run on from firstOption, so firstOption + cursorRow labels the
                    // highlighted row. The box width comes from the same measurement.
                    graphics.fillRoundRect(28, rowY + 3, font.stringWidth(firstOption + cursorRow) + 2, 12, 10, 10);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRoundRect(28, rowY + 3, font.stringWidth(firstOption + cursorRow) + 2, 12, 10, 10);
                    font.drawString(firstOption + cursorRow, 30, rowY);
                    graphics.drawRect(0, rowY, 24, 22);
                }
                case 1 -> {
                    // Settings lines sit 30 px apart, starting 30 px above the middle. Their
                    // labels are texts 7, 8 and 165, and their values are firstOption + 9,
                    // secondOption + 9 and the language id in sliderValue, so a toggle of 0 shows
                    // text 9 and 1 shows text 10.
                    yOffset = (screenHeight >> 1) - 30;

                    font.drawString(19, 2, screenHeight - 17);
                    switch (cursorRow) {
                        case 2 -> {
                            graphics.setColor(93, 53, 51);
                            graphics.fillRoundRect((screenWidth >> 1) - (font.stringWidth(13) >> 1) - 2, (screenHeight >> 3) + 3, font.stringWidth(13) + 2, 13, 10, 10);
                            graphics.setColor(255, 254, 187);
                            graphics.drawRoundRect((screenWidth >> 1) - (font.stringWidth(13) >> 1) - 2, (screenHeight >> 3) + 3, font.stringWidth(13) + 3, 14, 10, 10);
                            font.drawString(13, (screenWidth >> 1) - (font.stringWidth(13) >> 1), screenHeight >> 3);
                            int rowY;
                            if (selectionIndex == 0) {
                                rowY = yOffset;
                            } else if (selectionIndex == 1) {
                                rowY = yOffset + 30;
                            } else {
                                rowY = yOffset + 60;
                            }
                            if (selectionIndex <= 1) {
                                graphics.setColor(41, 15, 14);
                                graphics.fillRoundRect((screenWidth >> 4) - 2, rowY + 3, font.stringWidth(selectionIndex + 7) + 3, 13, 10, 10);
                                graphics.setColor(255, 230, 117);
                                graphics.drawRoundRect((screenWidth >> 4) - 2, rowY + 3, font.stringWidth(selectionIndex + 7) + 3, 13, 10, 10);
                            } else {
                                graphics.setColor(41, 15, 14);
                                graphics.fillRoundRect((screenWidth >> 4) - 2, rowY + 3, font.stringWidth(165) + 3, 13, 10, 10);
                                graphics.setColor(255, 230, 117);
                                graphics.drawRoundRect((screenWidth >> 4) - 2, rowY + 3, font.stringWidth(165) + 3, 13, 10, 10);
                            }
                            font.drawString(7, screenWidth >> 4, yOffset);
                            font.drawString(8, screenWidth >> 4, yOffset + 30);
                            font.drawString(165, screenWidth >> 4, yOffset + 60);
                            font.drawString(firstOption + 9, screenWidth - 8 - font.stringWidth(firstOption + 9), yOffset);
                            font.drawString(secondOption + 9, screenWidth - 8 - font.stringWidth(secondOption + 9), yOffset + 30);
                            font.drawString(sliderValue, screenWidth - 8 - font.stringWidth(sliderValue), yOffset + 60);
                            if (selectionIndex <= 1) {
                                graphics.drawRegion(track.arrowsImage, 0, 5, 6, 8, 0, (screenWidth - 16 - font.stringWidth(10)), rowY + 5, 0);
                            } else {
                                graphics.drawRegion(track.arrowsImage, 0, 5, 6, 8, 0, (screenWidth - 16 - font.stringWidth(sliderValue)), rowY + 5, 0);
                            }
                            graphics.drawRegion(track.arrowsImage, 15, 5, 6, 8, 0, (screenWidth - 8), rowY + 5, 0);
                        }
                        case 3 -> {
                            graphics.setColor(93, 53, 51);
                            graphics.fillRoundRect((screenWidth >> 1) - (font.stringWidth(14) >> 1) - 2, (screenHeight >> 3) + 3, font.stringWidth(14) + 2, 13, 10, 10);
                            graphics.setColor(255, 254, 187);
                            graphics.drawRoundRect((screenWidth >> 1) - (font.stringWidth(14) >> 1) - 2, (screenHeight >> 3) + 3, font.stringWidth(14) + 3, 14, 10, 10);
                            font.drawString(14, (screenWidth >> 1) - (font.stringWidth(14) >> 1), screenHeight >> 3);
                            // Screens wider than 200 px end the text 100 px above the bottom,
                            // smaller ones 50 px above it. The return value tells the down key
                            // whether the end is shown.
                            if (screenWidth > 200) {
                                scrolledToEnd = font.scrollText(127, 5, screenHeight >> 2, screenHeight - 100, scrollPos, 2);
                            } else {
                                scrolledToEnd = font.scrollText(127, 5, screenHeight >> 2, screenHeight - 50, scrollPos, 2);
                            }
                        }
                        case 4 -> {
                            graphics.setColor(93, 53, 51);
                            graphics.fillRoundRect((screenWidth >> 1) - (font.stringWidth(15) >> 1) - 2, (screenHeight >> 3) + 3, font.stringWidth(15) + 2, 13, 10, 10);
                            graphics.setColor(255, 254, 187);
                            graphics.drawRoundRect((screenWidth >> 1) - (font.stringWidth(15) >> 1) - 2, (screenHeight >> 3) + 3, font.stringWidth(15) + 3, 14, 10, 10);
                            font.drawString(15, (screenWidth >> 1) - (font.stringWidth(15) >> 1), screenHeight >> 3);
                            if (screenWidth > 200) {
                                scrolledToEnd = font.scrollText(128, 5, screenHeight >> 2, screenHeight - 100, scrollPos, 2);
                            } else {
                                scrolledToEnd = font.scrollText(128, 5, screenHeight >> 2, screenHeight - 50, scrollPos, 2);
                            }
                        }
                        case 5 -> {
                            font.drawClipped(129, (screenWidth >> 1) - (font.stringWidth(129) >> 1), (screenHeight >> 1) - (screenHeight >> 4));
                            font.drawString(19, 2, screenHeight - 17);
                            font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
                        }
                    }
                }
                case 3 -> {
                    // Two rows 26 px apart, starting one eighth of the height above the middle.
                    // Their labels are firstOption (23 after nextState 3) and the next id.
                    yOffset = (screenHeight >> 1) - (screenHeight >> 3);
                    font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
                    font.drawString(134, 2, screenHeight - 17);
                    graphics.drawImage(raceIcon, 2, yOffset, 0);
                    graphics.drawImage(amountIcon, 2, yOffset + 26, 0);
                    graphics.setColor(41, 15, 14);
                    graphics.fillRoundRect(24, yOffset + cursorRow * 26 + 3, font.stringWidth(firstOption + cursorRow) + 2, 12, 10, 10);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRoundRect(24, yOffset + cursorRow * 26 + 3, font.stringWidth(firstOption + cursorRow) + 2, 12, 10, 10);
                    font.drawString(firstOption + cursorRow, 26, yOffset + cursorRow * 26);
                    // A title narrower than the screen gets a fitted bar. A wider one gets a
                    // full-width box 30 px high with clipped text. The same pattern repeats for
                    // each title below.
                    if (font.stringWidth(22) < screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((screenWidth >> 1) - (font.stringWidth(22) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(22) + 1, 15);
                        font.drawString(22, (screenWidth >> 1) - (font.stringWidth(22) >> 1), screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                        font.drawClipped(22, 4, screenHeight >> 3);
                    }
                }
                case 4 -> {
                    font.drawString(19, 2, screenHeight - 17);
                    font.drawString(17, screenWidth - font.stringWidth(17), screenHeight - 17);
                    if (font.stringWidth(21) < screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((screenWidth >> 1) - (font.stringWidth(21) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(21) + 1, 15);
                        font.drawString(21, (screenWidth >> 1) - (font.stringWidth(21) >> 1), screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                        font.drawClipped(21, 4, screenHeight >> 3);
                    }
                    // Five slot labels, screenHeight / 16 apart. Example: a height of 320 puts
                    // slot 0 at 110 and slot 4 at 190. Row 4, the new code row, shows no balance.
                    for (int slot = 0; slot < 5; ++slot) {
                        if (cursorRow == slot) {
                            graphics.setColor(93, 53, 51);
                            graphics.fillRoundRect((screenWidth >> 1) - (font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) >> 1) - 2, (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + slot * (screenHeight >> 4) + 3, font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) + 1, 12, 10, 10);
                            graphics.setColor(255, 254, 187);
                            graphics.drawRoundRect((screenWidth >> 1) - (font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) >> 1) - 2, (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + slot * (screenHeight >> 4) + 3, font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) + 2, 12, 10, 10);
                            font.drawText(GameLoop.labels[slot], (screenWidth >> 1) - (font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) >> 1), (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + slot * (screenHeight >> 4), GameLoop.labels[slot].length);
                        } else {
                            font.drawText(GameLoop.labels[slot], (screenWidth >> 1) - (font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) >> 1), (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + slot * (screenHeight >> 4), GameLoop.labels[slot].length);
                        }
                        if (cursorRow != 4) {
                            if (screenWidth > 200) {
                                font.drawString(149, (screenWidth >> 1) - font.stringWidth(149), screenHeight - (track.downStrip.getHeight() + (screenHeight >> 2)));
                                font.drawNumber(GameLoop.balances[cursorRow], (screenWidth >> 1) + 60, screenHeight - (track.downStrip.getHeight() + (screenHeight >> 2)));
                            } else {
                                font.drawString(149, (screenWidth >> 2) - 2, screenHeight - (track.downStrip.getHeight() + (screenHeight >> 2) - 5));
                                font.drawNumber(GameLoop.balances[cursorRow], screenWidth - ((screenWidth >> 2) - 8), screenHeight - (track.downStrip.getHeight() + (screenHeight >> 2) - 5));
                            }
                        }
                    }
                }
                case 5 -> {
                    font.drawString(17, screenWidth - font.stringWidth(17), screenHeight - 17);
                    if (TextInput.bufferLength > 0) {
                        font.drawString(18, 0, screenHeight - 17);
                    } else {
                        font.drawString(19, 0, screenHeight - 17);
                    }
                    font.drawCentered(141, font.stringWidth(141), screenHeight - 40);
                    graphics.setColor(93, 53, 51);
                    // Box for the typed code, 60 by 20 px, starting 40 px left of the centre.
                    graphics.fillRect((screenWidth >> 1) - 40, screenHeight >> 1, 60, 20);
                    graphics.setColor(255, 254, 187);
                    graphics.drawRect((screenWidth >> 1) - 40, screenHeight >> 1, 60, 20);
                    font.drawString(140, (screenWidth >> 1) - (font.stringWidth(140) >> 1), (screenHeight >> 1) - (screenHeight >> 3));
                    textInput.drawText((screenWidth >> 1) - 38, screenHeight >> 1);
                }
                case 6 -> {
                    // When codeEntered is set, message 143 replaces the slot list, and select then
                    // leaves the slot unchanged.
                    if (TextInput.codeEntered) {
                        font.drawClipped(143, screenWidth >> 4, (screenHeight >> 1) - 17);
                        font.drawString(17, screenWidth - font.stringWidth(17), screenHeight - 17);
                        font.drawString(19, 0, screenHeight - 17);
                    }
                    if (!TextInput.codeEntered) {
                        font.drawString(17, screenWidth - font.stringWidth(17), screenHeight - 17);
                        font.drawString(19, 0, screenHeight - 17);
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((screenWidth >> 1) - (font.stringWidth(142) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(142) + 1, 15);
                        font.drawString(142, (screenWidth >> 1) - (font.stringWidth(142) >> 1), screenHeight >> 3);
                        // Only slots 0..3 are listed here, which matches the up and down range of
                        // state 6.
                        for (int slot = 0; slot < 4; ++slot) {
                            if (cursorRow == slot) {
                                graphics.setColor(93, 53, 51);
                                graphics.fillRect((screenWidth >> 1) - (font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) >> 1) - 2, (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + slot * (screenHeight >> 4) + 3, font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) + 1, 12);
                                graphics.setColor(255, 254, 187);
                                graphics.drawRect((screenWidth >> 1) - (font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) >> 1) - 2, (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + slot * (screenHeight >> 4) + 3, font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) + 2, 12);
                                font.drawText(GameLoop.labels[slot], (screenWidth >> 1) - (font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) >> 1), (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + slot * (screenHeight >> 4), GameLoop.labels[slot].length);
                            } else {
                                font.drawText(GameLoop.labels[slot], (screenWidth >> 1) - (font.textWidth(GameLoop.labels[slot], GameLoop.labels[slot].length) >> 1), (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + slot * (screenHeight >> 4), GameLoop.labels[slot].length);
                            }
                        }
                    }
                }
                case 8 -> {
                    font.drawString(140, (screenWidth >> 1) - (font.stringWidth(140) >> 1), screenHeight >> 3);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRect((screenWidth >> 1) - 37, screenHeight >> 1, 70, 20);
                    // Setting the flag while drawing keeps keys going to textInput for as long as
                    // state 8 is shown.
                    textInputActive = true;
                    textInput.drawText((screenWidth >> 1) - 35, (screenHeight >> 1) + 5);
                    font.drawString(17, screenWidth - font.stringWidth(17), screenHeight - 17);
                    if (TextInput.bufferLength > 0) {
                        font.drawString(18, 2, screenHeight - 17);
                    }
                }
                case 9 -> {
                    graphics.setColor(41, 15, 14);
                    // Host and join rows are 20 px apart, with row 0 showing text 145 and row 1
                    // text 146.
                    graphics.fillRoundRect((screenWidth >> 1) - (font.stringWidth(145) >> 1) - 2, (screenHeight >> 1) - 17 + cursorRow * 20, font.stringWidth(145) + 2, 12, 10, 10);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRoundRect((screenWidth >> 1) - (font.stringWidth(145) >> 1) - 2, (screenHeight >> 1) - 17 + cursorRow * 20, font.stringWidth(145) + 2, 12, 10, 10);
                    font.drawString(145, (screenWidth >> 1) - (font.stringWidth(145) >> 1), (screenHeight >> 1) - 20);
                    font.drawString(146, (screenWidth >> 1) - (font.stringWidth(146) >> 1), screenHeight >> 1);
                    font.drawString(17, screenWidth - font.stringWidth(17), screenHeight - 17);
                    font.drawString(134, 2, screenHeight - 17);
                }
                case 10 -> {
                    // Waiting text is 147 for the host and 157 for the client.
                    if (hosting) {
                        font.drawString(147, (screenWidth >> 1) - (font.stringWidth(147) >> 1), (screenHeight >> 1) - 17);
                        font.drawString(134, 2, screenHeight - 17);
                    } else {
                        font.drawString(157, (screenWidth >> 1) - (font.stringWidth(157) >> 1), (screenHeight >> 1) - 17);
                        font.drawString(134, 2, screenHeight - 17);
                    }
                }
            }
        } else if (subState == 1) {
            int yOffset;
            switch (state) {
                case 11 -> {
                    if (font.stringWidth(25) < screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((screenWidth >> 1) - (font.stringWidth(25) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(25) + 1, 15);
                        font.drawString(25, (screenWidth >> 1) - (font.stringWidth(25) >> 1), screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                        font.drawClipped(25, 4, screenHeight >> 3);
                    }
                    // The panel slides up 10 px a frame and is drawn only once it rises above
                    // screenHeight - 56.
                    if (panelY >= screenHeight - 56) {
                        panelY -= 10;
                    } else {
                        graphics.drawImage(profileIcon, 0, panelY - 20, 0);
                        graphics.setColor(41, 15, 14);
                        // sliderValue is the horse's text id, drawn in a box beside the profile
                        // icon.
                        graphics.fillRoundRect(24, panelY - 17, font.stringWidth(sliderValue) + 2, 12, 10, 10);
                        graphics.setColor(255, 230, 117);
                        graphics.drawRoundRect(24, panelY - 17, font.stringWidth(sliderValue) + 2, 12, 10, 10);
                        font.drawString(sliderValue, 26, panelY - 20);
                    }
                    // The panel uses firstOption 26 and secondOption sliderValue + 1. Example:
                    // horse 40 with cursorRow 1 shows labels 27 and 28 beside values 42 and 43.
                    drawPanelItems();
                    // The strip is drawn after the panel, so the panel slides out from behind it.
                    graphics.drawImage(track.downStrip, 0, screenHeight - track.downStrip.getHeight(), 0);
                    font.drawString(134, 2, screenHeight - 17);
                }
                case 12 -> {
                    // Three rows 26 px apart start multiIcon's height plus 26 above the middle.
                    // cursorRow 1..3 maps to rows 0..2 and to labels 51..53.
                    yOffset = (screenHeight >> 1) - multiIcon.getHeight() - 26;
                    if (font.stringWidth(50) < screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((screenWidth >> 1) - (font.stringWidth(50) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(50) + 1, 15);
                        font.drawString(50, (screenWidth >> 1) - (font.stringWidth(50) >> 1), screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                        font.drawClipped(50, 4, screenHeight >> 3);
                    }
                    graphics.drawImage(sleevesIcon, 2, yOffset, 0);
                    graphics.drawImage(magentaIcon, 2, yOffset + 26, 0);
                    graphics.drawImage(capIcon, 2, yOffset + 52, 0);
                    graphics.setColor(41, 15, 14);
                    graphics.fillRoundRect(24, yOffset + (cursorRow - 1) * 26 + 5, font.stringWidth(firstOption + (cursorRow - 1)) + 2, 12, 10, 10);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRoundRect(24, yOffset + (cursorRow - 1) * 26 + 5, font.stringWidth(firstOption + (cursorRow - 1)) + 2, 12, 10, 10);
                    font.drawString(firstOption + (cursorRow - 1), 26, yOffset + (cursorRow - 1) * 26 + 2);
                    graphics.setColor(70, 137, 67);
                    // Four colour swatches 30 px apart. The outline follows selectionIndex: colour
                    // 2 puts it at the centre + 3, 2 px left of the swatch at the centre + 5.
                    graphics.fillRect((screenWidth >> 1) - 55, screenHeight - track.downStrip.getHeight() - (screenHeight >> 3), 20, 20);
                    graphics.setColor(202, 195, 101);
                    graphics.fillRect((screenWidth >> 1) - 25, screenHeight - track.downStrip.getHeight() - (screenHeight >> 3), 20, 20);
                    graphics.setColor(238, 137, 28);
                    graphics.fillRect((screenWidth >> 1) + 5, screenHeight - track.downStrip.getHeight() - (screenHeight >> 3), 20, 20);
                    graphics.setColor(214, 131, 208);
                    graphics.fillRect((screenWidth >> 1) + 35, screenHeight - track.downStrip.getHeight() - (screenHeight >> 3), 20, 20);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRect((screenWidth >> 1) - 55 + selectionIndex * 30 - 2, screenHeight - track.downStrip.getHeight() - (screenHeight >> 3), 22, 22);
                    // Hint 133 stays until all three jockey rows have been visited.
                    if (rowOneDone == 0 || rowTwoDone == 0 || rowThreeDone == 0) {
                        font.drawCentered(messageId, font.stringWidth(messageId), screenHeight - 40);
                    }
                }
                case 13 -> {
                    if (font.stringWidth(55) < screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((screenWidth >> 1) - (font.stringWidth(55) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(55) + 1, 15);
                        font.drawString(55, (screenWidth >> 1) - (font.stringWidth(55) >> 1), screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                        font.drawClipped(55, 4, screenHeight >> 3);
                    }
                    font.drawString(19, 2, screenHeight - 17);
                }
                case 14 -> {
                    if (font.stringWidth(56) < screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((screenWidth >> 1) - (font.stringWidth(56) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(56) + 1, 15);
                        font.drawString(56, (screenWidth >> 1) - (font.stringWidth(56) >> 1), screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                        font.drawClipped(56, 4, screenHeight >> 3);
                    }
                    if (panelY >= screenHeight - 56) {
                        panelY -= 10;
                    } else {
                        graphics.drawImage(profileIcon, 0, panelY - 20, 0);
                        graphics.setColor(41, 15, 14);
                        graphics.fillRoundRect(24, panelY - 17 + 3, font.stringWidth(sliderValue) + 2, 14, 10, 10);
                        graphics.setColor(255, 230, 117);
                        graphics.drawRoundRect(24, panelY - 17 + 3, font.stringWidth(sliderValue) + 2, 14, 10, 10);
                        font.drawString(sliderValue, 26, panelY - 17);
                    }
                    drawPanelItems();
                    graphics.drawImage(track.downStrip, 0, screenHeight - track.downStrip.getHeight(), 0);
                    font.drawString(134, 2, screenHeight - 17);
                    // The lock is shown when the track's level is beyond the slot's unlock count,
                    // the same test that blocks select in state 14.
                    if ((sliderValue - 62) / 5 + 1 > GameLoop.unlocked[saveSlot]) {
                        graphics.drawImage(track.lockImage, (screenWidth >> 1) - (track.lockImage.getWidth() >> 1), screenHeight >> 1, 0);
                    }
                }
            }
            // Right soft key label shared by every subState 1 screen.
            font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
        } else if (subState == 2) {
            switch (state) {
                case 21 -> {
                    if (font.stringWidth(82) < screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((screenWidth >> 1) - (font.stringWidth(82) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(82) + 1, 15);
                        font.drawString(82, (screenWidth >> 1) - (font.stringWidth(82) >> 1), screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                        font.drawClipped(82, 4, screenHeight >> 3);
                    }
                    font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
                    // Offline the left label is text 134. When linked it is text 16, and back then
                    // calls GameScreen.app.quit.
                    if (!linked) {
                        font.drawString(134, 2, screenHeight - 17);
                    } else {
                        font.drawString(16, 2, screenHeight - 17);
                    }
                    if (screenWidth > 200) {
                        scrolledToEnd = font.scrollText(144, 5, screenHeight >> 2, screenHeight - 100, scrollPos, 2);
                    } else {
                        scrolledToEnd = font.scrollText(144, 5, screenHeight >> 2, screenHeight - 50, scrollPos, 2);
                    }
                }
                case 22 -> {
                    // Text 160 is shown while the table is still being generated or received.
                    if (Standings.times == null) {
                        font.drawString(160, (screenWidth >> 1) - (font.stringWidth(160) >> 1), (screenHeight >> 1) - 17);
                    } else {
                        if (font.stringWidth(83) < screenWidth) {
                            graphics.setColor(99, 38, 37);
                            graphics.fillRect((screenWidth >> 1) - (font.stringWidth(83) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(83) + 1, 15);
                            font.drawString(83, (screenWidth >> 1) - (font.stringWidth(83) >> 1), screenHeight >> 3);
                        } else {
                            graphics.setColor(99, 38, 37);
                            graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                            font.drawClipped(83, 4, screenHeight >> 3);
                        }
                        font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
                        if (!linked) {
                            font.drawString(19, 2, screenHeight - 17);
                        }
                        graphics.setColor(255, 230, 117);
                        graphics.setColor(0xffffff);
                        // Columns are 3/16 of the width apart, starting at x = 5. Example: a width
                        // of 240 gives 45 px, so the lines fall at 5, 50, 95 and up to 230. Column
                        // 1's line stops one sixteenth higher, so label 89 can run across the
                        // first two columns of the bottom row.
                        for (int col = 0; col < 6; ++col) {
                            if (col != 1) {
                                graphics.drawLine(5 + col * ((screenWidth >> 3) + (screenWidth >> 4)), screenHeight >> 2, 5 + col * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 1) + (screenHeight >> 3));
                            } else {
                                graphics.drawLine(5 + col * ((screenWidth >> 3) + (screenWidth >> 4)), screenHeight >> 2, 5 + col * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 1) + (screenHeight >> 4));
                            }
                            if (col < 5) {
                                font.drawString(84 + col, 5 + col * ((screenWidth >> 3) + (screenWidth >> 4)) + 2, (screenHeight >> 2) - 2);
                            }
                            if (col < 4) {
                                font.drawDigits(1 + col, (screenWidth >> 3) + (screenWidth >> 4) - 2, (screenHeight >> 2) + (1 + col) * (screenHeight >> 4));
                            }
                        }
                        for (int line = 0; line < 7; ++line) {
                            graphics.drawLine(5, (screenHeight >> 2) + line * (screenHeight >> 4), screenWidth - 10, (screenHeight >> 2) + line * (screenHeight >> 4));
                        }
                        font.drawString(89, screenWidth >> 5, (screenHeight >> 1) + (screenHeight >> 4) - 4);
                        // Row i shows times[i + 15] (drawn as 1 when below 1), times[i], times[i +
                        // 4] and times[i + 8] in columns 2..5. The bottom row shows times[12..14]
                        // in columns 3..5, so the table needs at least 19 values.
                        for (int row = 0; row < 4; ++row) {
                            if ((int) Standings.times[row + 15] < 1) {
                                font.drawDigits(1, 2 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (1 + row) * (screenHeight >> 4) - 2);
                            } else {
                                font.drawDigits((int) Standings.times[row + 15], 2 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (1 + row) * (screenHeight >> 4) - 2);
                            }
                            font.drawDigits((int) Standings.times[row], 3 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (1 + row) * (screenHeight >> 4) - 2);
                            font.drawDigits((int) Standings.times[row + 4], 4 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (1 + row) * (screenHeight >> 4) - 2);
                            font.drawDigits((int) Standings.times[row + 8], 5 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (1 + row) * (screenHeight >> 4) - 2);
                            if (row < 3) {
                                font.drawDigits((int) Standings.times[row + 12], (row + 3) * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + 5 * (screenHeight >> 4) - 2);
                            }
                        }
                    }
                }
                case 23 -> {
                    // panelY is set again every frame, so the three icon rows stay in place. Only
                    // the current row gets a label, firstOption (91) + cursorRow.
                    panelY = (screenHeight >> 1) - 26;
                    graphics.drawImage(amountIcon, 0, panelY, 0);
                    graphics.drawImage(amountIcon, 0, panelY + 26, 0);
                    graphics.drawImage(amountIcon, 0, panelY + 52, 0);
                    font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
                    font.drawString(19, 2, screenHeight - 17);
                    if (font.stringWidth(90) < screenWidth) {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect((screenWidth >> 1) - (font.stringWidth(90) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(90) + 1, 15);
                        font.drawString(90, (screenWidth >> 1) - (font.stringWidth(90) >> 1), screenHeight >> 3);
                    } else {
                        graphics.setColor(99, 38, 37);
                        graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                        font.drawClipped(90, 4, screenHeight >> 3);
                    }
                    for (int i = 0; i <= maxRow; ++i) {
                        graphics.setColor(41, 15, 14);
                        graphics.fillRoundRect(24, cursorRow * 26 + panelY + 3, font.stringWidth(firstOption + cursorRow) + 2, 12, 10, 10);
                        graphics.setColor(255, 230, 117);
                        graphics.drawRoundRect(24, cursorRow * 26 + panelY + 3, font.stringWidth(firstOption + cursorRow) + 2, 12, 10, 10);
                        font.drawString(firstOption + cursorRow, 26, cursorRow * 26 + panelY);
                    }
                }
                case 24 -> {
                    font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
                    switch (cursorRow) {
                        // Bet type list: the label firstOption (97) + selectionIndex is drawn
                        // beside the matching icon.
                        case 1 -> {
                            font.drawString(19, 2, screenHeight - 17);
                            panelY = (screenHeight >> 1) - 26;
                            graphics.drawImage(amountIcon, 0, panelY, 0);
                            graphics.drawImage(amountIcon, 0, panelY + 26, 0);
                            graphics.drawImage(amountIcon, 0, panelY + 52, 0);
                            graphics.setColor(41, 15, 14);
                            graphics.fillRoundRect(24, selectionIndex * 26 + panelY + 3, font.stringWidth(firstOption + selectionIndex) + 2, 12, 10, 10);
                            graphics.setColor(255, 230, 117);
                            graphics.drawRoundRect(24, selectionIndex * 26 + panelY + 3, font.stringWidth(firstOption + selectionIndex) + 2, 12, 10, 10);
                            font.drawString(firstOption + selectionIndex, 26, selectionIndex * 26 + panelY);
                            if (font.stringWidth(95) < screenWidth) {
                                graphics.setColor(99, 38, 37);
                                graphics.fillRect((screenWidth >> 1) - (font.stringWidth(95) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(95) + 1, 15);
                                font.drawString(95, (screenWidth >> 1) - (font.stringWidth(95) >> 1), screenHeight >> 3);
                            } else {
                                graphics.setColor(99, 38, 37);
                                graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                                font.drawClipped(95, 4, screenHeight >> 3);
                            }
                        }
                        case 2 -> {
                            if (font.stringWidth(96) < screenWidth) {
                                graphics.setColor(99, 38, 37);
                                graphics.fillRect((screenWidth >> 1) - (font.stringWidth(96) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(96) + 1, 15);
                                font.drawString(96, (screenWidth >> 1) - (font.stringWidth(96) >> 1), screenHeight >> 3);
                            } else {
                                graphics.setColor(99, 38, 37);
                                graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                                font.drawClipped(96, 4, screenHeight >> 3);
                            }
                            // Starting at screenHeight, the panel rises 10 px a frame. Example: a
                            // height of 320 gives 320, 310 and so on down to 260, and the panel is
                            // first drawn at 260, on the seventh frame.
                            if (panelY >= screenHeight - 56) {
                                panelY -= 10;
                            } else {
                                graphics.drawImage(profileIcon, 0, panelY - 20, 0);
                                graphics.setColor(41, 15, 14);
                                graphics.fillRoundRect(24, panelY - 14, font.stringWidth(sliderValue) + 2, 12, 10, 10);
                                graphics.setColor(255, 230, 117);
                                graphics.drawRoundRect(24, panelY - 14, font.stringWidth(sliderValue) + 2, 12, 10, 10);
                                font.drawString(sliderValue, 26, panelY - 17);
                            }
                            drawPanelItems();
                            graphics.drawImage(track.downStrip, 0, screenHeight - track.downStrip.getHeight(), 0);
                            font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
                        }
                        // Stake entry: the left label changes to 18 once something is typed. The
                        // hint shows message 130 at first and 131 after a rejected amount.
                        case 0 -> {
                            if (TextInput.bufferLength == 0) {
                                font.drawString(19, 2, screenHeight - 17);
                            } else {
                                font.drawString(18, 2, screenHeight - 17);
                            }
                            if (font.stringWidth(94) <= screenWidth) {
                                graphics.setColor(99, 38, 37);
                                graphics.fillRect((screenWidth >> 1) - (font.stringWidth(94) >> 1) - 3, (screenHeight >> 3) + 2, font.stringWidth(94) + 1, 15);
                                font.drawString(94, (screenWidth >> 1) - (font.stringWidth(94) >> 1), screenHeight >> 3);
                            } else {
                                graphics.setColor(99, 38, 37);
                                graphics.fillRect(2, (screenHeight >> 3) + 2, screenWidth - 4, 30);
                                font.drawClipped(94, 4, (screenHeight >> 3) + 1);
                            }
                            graphics.setColor(255, 230, 117);
                            graphics.drawRect((screenWidth >> 1) - 37, screenHeight >> 1, 70, 20);
                            textInputActive = true;
                            textInput.drawText((screenWidth >> 1) - 35, screenHeight >> 1);
                            font.drawCentered(messageId, font.stringWidth(messageId), screenHeight - 40);
                        }
                    }
                }
                case 25 -> {
                    // When linked, text 160 is shown while update exchanges the setup packets.
                    if (linked) {
                        font.drawString(160, (screenWidth >> 1) - (font.stringWidth(160) >> 1), (screenHeight >> 1) - 17);
                    } else {
                        if (font.stringWidth(56) < screenWidth) {
                            graphics.setColor(99, 38, 37);
                            graphics.fillRect((screenWidth >> 1) - (font.stringWidth(56) >> 1) - 1, (screenHeight >> 3) + 2, font.stringWidth(56) + 1, 15);
                            font.drawString(56, (screenWidth >> 1) - (font.stringWidth(56) >> 1), screenHeight >> 3);
                        } else {
                            graphics.setColor(99, 38, 37);
                            graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                            font.drawClipped(56, 4, screenHeight >> 3);
                        }
                        if (panelY >= screenHeight - 56) {
                            panelY -= 10;
                        } else {
                            graphics.drawImage(profileIcon, 0, panelY - 20, 0);
                            graphics.setColor(41, 15, 14);
                            graphics.fillRoundRect(24, panelY - 14, font.stringWidth(sliderValue) + 2, 12, 10, 10);
                            graphics.setColor(255, 230, 117);
                            graphics.drawRoundRect(24, panelY - 14, font.stringWidth(sliderValue) + 2, 12, 10, 10);
                            font.drawString(sliderValue, 26, panelY - 17);
                        }
                        drawPanelItems();
                        graphics.drawImage(track.downStrip, 0, screenHeight - track.downStrip.getHeight(), 0);
                        font.drawString(17, screenWidth - font.stringWidth(17) - 2, screenHeight - 17);
                    }
                }
                case 26 -> {
                    // host sends the standings table to the client
                    if ((hostPhase == 3) && hosting) {
                        // 81 bytes: tag 12, then the 80 bytes from Codec.encodeFloats, the same
                        // size the client decodes. The switch to state 22 right after makes this a
                        // single send.
                        byte[] bytes = new byte[81];
                        bytes[0] = 12;
                        System.arraycopy(Codec.encodeFloats(Standings.times), 0, bytes, 1, 80);
                        BluetoothServer.lastSession.send(bytes);
                        hostPhase = 4;
                        state = 22;
                    }
                }
            }
        }
        // List screens get the small up and down region of arrowsImage. The picker screens (11,
        // 12, 14, the lane row, and state 25 for a player who is not hosting) get the full image.
        // All other screens get no hint.
        if (state != 0 && (state != 1 || cursorRow != 2) && (state != 1 || cursorRow != 3) && (state != 1 || cursorRow != 4) && state != 3 && state != 4 && state != 6 && state != 21 && state != 23 && (state != 24 || cursorRow != 1)) {
            if (state == 11 || state == 12 || state == 14 || (state == 24 && cursorRow == 2) || (state == 25 && !hosting)) {
                graphics.drawImage(track.arrowsImage, (screenWidth >> 1) - (track.arrowsImage.getWidth() >> 1), screenHeight - track.arrowsImage.getHeight(), 0);
            }
        } else {
            graphics.drawRegion(track.arrowsImage, 7, 0, 8, 17, 0, screenWidth >> 1, screenHeight - track.arrowsImage.getHeight(), 0);
        }
    }

    /**
     * Marks the current jockey row as visited and stores the chosen frame in the field that row
     * owns: row 1 to sleevesColour, row 2 to optionA, row 3 to capColour. Row 0 has no case, so it
     * stores nothing. The selectionIndex <= 3 test always holds here, because the left and right
     * keys wrap it within 0..3.
     */
    private void applySelection() {
        if (cursorRow == 1 && selectionIndex <= 3) {
            rowOneDone = 1;
        } else if (cursorRow == 2 && selectionIndex <= 3) {
            rowTwoDone = 1;
        } else if (cursorRow == 3 && selectionIndex <= 3) {
            rowThreeDone = 1;
        }
        switch (cursorRow) {
            case 1 -> sleevesColour = selectionIndex;
            case 2 -> optionA = selectionIndex;
            case 3 -> capColour = selectionIndex;
        }
    }

    /**
     * Drops the references to models, images and input so they can be collected, and stops the
     * audio when Config.audio exists. state, nextState and the base screen fields are left as they
     * are. update, drawFrame and paint use the cleared fields, so a scene switch or quit must
     * follow.
     */
    public final void release() {
        game = null;
        trackModel = null;
        animator = null;
        horseModel = null;
        textInput = null;
        raceIcon = null;
        multiIcon = null;
        settingsIcon = null;
        aboutIcon = null;
        helpIcon = null;
        exitIcon = null;
        profileIcon = null;
        sleevesIcon = null;
        magentaIcon = null;
        capIcon = null;
        amountIcon = null;
        textInputActive = false;
        scrolledToEnd = false;
        cameraPositions = null;
        if (Config.audio != null) {
            AudioPlayer.stop();
        }
    }

    /**
     * Runs the setup for the transition queued in nextState, then clears it to 100. Cases 15, 30,
     * 32 and 33 release this screen and load scenes 2, 3, 4 and 5. The other cases set text bases,
     * cursor starts, the camera and track stages for the state just entered.
     */
    private void applyPendingState() {
        switch (nextState) {
            // Back at the main menu the text bases and link state are reset, and both phases
            // return to 0.
            case 0 -> {
                firstOption = 11;
                secondOption = 16;
                linked = false;
                hosting = false;
                hostPhase = 0;
                clientPhase = 0;
            }
            case 30 -> {
                // Resources are released before the scene switch. After this call textInput, cameraPositions and
                // the models are null, so nothing in this screen may run again until it is
                // rebuilt.
                release();
                System.gc();
                GameScreen.createHud();
                GameScreen.loadingScreen.start();
                GameScreen.setScene(3);
            }
            // Rebuilds the menu models after a track preview. Each place in this class that sets
            // 31 is a back key that does not call release, so cameraPositions and textInput are
            // still present here.
            case 31 -> {
                GameScreen.createHud();
                GameScreen.loadingScreen.start();
                track.reset(0);
                loadStep = 24;
                trackModel = new Model3D(AssetLoader.loadModel("/Models/7s_MenuTrack.m3g"));
                loadStep = 30;
                trackModel.addChild(AssetLoader.loadModelPart("/Models/7s_Menu_Fencing.m3g", 0));
                horseModel = new Model3D(AssetLoader.load("/Models/7s_MenuPlayer.m3g"));
                animator = new Animator(horseModel, AssetLoader.menuPath, 1);
                loadStep = 40;
                animator.start();
                animator.reset();
                AssetLoader.setTexture(horseModel.getChild(1, 1), "/Images/7s_YellowJockey.png");
                AssetLoader.setTexture(horseModel.getChild(0, 1), "/7s_Horse_3.png");
                AssetLoader.tint(trackModel.getChild(0, 0), 0, 9);
                loadStep = 55;
                background.setColor(3239907);
                camera.setPerspective(19, 0.1f, 2000f);
                loadStep = 70;
                cameraIndex = 0;
                // cameraPositions holds three ints at a time: x, y, z. The index starts at 0
                // and moves past the first triple, in step with the constructor.
                camera.setPosition(cameraPositions[cameraIndex], cameraPositions[cameraIndex + 1], cameraPositions[cameraIndex + 2]);
                cameraIndex += 3;
                textInput.setMode(1);
                loadStep = 73;
                // Clears the jockey progress, so the next setup starts with no rows visited.
                rowOneDone = 0;
                rowTwoDone = 0;
                rowThreeDone = 0;
            }
            case 32 -> {
                release();
                System.gc();
                GameScreen.createHud();
                GameScreen.loadingScreen.start();

                GameScreen.setScene(4);
            }
            case 33 -> {
                release();
                System.gc();
                GameScreen.createHud();
                GameScreen.loadingScreen.start();
                GameScreen.setScene(5);
            }
            // Race type list, with labels 23 and 24.
            case 3 -> {
                firstOption = 23;
                secondOption = 24;
                cursorRow = 0;
            }
            // Creates the Bluetooth endpoint for the chosen side. Phase 1 is the connecting step
            // that update waits through.
            case 9 -> {
                if (hosting) {
                    hostServer = new BluetoothServer();
                    hostPhase = 1;
                } else {
                    clientPhase = 1;
                    clientLink = new Link();
                }
            }
            // Horse setup entry: loads stage 11 and then runs case 11 at once through a nested
            // call, so both happen in the same frame. The nested call resets nextState to 100, and
            // this call does so again on return.
            case 10 -> {
                scrolledToEnd = false;
                firstOption = 26;
                secondOption = 31;
                sliderValue = 30;
                GameScreen.createHud();
                GameScreen.loadingScreen.start();
                loadStep = 20;
                track.phase = 11;
                track.loadStage();
                loadStep = 40;
                nextState = 11;
                applyPendingState();
                loadStep = 60;
                AssetLoader.tint(track.horseA.getChild(1, 1), 0, 0);
                loadStep = 73;
            }
            // Horse picker: bases 26 and 31 with horse 30 (index 0), the panel hidden below the
            // screen and track stage 7.
            case 11 -> {
                camera.setPerspective(35, 0.1f, 100f);
                firstOption = 26;
                secondOption = 31;
                sliderValue = 30;
                selectionIndex = 0;
                panelY = screenHeight;
                track.phase = 7;
                track.loadStage();
            }
            // Jockey screen: the cursor starts on row 1 with colour 0, which counts as visited,
            // and labels start at 51.
            case 12 -> {
                camera.setPerspective(65, 0.1f, 100f);
                firstOption = 51;
                selectionIndex = 0;
                cursorRow = 1;
                messageId = 133;
                rowOneDone = 1;
                sleevesColour = 0;
            }
            case 13 -> {
                System.gc();
                camera.setPerspective(50, 0.1f, 100f);
            }
            // Track picker: the first track (62, phase 3), the panel at the top of the strip and
            // bases 58 and 63.
            case 14 -> {
                panelY = screenHeight - track.downStrip.getHeight();
                selectionIndex = 0;
                firstOption = 58;
                secondOption = 63;
                cursorRow = 0;
                sliderValue = 62;
                track.phase = 3;
                track.loadStage();
            }
            case 15 -> {
                release();
                System.gc();
                GameScreen.createHud();
                GameScreen.loadingScreen.start();
                GameScreen.setScene(2);
            }
            // Bet menu: labels start at 91, and the cursor starts on the newest open row.
            case 23 -> {
                firstOption = 91;
                cursorRow = maxRow;
            }
            // betEditMode comes from the row chosen in state 23. Mode 1 is amount entry, mode 2 the
            // choice list, and mode 3 loads two stages for the slider panel.
            case 24 -> {
                switch (betEditMode) {
                    case 1 -> {
                        messageId = 130;
                        nextState = 100;
                    }
                    case 2 -> {
                        firstOption = 97;
                        selectionIndex = 0;
                        nextState = 100;
                    }
                    case 3 -> {
                        firstOption = 100;
                        secondOption = 105;
                        sliderValue = 104;
                        selectionIndex = 0;
                        track.phase = 21;
                        track.loadStage();
                        track.phase = 8;
                        track.loadStage();
                        nextState = 100;
                    }
                    default -> nextState = 100;
                }
            }
            // Offline track panel after the lane is locked. It uses the same values as case 14,
            // but selectionIndex moves its rows.
            case 25 -> {
                panelY = screenHeight - track.downStrip.getHeight();
                selectionIndex = 0;
                firstOption = 58;
                secondOption = 63;
                sliderValue = 62;
                track.phase = 3;
                track.loadStage();
            }
        }
        // Clears the queue in every case, including after the nested call in case 10.
        nextState = 100;
    }

    /**
     * Draws two rows of the current panel with labels on the left and values on the right. Which
     * index sets the rows depends on the state: subEntry, selectionIndex or cursorRow.
     */
    private void drawPanelItems() {
        // Lane panel: rows firstOption + subEntry and the next one (ids 100..103) beside the
        // values secondOption + subEntry and the next one. Example: lane 1 (109) with subEntry 0
        // shows values 110 and 111.
        if (state == 24 && cursorRow == 2) {
            graphics.drawRect(5, panelY, screenWidth - 10, 34);
            font.drawString(firstOption + subEntry, 10, panelY);
            font.drawString(firstOption + subEntry + 1, 10, panelY + 17);
            font.drawString(secondOption + subEntry, (screenWidth >> 1) + 30, panelY);
            font.drawString(secondOption + subEntry + 1, (screenWidth >> 1) + 30, panelY + 17);
        } else if (state == 25) {
            graphics.drawRect(5, panelY, screenWidth - 10, 34);
            font.drawString(firstOption + selectionIndex, 10, panelY);
            font.drawString(firstOption + selectionIndex + 1, 10, panelY + 17);
            font.drawString(secondOption + selectionIndex, (screenWidth >> 1) + 30, panelY);
            font.drawString(secondOption + selectionIndex + 1, (screenWidth >> 1) + 30, panelY + 17);
        } else {
            // Horse and track pickers: rows follow cursorRow 0..2. Example: track 67 with
            // cursorRow 2 shows labels 60 and 61 and values 70 and 71.
            graphics.drawRect(5, panelY, screenWidth - 10, 34);
            font.drawString(firstOption + cursorRow, 10, panelY);
            font.drawString(firstOption + cursorRow + 1, 10, panelY + 17);
            font.drawString(secondOption + cursorRow, (screenWidth >> 1) + 30, panelY);
            font.drawString(secondOption + cursorRow + 1, (screenWidth >> 1) + 30, panelY + 17);
        }
    }

}
