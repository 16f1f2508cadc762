import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Full-screen loading screen drawn from a background thread.
 * Shows a splash image, a progress bar, and a glint image moving with the bar.
 */
public final class LoadingScreen implements Runnable {

    /** Background splash image */
    private Image splashImage;

    /** Progress bar image */
    private Image barImage;

    /** Glint image drawn at the end of the progress bar */
    private Image glintImage;

    /** Background animation thread */
    private Thread animationThread = null;

    /** Reference to the game screen for flushGraphics calls */
    private GameScreen host;

    /** Whether the loading loop is active */
    private boolean running = false;

    /** Current rendered progress position (smoothly approaches loadStep) */
    private int progress;

    /**
     * Loads loading-screen images.
     */
    public LoadingScreen( GameScreen gameScreen ) {
        this.host = gameScreen;
        try {
            // On a load failure the remaining images stay null, and the exception is swallowed.
            // run() then throws on each frame, catches it, and draws nothing.
            this.splashImage = Image.createImage( "/Images/7s_Loading.png" );
            this.barImage = Image.createImage( "/Images/7s_Loading1.png" );
            this.glintImage = Image.createImage( "/Images/7s_Loading2.png" );
        } catch ( Exception e ) {}
    }

    /**
     * Starts the loading screen animation thread and sets the global state to LOADING.
     */
    public final void start() {
        this.progress = 0;
        BaseScreen.loadStep = 0;
        running = true;
        // State 2 makes run() draw this screen. Stop sets it back to 0, which ends the drawing.
        Derby.state = 2;
        GameScreen.active = false;
        this.animationThread = new Thread( this );
        // A new thread is started on every call; calling start again before stop leaves two
        // threads drawing.
        this.animationThread.start();
    }

    /**
     * Background thread: smoothly advances the progress bar toward BaseScreen.loadStep,
     * then draws splash + bar + glint and flushes to screen.
     */
    public final void run() {
        while( running ) {
            try {
                // In state 1 the host draws its own loading view, and this thread only paces it.
                if( Derby.state != 2 ) {
                    if( Derby.state == 1 ) {
                        this.host.drawLoading();
                    }
                } else {
                    final int barWidth = this.barImage.getWidth();

                    // smoothly advance the displayed progress by 1 step per frame
                    if( BaseScreen.loadStep < 73 ) {
                        if( this.progress < BaseScreen.loadStep ) {
                            ++this.progress;
                        }
                    } else {
                        this.progress = 73;
                    }

                    // Flushed before and after drawing; the first flush pushes whatever the host
                    // had already drawn.
                    this.host.flushGraphics();
                    BaseScreen.graphics.setColor( 0 );
                    BaseScreen.graphics.fillRect( 0, 0, Config.width, Config.height );
                    BaseScreen.graphics.setColor( 16777215 );

                    // splash centered horizontally, vertically centered
                    BaseScreen.graphics.drawImage( this.splashImage,
                        (Config.width >> 1) - (this.splashImage.getWidth() >> 1),
                        (Config.height >> 1) - (this.splashImage.getHeight() >> 1),
                        0 );

                    // progress bar: clipped region equal to current progress pixels
                    BaseScreen.graphics.drawRegion( this.barImage, 0, 0,
                        this.progress, this.barImage.getHeight(),
                        Sprite.TRANS_NONE,
                        (Config.width >> 1) - (barWidth >> 1),
                        (Config.height >> 1) + (Config.height >> 6) + 3,
                        0 );

                    // glint moves with the progress bar
                    if( this.progress < barWidth - 1 ) {
                        BaseScreen.graphics.drawImage( this.glintImage,
                            (Config.width >> 1) - (barWidth >> 1) + (this.progress - 12),
                            (Config.height >> 1) - (this.splashImage.getHeight() >> 1) - 5,
                            0 );
                    }

                    this.host.flushGraphics();

                    // stop once loading progress passes 72
                    if( BaseScreen.loadStep > 72 ) {
                        this.stop();
                    }
                }
            } catch ( Exception e ) {}

            try {
                // Sleeping 200 ms sets about 5 redraws per second and gives the loader thread CPU
                // time.
                Thread.sleep( 200L );
            } catch ( Exception e ) {}
        }
    }

    /**
     * Stops the loading screen, resets global loading state to idle,
     * sets GameScreen.active = true so the game loop can resume.
     */
    public final void stop() {
        this.running = false;
        this.animationThread = null;
        Derby.state = 0;
        GameScreen.active = true;
        // Clearing loadingScreen makes the game screen rebuild it before it is used next.
        GameScreen.loadingScreen = null;
    }
}
