/*
 * Full-screen canvas that owns the current scene and feeds it input. The constructor stores the
 * screen size in Config, fills BaseScreen's shared graphics, renderer, camera, background and
 * Track, then selects scene 0. Track must be built after the camera and background because its
 * constructor reads them. Key events build a bit mask of held keys, and update hands that mask to
 * the scene each frame before drawing and flushing. hideNotify saves the game state and music
 * track and may switch to state 1; the next key press restores both.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public final class GameScreen extends GameCanvas {

    public static Derby app;
    private static BaseScreen scene;
    // Bit mask of held keys, passed to the current scene each frame.
    private int keyState = 0;
    private static GameScreen instance;
    static LoadingScreen loadingScreen;
    public static boolean active;
    /**
     * State 0 or 2 saved by hideNotify and put back on the next key press.
     */
    private byte savedState;
    private int savedTrack;

    public GameScreen(Derby app) {
        super(false);
        instance = this;
        setFullScreenMode(true);
        active = true;

        Config.width = getWidth();
        Config.height = getHeight();
        GameScreen.app = app;
        BaseScreen.graphics = getGraphics();
        BaseScreen.renderer = Graphics3D.getInstance();
        BaseScreen.camera = new Camera();
        // 53 degree field of view with near and far planes of 0.1 and 50. Track replaces this in
        // several of its stages.
        BaseScreen.camera.setPerspective(53.0F, 0.1F, 50.0F);
        BaseScreen.background = new Background();
        // Must come after camera and background, which the Track constructor copies.
        BaseScreen.track = new Track();
        setScene(0);
    }

    /**
     * Replaces the scene with a new instance for indices 0 to 5. Any other index leaves the
     * current scene in place.
     */
    public static void setScene(int index) {
        switch (index) {
            case 0:
                scene = new MenuScreen();
                break;
            case 1:

                scene = new MenuScreen2();
                return;
            case 2:
                scene = new RaceCanvas();
                return;
            case 3:
                scene = new RaceScene();
                return;
            case 4:

                scene = new RaceScene2();
                return;
            case 5:

                scene = new RaceScreen();
            default:
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        if (!active) {
            return;
        } else if (Derby.state == 0) {
            // The scene sees every press, including soft keys and codes that set no bit.
            scene.handleKey(keyCode);
            // Game keys -1 to -4 map to bits 0x1 to 0x8, digits '0' to '9' to 0x10 to 0x2000, '*'
            // to 0x4000 and '#' to 0x8000. For example, holding '5' sets 0x200.
            switch (keyCode) {
                case -1:
                    keyState |= 0x1;
                    break;
                case -2:
                    keyState |= 0x2;
                    break;
                case -3:
                    keyState |= 0x4;
                    break;
                case -4:
                    keyState |= 0x8;
                    break;
                case '0':
                    keyState |= 0x10;
                    break;
                case '1':
                    keyState |= 0x20;
                    break;
                case '2':
                    keyState |= 0x40;
                    break;
                case '3':
                    keyState |= 0x80;
                    break;
                case '4':
                    keyState |= 0x100;
                    break;
                case '5':
                    keyState |= 0x200;
                    break;
                case '6':
                    keyState |= 0x400;
                    break;
                case '7':
                    keyState |= 0x800;
                    break;
                case '8':
                    keyState |= 0x1000;
                    break;
                case '9':
                    keyState |= 0x2000;
                    break;
                case '*':
                    keyState |= 0x4000;
                    break;
                case '#':
                    keyState |= 0x8000;
                    break;
                // Soft and select keys set no bit. They reach the scene only through handleKey.
                case -5:
                case -6:
                case -7:
                case -21:
                case -22:
                default:
            }

        } else {
            // Restores from savedTrack, the music track saved in hideNotify, and resets the idle
            // timer.
            Config.audio.play(savedTrack, -1);
            Derby.state = savedState;
            BaseScreen.startMillis = System.currentTimeMillis();
        }
    }

    /**
     * Clears the bit that keyPressed set. The hex masks are the complements, for example
     * 0xffffbfff is ~0x4000 for '*'. Releases are handled even when active is false.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case '0':
                keyState &= ~0x10;
                break;
            case '1':
                keyState &= ~0x20;
                break;
            case '2':
                keyState &= ~0x40;
                break;
            case '3':
                keyState &= ~0x80;
                break;
            case '4':
                keyState &= ~0x100;
                break;
            case '5':
                keyState &= ~0x200;
                break;
            case '6':
                keyState &= ~0x400;
                break;
            case '7':
                keyState &= ~0x800;
                break;
            case '8':
                keyState &= ~0x1000;
                break;
            case '9':
                keyState &= ~0x2000;
                break;
            case '*':
                keyState &= 0xffffbfff;
                break;
            case '#':
                keyState &= 0xffff7fff;
                break;
            case -1:
                keyState &= 0xfffffffe;
                break;
            case -2:
                keyState &= 0xfffffffd;
                break;
            case -3:
                keyState &= 0xfffffffb;
                break;
            case -4:
                keyState &= 0xfffffff7;
                break;
            case -5:
                break;
            case -6:
            case -21:
                break;
            case -7:
            case -22:
                break;
        }
    }

    public final void sizeChanged(int width, int height) {
        // A fresh Graphics is taken so drawing uses the new canvas size.
        BaseScreen.graphics = getGraphics();
        Config.width = width;
        Config.height = height;
    }

    public final void hideNotify() {
        active = true;

        // Only states 0 and 2 are saved. In other states savedState keeps its earlier value.
        if (Derby.state == 0 || Derby.state == 2) {
            savedState = Derby.state;
            if (Config.audio != null) {
                // The music track is stored before pause and then zeroed, so it can be restored
                // on resume.
                savedTrack = AudioPlayer.current;
                AudioPlayer.stop();
                AudioPlayer.current = 0;
            }
        }

        // Unless keepRunning is set, state 1 makes the game thread draw the loading screen instead
        // of running the scene.
        if (!BaseScreen.keepRunning) {
            Derby.state = 1;
        }
    }

    public final void update() {
        try {
            BaseScreen.updateTime();
            // Per frame: time is advanced first, so the scene updates with the current key mask
            // and frame delta, then drawFrame and paint draw, and flushGraphics shows the buffer.
            scene.update(keyState);
            scene.drawFrame();
            scene.paint();
            // Any exception drops the rest of this frame, and the next tick tries again.
            flushGraphics();
        } catch (Exception e) {
        }
    }

    public static void dispose() {
        app = null;
        if (loadingScreen != null) {
            loadingScreen.stop();
        }

        loadingScreen = null;
        // scene is always set by the constructor's setScene(0), so release has an object to call.
        scene.release();
        scene = null;
        BaseScreen.graphics = null;
        BaseScreen.renderer = null;
        BaseScreen.frameDelta = 0;
        BaseScreen.startMillis = 0L;
        BaseScreen.font = null;
        BaseScreen.camera = null;
    }

    public static void createHud() {
        loadingScreen = new LoadingScreen(instance);
    }

    public final void drawLoading() {
        // When the text fits, it is centred: x is half the width minus half the text width, so
        // width 240 with text width 100 gives x 70. Otherwise drawClipped draws it from x 5.
        if (BaseScreen.font.stringWidth(139) < Config.width) {
            BaseScreen.graphics.setColor(1193046);
            BaseScreen.graphics.fillRect(0, 0, Config.width, Config.height);
            BaseScreen.graphics.setColor(6636321);
            BaseScreen.font.drawString(139, (Config.width >> 1) - (BaseScreen.font.stringWidth(139) >> 1), Config.height >> 1);
        } else {

            BaseScreen.graphics.setColor(1193046);
            BaseScreen.graphics.fillRect(0, 0, Config.width, Config.height);
            BaseScreen.graphics.setColor(6636321);
            BaseScreen.font.drawClipped(139, 5, Config.height >> 1);
        }

        flushGraphics();
    }
}
