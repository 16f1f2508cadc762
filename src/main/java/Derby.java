/*
 * MIDlet entry point. The constructor builds the GameScreen canvas and a game thread, and startApp
 * shows the canvas and starts that thread once. run ticks every 5 ms on the static state byte: 0
 * updates the game, 1 draws the loading screen, and other values idle. destroyApp stops the loop,
 * closes whichever Bluetooth side is open, releases shared statics and notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Derby extends MIDlet implements Runnable {

    private static Display display = null;
    private GameScreen screen = null;
    private boolean running = false;
    private Thread gameThread = null;
    public static GameLoop saveData;
    /** The music setting (settings row 0). */
    public static boolean musicOn = false;
    /** The vibration setting (settings row 1), which vibrate() follows. */
    public static boolean vibrationOn = false;
    public static byte state;

    public Derby() {
        display = Display.getDisplay(this);
        gameThread = new Thread(this);
        screen = new GameScreen(this);
    }

    protected void startApp() {
        // The guard keeps a second startApp after a pause from starting the same thread again,
        // which would throw IllegalThreadStateException.
        if (!running) {
            display.setCurrent(screen);
            running = true;
            gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        gameThread = null;
        // 4 is outside the values run handles, so any tick still in progress does nothing.
        state = 4;
        BaseScreen.hostPhase = 0;
        BaseScreen.clientPhase = 0;

        // A non-null hostServer means this device hosts and owns a link, a session and the server.
        // Otherwise only a client link can be open.
        if (BaseScreen.hostServer != null) {
            if (BluetoothServer.lastLink != null) {
                BluetoothServer.lastLink.disconnect();
            }

            if (BluetoothServer.lastSession != null) {
                BluetoothServer.lastSession.close();
            }

            BaseScreen.hostServer.close();
        } else {

            if (BaseScreen.clientLink != null) {
                BaseScreen.clientLink.close();
            }
        }

        BaseScreen.hostServer = null;
        BaseScreen.clientLink = null;
        display = null;
        GameScreen.dispose();
        screen = null;
        saveData = null;
        BaseScreen.camera = null;

        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(true);
    }

    /**
     * saveData and font are built on the game thread itself, so nothing may use them before the
     * first tick.
     */
    public void run() {

        saveData = new GameLoop();
        saveData.start();
        BaseScreen.font = new Loader(BaseScreen.graphics);


        while (running) {
            switch (state) {
                case 0:
                    screen.update();
                    break;
                case 1:
                    screen.drawLoading();
                    break;
                default:
                    break;
            }

            try {
                Thread.sleep(5L);
            } catch (Exception e) {
            }
        }
    }

    public static void vibrate() {
        if (vibrationOn) {
            // Vibrates for 50 ms.
            display.vibrate(50);
        }
    }
}
