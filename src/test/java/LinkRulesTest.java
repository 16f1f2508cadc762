/*
 * Tests the byte codec and the Bluetooth link between two emulated devices, with no registry, so
 * the whole link stays inside this JVM. Each connection test makes one device BlueCove's default
 * before building the game's server or client, and makes the other the default only after that
 * side's thread has started. Packets are read by polling receive through next, which turns a
 * non-blocking read into a wait of up to five seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.intel.bluetooth.BlueCoveImpl;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the Bluetooth jobs rest on: packet encoding, the receivers (whole packets, in order,
 * never waiting) and the failed connect. Two devices of BlueCove's in-process emulator; the game's
 * threads take the device set as BlueCove's default when they start.
 */
public class LinkRulesTest {

    /**
     * Stack IDs made once for the class; the tests switch the default between them.
     */
    private static Object hostDevice, clientDevice;

    @BeforeClass
    public static void devices() throws Exception {
        // False gives port 0 and no RMI registry, so only this JVM sees the emulator server.
        Harness.bluetooth(false);
        hostDevice = Harness.device();
        clientDevice = Harness.device();
    }

    /** The next packet, waiting up to 5 s for it. */
    static byte[] next(Connection in) {
        // The one-element array lets the lambda keep the packet it polled; receive returns null
        // while none is ready, so waitFor loops until it gets one.
        byte[][] p = new byte[1][];
        Harness.waitFor(() -> (p[0] = in.receive()) != null, 5000);
        return p[0];
    }

    @Test
    public void codecIsBigEndianAndReadsOnlyTheFirstWord() {
        // Most significant byte first: 0x81020304 gives 0x81, 2, 3, 4, and the top byte keeps its
        // sign bit.
        assertArrayEquals(new byte[] {(byte) 0x81, 2, 3, 4}, Codec.encodeInt(0x81020304));
        // Padding to 56 bytes shows decodeInt reads the first four bytes and ignores the rest.
        assertEquals(-77, Codec.decodeInt(Arrays.copyOf(Codec.encodeInt(-77), 56)));
        float[] f = {1.5f, -0.25f, Float.MAX_VALUE};
        assertEquals(12, Codec.encodeFloats(f).length);
        assertArrayEquals(f, Codec.decodeFloats(Codec.encodeFloats(f)), 0f);
    }

    @Test(timeout = 30000)
    public void packetsArriveWholeInOrderAndReceiveNeverWaits() throws Exception {
        BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
        BluetoothServer server = new BluetoothServer();
        // The client device becomes the default only after the server thread has set its notifier,
        // so that thread has already taken the host device.
        Harness.waitFor(() -> Harness.field(server, "notifier") != null, 5000);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(clientDevice);
        Link link = new Link();
        Harness.waitFor(() -> BaseScreen.clientPhase == 2 && BaseScreen.hostPhase == 2, 15000);

        assertNull(BluetoothServer.lastLink.receive());
        assertNull(Link.inbound.receive());
        for (int i = 0; i < 40; i++) {
            // Forty two-byte packets and then a five-byte one check both order and packet
            // boundaries.
            BluetoothServer.lastSession.send(new byte[] {2, (byte) i});
        }
        BluetoothServer.lastSession.send(new byte[] {5, 3, 40, 45, 2});
        for (int i = 0; i < 40; i++) {
            byte[] p = next(Link.inbound);
            // Each packet comes out 96 bytes long, with the sent bytes at the front, so p[1] is
            // the loop index.
            assertEquals(96, p.length);
            assertEquals(i, p[1]);
        }
        assertArrayEquals(new byte[] {5, 3, 40, 45, 2}, Arrays.copyOf(next(Link.inbound), 5));
        // After all 41 packets are read the queue is empty and receive returns null again.
        assertNull(Link.inbound.receive());

        Link.output.enqueue(new byte[] {0, 8});
        assertEquals(8, next(BluetoothServer.lastLink)[1]);
        link.close();
        assertNull(Link.connectionOf(link));
        server.close();
    }

    @Test(timeout = 30000)
    public void connectingWithNoHostOrNoBluetoothFails() throws Exception {
        BlueCoveImpl.setDefaultThreadBluetoothStackID(clientDevice);
        // Phase 1 is set first, so the check below shows the constructor has not yet finished
        // connecting when it returns.
        BaseScreen.clientPhase = 1;
        long start = System.currentTimeMillis();
        new Link();
        assertTrue(System.currentTimeMillis() - start < 500);
        assertEquals(1, BaseScreen.clientPhase);
        Harness.waitFor(() -> BaseScreen.clientPhase == -1, 15000);

        // With a null default stack the server has no device, and its phase ends at -1.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
        BaseScreen.hostPhase = 1;
        new BluetoothServer();
        Harness.waitFor(() -> BaseScreen.hostPhase == -1, 5000);
    }
}
