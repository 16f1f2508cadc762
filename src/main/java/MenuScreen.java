import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages the game's main menu with animated scrolling list,
 * 3D logo animation sequence, and music toggle.
 *
 * Menu flow:
 * Step 0: Title panel slides in
 * Step 1: Main menu list appears
 * Step 2: Second panel slides in
 * Step 3: Sub-menu items slide up from bottom
 * Step 4: Engine logo splash
 * Step 5: Seas splash
 * Step 6: Fortune splash
 * Step 7: 3D logo animation
 */
public final class MenuScreen extends BaseScreen {

    /** Current step in the menu state machine */
    private int state = 0;

    /** Elapsed time counter for timed transitions */
    private long elapsed = 0L;

    /** Screen width */
    private int screenWidth = Config.width;

    /** Screen height */
    private int screenHeight = Config.height;

    /** Y position / item counter for the slide-in animation */
    private int row = this.screenHeight;

    /** Y offset for scrolling list animation */
    private int offsetY = 0;

    /** Currently selected menu item index */
    private int selectedItem = 1;

    // --- Image slots (released after use) ---

    /** Derby title splash */
    private Image titleImage = null;

    /** Seas splash */
    private Image seasImage = null;

    /** Fortune splash */
    private Image fortuneImage = null;

    /** Engine logo splash */
    private Image logoImage = null;

    // --- State machine flags ---

    /** Whether the exit animation is in progress */
    private boolean exiting;

    /** 3D logo model used during the 3D animation phase */
    private Model3D logoModel;

    /** Poster track and fence model used during the 3D animation phase */
    private Model3D posterModel;

    /** Whether the 3D animation is active */
    private boolean animating;

    /** Camera X offset from the model (during 3D animation) */
    private float offsetX;

    /** Camera altitude above the model (during 3D animation) */
    private float height;

    /** Camera Z offset from the model (during 3D animation) */
    private float offsetZ;

    /** Current travel speed (rotation angle accumulator in phase 3) */
    private float speed;

    /** Animation phase: -1 = idle, 0..5 = camera phases */
    private int cameraPhase;

    /** Camera distance from the model (in world units) */
    private int distance;

    /** Current sub-menu panel Y offset (slides down to reveal items) */
    private int slideOffset = (screenHeight >> 1) - 20;

    /**
     * Loads the menu images and the 3D models.
     */
    public MenuScreen() {
        try {
            // Null is stored if loading fails, and drawImage with a null image would throw in
            // paint.
            this.titleImage = loadScaledImage( "/Images/7s_Derby.png", screenWidth, screenHeight );
            this.fortuneImage = loadScaledImage( "/Images/7s_Fortune.png", screenWidth, screenHeight );
            this.seasImage = loadScaledImage( "/Images/7s_Seas.png", screenWidth, screenHeight );
            this.logoImage = Image.createImage( "/Images/7s_EngineLogo.png" );

            // Load the poster track and fence models
            this.posterModel = new Model3D( AssetLoader.loadModel( "/Models/7s_PosterTrack.m3g" ) );
            // The fence is an extra child drawn with the poster's matrix; it is not part of the
            // poster node.
            this.posterModel.addChild( AssetLoader.loadModelPart( "/Models/7s_LogoFence.m3g", 0 ) );

            // Load 3D Logo
            this.logoModel = new Model3D( AssetLoader.loadModelPart( "/Models/7s_3DLogo.m3g", 0 ) );

            camera.setPerspective( 57.0f, 0.1f, 1000.0f );
            this.logoModel.setPosition( 0.0f, 20.0f, -10.0f );
        } catch ( Exception e ) {}

        // Outside the try block: if model loading failed, logoModel is null and this line throws
        // from the constructor.
        this.logoModel.animTime = 0;
        cameraPhase = -1;
        // Starts off-screen at the bottom so the first item slides up.
        offsetY = screenHeight;
    }

    /**
     * Handles key input for the menu.
     * During normal menu (state 1): moves selection up/down.
     * During sub-menu (state 3): toggles music.
     */
    public final void handleKey( int keyCode ) {
        switch( keyCode ) {
            case -1: {
                // UP
                switch( state ) {
                    case 1: {
                        selectedItem--;
                        if( selectedItem < 1 ) {
                            // The main list has items 1..6 and wraps at both ends; the sub-menu
                            // wraps over 1..2.
                            selectedItem = 6;
                        }
                        break;
                    }
                    case 3: {
                        selectedItem--;
                        if( selectedItem < 1 ) {
                            selectedItem = 2;
                        }
                        break;
                    }
                }

                break;
            }
            case -2: {
                // DOWN
                switch( state ) {
                    case 1: {
                        selectedItem++;
                        if( selectedItem > 6 ) {
                            selectedItem = 1;
                        }
                        break;
                    }
                    case 3: {
                        selectedItem++;
                        if( selectedItem > 2 ) {
                            selectedItem = 1;
                        }
                        break;
                    }
                }

                break;
            }
            case -5:
            case -7: {
                // select
                switch( state ) {
                    case 3: {
                        // Toggle music
                        exiting = true;
                        // Item 1 turns music on and item 2 turns it off.
                        if( selectedItem + 7 == 8 ) {
                            Derby.musicOn = true;
                        } else {
                            Derby.musicOn = false;
                        }
                        break;
                    }
                    case 1: {
                        // Enter sub-menu
                        exiting = true;
                        // The chosen item is stored for paint step 0; when it is positive, a later
                        // paint goes straight to the sub-menu.
                        GameLoop.language = selectedItem;
                        Derby.saveData.saveSettings();
                        Derby.saveData.vibrate();
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * Advances the 3D camera phase machine: moves the logo forward,
     * plays its animation, then rotates and pulls the camera back.
     */
    public final void update( final int frameTime ) {
        // X and Z are read before this frame's moves, so the camera follows the previous frame's
        // position.
        final float logoX = this.logoModel.getX();
        final float logoZ = this.logoModel.getZ();
        elapsed += BaseScreen.frameDelta;

        switch( cameraPhase ) {
            case 0: {
                // setup
                logoModel.setIdentity();
                this.logoModel.setPosition( -5.0f, 10.0f, -70.0f );
                distance = 115;
                height = 20.0f;
                speed = 0.035f;
                // Elements 2 and 10 are the sine and cosine of the model's Y rotation. After
                // setIdentity they are 0 and 1, so the camera starts 115 units behind on +Z.
                offsetX = distance * this.logoModel.getMatrixElement( 2 );
                offsetZ = distance * this.logoModel.getMatrixElement( 10 );
                camera.setPosition( logoX + offsetX, this.logoModel.getY() + height, logoZ + offsetZ );
                camera.setTarget( logoX, 0.0f, logoZ );
                ++cameraPhase;
                background.setColor( 2170394 );
                break;
            }
            case 1: {
                // move forward
                if( height > 0.0f ) {
                    // Height drops 0.005 per ms, so 1000 ms lowers the camera by 5 units. It can
                    // go slightly below 0 on the last step.
                    height -= BaseScreen.frameDelta * 0.005f;
                }
                this.logoModel.moveForward( BaseScreen.frameDelta * speed );
                camera.setPosition( logoX + offsetX, this.logoModel.getY() + height, logoZ + offsetZ );
                camera.setTarget( logoX, 0.0f, logoZ );
                // Speed grows by 0.004 on every frame regardless of frame time, so acceleration
                // depends on frame rate.
                speed += 0.004f;
                // Tested against Z from before this frame's move, so the switch happens one frame
                // after crossing -400.
                if( logoZ < -400.0f ) {
                    ++cameraPhase;
                    this.logoModel.animate( 0 );
                    speed = 0.0f;
                    // Moves the logo back 70 units toward the camera and puts it at height 3
                    // before its animation plays.
                    this.logoModel.setPosition( logoX, 3.0f, logoZ + 70.0f );
                    distance = 50;
                    break;
                }
                break;
            }
            case 2: {
                // play the logo animation up to 4800
                this.logoModel.animate( BaseScreen.frameDelta );
                // Clamped at exactly 4800 and re-applied so the pose matches the final frame
                // despite the overshoot.
                if( this.logoModel.animTime >= 4800 ) {
                    this.logoModel.animTime = 4800;
                    this.logoModel.animateNow();
                    ++cameraPhase;
                    break;
                }
                break;
            }
            case 3: {
                // rotate and pull back
                speed += 3.0f;
                distance += 1;
                height += 2.0f;
                this.logoModel.rotate( 3.0f, -1.0f, 0.0f, 0.0f );
                // The offset is recomputed from the rotated matrix, so the camera swings around
                // with the model.
                offsetX = distance * this.logoModel.getMatrixElement( 2 );
                offsetZ = distance * this.logoModel.getMatrixElement( 10 );
                camera.setPosition( logoX + offsetX, this.logoModel.getY() + height, logoZ + offsetZ );
                camera.setTarget( logoX, 0.0f, logoZ );
                if( speed >= 45.0f ) {

                    ++cameraPhase;
                    break;
                }
                break;
            }
            case 4: {
                // Runs for one frame only, then moves to phase 5.
                ++cameraPhase;
                this.logoModel.animate( BaseScreen.frameDelta );
                break;
            }
            case 5: {
                // keep animating
                this.logoModel.animate( BaseScreen.frameDelta );
                // distance keeps increasing, but the offsets are not recomputed, so the camera
                // does not move further away.
                distance += 1;
                camera.setPosition( logoX + offsetX, this.logoModel.getY() + height, logoZ + offsetZ );
                camera.setTarget( logoX, 0.0f, logoZ );
                break;
            }
        }
    }

    /**
     * Renders the 3D logo animation scene if active.
     */
    public final void drawFrame() {
        if( !animating ) {
            return;
        }
        try {
            // bindTarget and releaseTarget must be paired. If something throws between them, the
            // target stays bound.
            renderer.bindTarget( graphics );
            renderer.clear( background );
            // Render the poster track and fence
            posterModel.renderChildren();
            // Render the 3D logo
            if( cameraPhase >= 2 ) {
                // The logo is hidden during setup and the approach in phases 0 and 1.
                logoModel.render();
            }

            renderer.releaseTarget();
        } catch ( Exception e ) {}
    }

    /**
     * Main paint method drawing the current step.
     */
    public final void paint() {
        if( !animating ) {
            // main(Title Splash) screen
            graphics.drawImage( titleImage, 0, 0, 0 );
        }
        switch( state ) {
            case 0: {
                // step 0
                if( GameLoop.language > 0 ) {
                    // Returning from a scene skips the main list and opens the sub-menu directly.
                    state = 3;
                    row = 1;
                    return;
                }
                // The panel moves up 40 pixels per frame and stops at half height minus 20.
                row -= 40;
                font.drawString( 0, 0, row );
                // once the panel has slid in, go to the menu
                if( row <= (screenHeight >> 1) - 20 ) {
                    state = 1;
                    row = 1;
                    return;
                }
                break;
            }
            case 1: {
                // main menu loaded
                font.drawString( 0, 0, slideOffset ); // menu panel

                if( row < 7 ) {
                    font.drawString( row, screenWidth - font.stringWidth( 2 ) - 2, offsetY );
                }

                if( !exiting ) {
                    if( offsetY <= (screenHeight >> 1) - 20 ) {
                        graphics.setColor( 0x5d, 0x35, 0x33 ); // highlight color
                        // Row spacing is screenHeight/16+3. On a 208-pixel screen, item 1 of the
                        // highlight sits at 84+16+3-1 = 102.
                        graphics.fillRoundRect( screenWidth - font.stringWidth( 2 ) - 4, ((screenHeight >> 1) - 20) + selectedItem * ((screenHeight >> 4) + 3) + (screenHeight >> 6) - 1,
                                font.stringWidth( selectedItem ) + 3, 12, 10, 10 );
                        graphics.setColor( 0xff, 0xfe, 0xbb );
                        graphics.drawRoundRect( screenWidth - font.stringWidth( 2 ) - 5, ((screenHeight >> 1) - 20) + selectedItem * ((screenHeight >> 4) + 3) + (screenHeight >> 6) - 2,
                                font.stringWidth( selectedItem ) + 4, 13, 10, 10 );
                    }
                    if( offsetY >= (screenHeight >> 1) - 20 ) {
                        offsetY -= 40;
                    }
                    // The next item starts sliding once the current one has gone above its slot;
                    // row counts the items drawn plus 1.
                    if( offsetY < (screenHeight >> 1) - 20 + (screenHeight >> 4) * row && row < 7 ) {
                        ++row;
                        offsetY = screenHeight;
                    }
                }

                for( int i = 1; i < row; ++i ) {
                    font.drawString( i, screenWidth - font.stringWidth( 2 ) - 2, ((screenHeight >> 1) - 20) + i * ((screenHeight >> 4) + 3) );
                }

                graphics.setColor( 0x5d, 0x35, 0x33 ); // highlight color
                graphics.fillRoundRect( screenWidth - font.stringWidth( 17 ) - 2, screenHeight - 14, font.stringWidth( 17 ) + 5, 12, 10, 10 );
                graphics.setColor( 0xff, 0xfe, 0xbb );
                graphics.drawRoundRect( screenWidth - font.stringWidth( 17 ) - 2, screenHeight - 14, font.stringWidth( 17 ) + 5, 13, 10, 10 );
                font.drawString( 17, screenWidth - font.stringWidth( 17 ), screenHeight - 17 );

                if( exiting ) {
                    if( offsetY <= (screenHeight) ) {
                        offsetY += 40;
                    }
                    if( offsetY >= screenHeight && row > 1 ) {
                        --row;
                        // Each item slides back down from its slot, and items leave in reverse
                        // order.
                        offsetY = (screenHeight >> 1) - 20 + (screenHeight >> 4) * row;
                    } else if( row == 1 && offsetY >= screenHeight ) {
                        row = 0;
                    }
                    if( row == 0 ) {
                        slideOffset += 40;
                        if( slideOffset >= screenHeight ) {
                            state = 2;
                            exiting = false;
                            row = screenHeight;
                            slideOffset = screenHeight >> 1;
                            // Side effect: the chosen menu item also selects the text language, as
                            // index selectedItem-1.
                            font.setLanguage( selectedItem - 1 );
                            return;
                        }
                    }
                }
                break;
            }
            case 2: {
                // step 2
                row -= 40;
                font.drawString( 7, 0, row );
                if( row <= screenHeight >> 1 ) {
                    state = 3;
                    row = 1;
                    selectedItem = 1;
                    return;
                }
                break;
            }
            case 3: {
                // sub-menu loaded
                font.drawString( 7, 0, slideOffset ); // menu panel
                if( row < 3 ) {
                    font.drawString( row + 8, screenWidth - font.stringWidth( 3 ) - 3, offsetY );
                }
                if( row > 3 ) {
                    // Caps row at 3 so only the two sub-menu items are shown.
                    row = 3;
                }
                if( !exiting ) {

                    if( offsetY <= screenHeight >> 1 ) {
                        graphics.setColor( 0x5d, 0x35, 0x33 ); // highlight color
                        graphics.fillRoundRect( screenWidth - font.stringWidth( 3 ) - 4, (screenHeight >> 1) + selectedItem * ((screenHeight >> 4) + 3) + (screenHeight >> 6) - 1,
                                font.stringWidth( selectedItem + 8 ) + 1, 12, 10, 10 );
                        graphics.setColor( 0xff, 0xfe, 0xbb );
                        graphics.drawRoundRect( screenWidth - font.stringWidth( 3 ) - 5, (screenHeight >> 1) + selectedItem * ((screenHeight >> 4) + 3) + (screenHeight >> 6) - 2,
                                font.stringWidth( selectedItem + 8 ) + 2, 13, 10, 10 );
                    }
                    if( offsetY >= screenHeight >> 1 ) {
                        offsetY -= 40;
                    }
                    if( offsetY < (screenHeight >> 1) + (screenHeight >> 4) * row && row < 3 ) {
                        ++row;
                        offsetY = screenHeight;
                    }
                }

                for( int i = 1; i < row; ++i ) {
                    font.drawString( i + 8, screenWidth - font.stringWidth( 3 ) - 3, (screenHeight >> 1) + i * ((screenHeight >> 4) + 3) );

                }

                graphics.setColor( 0x5d, 0x35, 0x33 ); // highlight color
                graphics.fillRoundRect( screenWidth - font.stringWidth( 17 ) - 2, screenHeight - 14, font.stringWidth( 17 ) + 5, 12, 10, 10 );
                graphics.setColor( 0xff, 0xfe, 0xbb );
                graphics.drawRoundRect( screenWidth - font.stringWidth( 17 ) - 2, screenHeight - 14, font.stringWidth( 17 ) + 5, 13, 10, 10 );
                font.drawString( 17, screenWidth - font.stringWidth( 17 ), screenHeight - 17 );

                if( exiting ) {
                    if( offsetY <= (screenHeight) ) {
                        offsetY += 40;
                    }
                    if( offsetY >= screenHeight && row > 1 ) {
                        --row;
                        offsetY = (screenHeight >> 1) + (screenHeight >> 4) * row;
                    }
                    if( row == 1 && offsetY >= screenHeight ) {
                        slideOffset += 40;
                        if( slideOffset >= screenHeight ) {
                            elapsed = 0L;
                            state = 4;
                            return;
                        }
                    }
                }
                break;
            }
            case 4: {
                // step 4
                graphics.setColor( 0 );
                graphics.fillRect( 0, 0, screenWidth, screenHeight );
                graphics.drawImage( logoImage,
                                    (screenWidth >> 1) - 88,
                                    (screenHeight >> 1) - 28,
                                    Graphics.TOP | Graphics.LEFT );
                // elapsed grows in update; if that is not called, this screen never
                // advances.
                if( elapsed > 2000L ) {
                    state = 5;
                    elapsed = 0L;
                    return;
                }
                break;
            }
            case 5: {
                // step 5
                graphics.drawImage( seasImage, 0, 0, Graphics.TOP | Graphics.LEFT );
                if( elapsed > 2000L ) {
                    state = 6;
                    elapsed = 0L;
                    // Starts the 3D scene as soon as the Seas splash has been shown, so step 6 is
                    // skipped.
                    animating = true;
                    cameraPhase = 0;
                    return;
                }
                break;
            }
            case 6: {
                // step 6
                graphics.drawImage( fortuneImage, 0, 0, Graphics.TOP | Graphics.LEFT );
                if( elapsed > 1000L ) {
                    state = 7;
                    elapsed = 0L;
                    animating = true;
                    cameraPhase = 0;
                }
                // falls through to step 7
            }
            // Step 6 falls through into step 7 on purpose, so the end check also runs while the
            // Fortune image shows.
            case 7: {
                // step 7: 3D logo animation
                if( logoModel.animTime >= 7000 ) {
                    animating = false;
                    elapsed = 0L;
                    release();
                    GameScreen.setScene( 1 );
                }
                break;
            }
        }
    }

    /** Nulls all image references and triggers GC (called after menu is exited). */
    public final void release() {
        this.titleImage = null;
        this.seasImage = null;
        this.fortuneImage = null;
        // posterModel and logoImage are not released here.
        this.logoModel = null;
        System.gc();
    }

    /**
     * Loads image from classpath and scales to target dimensions.
     */
    private static Image loadScaledImage( String path, int targetW, int targetH ) {
        try {
            Image img = Image.createImage( path );
            // Images made for 176x208 are used as they are; other screens are scaled to fit.
            if( Config.width == 176 && Config.height == 208 ) {
                return img;
            }
            return Config.scaleImage( img, targetW, targetH );
        } catch ( Exception e ) {
            return null;
        }
    }
}
