/*
 * Runs a Bluetooth L2CAP host on its own thread, which the constructor starts right away. run
 * makes the device discoverable, opens a connection notifier and waits for a client. When a client
 * is accepted, the connection is wrapped in a Session and a Connection, both published through the
 * static fields, and BaseScreen.hostPhase is set to 2. A failed accept sets hostPhase to -1
 * instead. The notifier is closed after the first accept, so the host takes at most one client,
 * and close lets another thread drop the link and stop the loop.
 */
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class BluetoothServer implements Runnable {

    private LocalDevice localDevice;
    private Thread thread;
    private L2CAPConnectionNotifier notifier;
    private L2CAPConnection connection;
    private boolean running;
    private boolean connected = false;
    /**
     * Set by run once a client is accepted and read from outside, for example by Derby.destroyApp,
     * which disconnects it.
     */
    public static Connection lastLink = null;
    public static Session lastSession = null;

    public BluetoothServer() {
        thread = new Thread(this);
        // running must be true before start, or run's loop could read false and exit before
        // accepting anyone.
        running = true;
        thread.start();
    }

    public final void run() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.localDevice.getDiscoveryAgent();
            // GIAC makes the device discoverable to any general inquiry.
            this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            this.notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:F0E0D0C0B0A000908070;ReceiveMTU=96;TransmitMTU=96");
        } catch (Exception e) {
            // If setup fails, the notifier ends up null. acceptAndOpen below then throws, which
            // stops the loop with hostPhase -1.
            try {
                if (this.notifier != null) {
                    this.notifier.close();
                    this.notifier = null;
                }
            } catch (Exception ignored) {
            }
        }

        while (running) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }

            connection = null;

            try {
                // acceptAndOpen blocks this thread until a client connects.
                this.connection = this.notifier.acceptAndOpen();
                this.connected = true;
            } catch (Exception e) {
                this.running = false;
                BaseScreen.hostPhase = -1;
            } finally {
                try {
                    // Closing the notifier after one accept means any later pass calls
                    // acceptAndOpen on null, which throws and ends the loop with hostPhase -1.
                    if (this.notifier != null) {
                        this.notifier.close();
                        this.notifier = null;
                    }
                } catch (Exception e) {
                }

            }

            // Publishes the session and link through statics. hostPhase 2 marks the link as up
            // for the screens.
            if (connected) {
                L2CAPConnection accepted = connection;

                try {
                    lastSession = new Session(accepted);
                    lastLink = new Connection(accepted);
                    // running is cleared only after both wrappers are built. If either constructor
                    // throws, the loop repeats, hits the null notifier and sets hostPhase to -1.
                    running = false;
                    if (GameScreen.loadingScreen != null) {
                        GameScreen.loadingScreen.stop();
                    }

                    BaseScreen.hostPhase = 2;
                    // Cleared so a further pass cannot publish the same connection again.
                    connected = false;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Closes the accepted link and drops every reference. running false lets the loop exit at its
     * next check.
     */
    public final void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }

        localDevice = null;
        notifier = null;
        connection = null;
        running = false;
        thread = null;
    }
}
