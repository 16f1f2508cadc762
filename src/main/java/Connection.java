import java.util.Vector;
import javax.bluetooth.L2CAPConnection;

/**
 * Receiving side of an L2CAP link. A reader thread, started by the constructor, queues every
 * packet that arrives; the game polls them with receive() once per frame.
 */
public final class Connection implements Runnable {

    /** Receive MTU of both ends (BluetoothServer's URL); every buffer has this size. */
    private static final int MTU = 96;

    private L2CAPConnection connection;
    private final Vector packets = new Vector();
    private boolean running;

    public Connection(L2CAPConnection connection) {
        this.connection = connection;
        running = true;
        new Thread(this).start();
    }

    // Blocks in receive until a packet arrives; the loop ends when disconnected or when the
    // connection is closed.
    public final void run() {
        try {
            while (running) {
                // A fresh buffer per packet, because receive hands out queued buffers. Reusing one
                // would overwrite packets not yet read.
                byte[] buffer = new byte[MTU];
                connection.receive(buffer);
                // A packet that arrives after disconnect is dropped.
                if (!running) {
                    break;
                }
                // Vector locks on itself, the same lock receive takes, so an add cannot fall
                // between its read and its removal.
                packets.addElement(buffer);
            }
        } catch (Exception e) {
        }
        running = false;
    }

    /**
     * Oldest unread packet, or null when none has arrived. It does not block. The buffer is the
     * whole 96-byte MTU, zero after the packet's own bytes.
     */
    public final byte[] receive() {
        synchronized (packets) {
            if (packets.isEmpty()) {
                return null;
            }
            byte[] packet = (byte[]) packets.elementAt(0);
            packets.removeElementAt(0);
            return packet;
        }
    }

    /**
     * Stops the reader. The connection itself is closed by its owner (BluetoothServer or Link).
     */
    public final void disconnect() {
        // The reader may stay blocked in receive until the next packet arrives or the owner closes
        // the connection.
        running = false;
    }
}
