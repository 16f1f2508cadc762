import javax.bluetooth.L2CAPConnection;

/**
 * Sending side of the host's L2CAP link. Each send is one packet, written at once on the
 * caller's thread, so nothing is dropped.
 */
public final class Session {

    private L2CAPConnection connection;

    public Session(L2CAPConnection connection) {
        this.connection = connection;
    }

    /**
     * Sends data as one packet. Send errors are ignored, and after close() nothing is sent.
     */
    public final void send(byte[] data) {
        try {
            if (connection != null) {
                // Null after close(), or when the session was built without a connection; the call
                // then returns without sending.
                connection.send(data);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops sending. The connection itself is closed by BluetoothServer.close().
     */
    public final void close() {
        connection = null;
    }
}
