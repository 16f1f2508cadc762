/**
 * Packs ints and floats into bytes for the Bluetooth packets, 4 bytes each, big-endian.
 */
public final class Codec {

    /**
     * 4 bytes, big-endian.
     */
    public static byte[] encodeInt(int value) {
        byte[] bytes = new byte[4];
        // The byte casts keep the low 8 bits of each shift, so 258 gives 0, 0, 1, 2.
        bytes[0] = (byte) (value >> 24);
        bytes[1] = (byte) (value >> 16);
        bytes[2] = (byte) (value >> 8);
        bytes[3] = (byte) value;
        return bytes;
    }

    /**
     * Reads bytes 0..3 only; longer buffers are accepted.
     */
    public static int decodeInt(byte[] bytes) {
        // The masks undo the sign extension of Java's signed bytes. Without them, a byte of 0x80
        // would set every higher bit.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    /**
     * The bits of each float (Float.floatToIntBits), 4 bytes each.
     */
    public static byte[] encodeFloats(float[] values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < values.length; ++i) {
            // Bit patterns round-trip exactly, except that floatToIntBits turns every NaN into the
            // one canonical NaN.
            System.arraycopy(encodeInt(Float.floatToIntBits(values[i])), 0, bytes, i * 4, 4);
        }
        return bytes;
    }

    /**
     * One float per 4 bytes; a trailing remainder is ignored.
     */
    public static float[] decodeFloats(byte[] bytes) {
        // 10 bytes give 2 floats; the last 2 bytes are ignored.
        float[] values = new float[bytes.length / 4];
        byte[] word = new byte[4];
        for (int i = 0; i < values.length; ++i) {
            System.arraycopy(bytes, i * 4, word, 0, 4);
            values[i] = Float.intBitsToFloat(decodeInt(word));
        }
        return values;
    }
}
