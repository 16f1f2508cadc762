import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Bluetooth client. Its thread, started by the constructor, finds the host's L2CAP service and
 * connects; then inbound receives and output sends. BaseScreen.clientPhase becomes 2 once the link
 * is up, or -1 if any step fails.
 */
public final class Link implements Runnable {

    public static Connection inbound;
    public static SendQueue output;
    private L2CAPConnection connection;
    // The buffer that output sends next.
    private byte[] outgoing;

    public Link() {
        // Discovery and connecting block, so they run on their own thread and the constructor
        // returns at once; callers watch BaseScreen.clientPhase instead.
        new Thread(this).start();
    }

    public final void run() {
        try {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            // Inquiry and service search for the UUID that BluetoothServer publishes; null when no
            // device offers it.
            String url = agent.selectService(new UUID("F0E0D0C0B0A000908070", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url != null) {
                // Both MTUs are 96, as on the server.
                connection = (L2CAPConnection) Connector.open(url + ";ReceiveMTU=96;TransmitMTU=96");
                // connection is set before the sender is made and started, because the sender ends
                // its loop once it finds the connection null.
                inbound = new Connection(connection);
                output = new SendQueue(this);
                new Thread(output).start();
                // Phase 2 is set only after both inbound and output exist, so code waiting for it
                // can use them.
                BaseScreen.clientPhase = 2;
                return;
            }
        } catch (Exception e) {
        }

        // No host was found, or connecting failed.
        BaseScreen.clientPhase = -1;
    }

    /**
     * Closes the connection and stops the reader. The null connection also ends output's loop.
     * Close errors are ignored.
     */
    public final void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }

        // Cleared even when close threw, so the sender still stops.
        connection = null;
        // inbound is static and stays null when connecting failed, hence the check.
        if (inbound != null) {
            inbound.disconnect();
        }
    }

    static L2CAPConnection connectionOf(Link link) {
        return link.connection;
    }

    static byte[] getOutgoing(Link link) {
        return link.outgoing;
    }

    static void setOutgoing(Link link, byte[] data) {
        link.outgoing = data;
    }
}
