/*
 * Builds request frames. Subclasses fix CMD in their constructor and write fields with putNumber
 * and putHex, which grow DATA with zeros as needed. toFrame then wraps DATA for the serial line.
 * The static helpers convert between hex text and arrays of ints that each hold one byte, 0 to
 * 255.
 */
package ar.com.qualavan.lg;

import java.util.Arrays;

/**
 * A request to the LG: its CMD and DATA, which the subclasses fill at fixed offsets. Numbers go
 * little-endian; every request but OID, IWK and PIN starts DATA with posId.
 */
public class LGMessage {

    public static final int STX = 0x02;

    private final int cmd;
    /**
     * One byte per int; setData replaces the whole array, and later puts write into it.
     */
    private int[] data = new int[0];

    protected LGMessage(int cmd) {
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }

    public void setData(int[] data) {
        this.data = data;
    }

    public void setPosId(int posId) {
        putNumber(0, 4, posId);
    }

    /** Writes value little-endian in size bytes at offset, growing DATA as needed. */
    protected void putNumber(int offset, int size, long value) {
        int[] bytes = new int[size];
        for (int i = 0; i < size; i++) {
            // For example, putNumber(0, 4, 258) writes 02 01 00 00. Bytes of value beyond size are
            // dropped.
            bytes[i] = (int) ((value >> (8 * i)) & 0xFF);
        }
        put(offset, bytes);
    }

    protected void putHex(int offset, String hex) {
        put(offset, asHexArray(hex));
    }

    private void put(int offset, int[] bytes) {
        // Writing at offset 11 into an empty DATA leaves bytes 0 to 10 as zeros until another
        // field fills them.
        if (data.length < offset + bytes.length) {
            data = Arrays.copyOf(data, offset + bytes.length);
        }
        System.arraycopy(bytes, 0, data, offset, bytes.length);
    }

    /** STX, LEN (little-endian, 1 + DATA), CMD, DATA and LRC, the XOR from LEN to the end of DATA. */
    public int[] toFrame() {
        int[] frame = new int[data.length + 5];
        // LEN counts CMD plus DATA: 3 DATA bytes give LEN 4 and an 8-byte frame, since STX, the
        // two LEN bytes, CMD and LRC add 5.
        int len = data.length + 1;
        frame[0] = STX;
        frame[1] = len & 0xFF;
        frame[2] = (len >> 8) & 0xFF;
        frame[3] = cmd;
        System.arraycopy(data, 0, frame, 4, data.length);
        // For example, CMD 0x27 with empty DATA gives LEN 01 00 and LRC 0x01^0x00^0x27 = 0x26.
        frame[frame.length - 1] = lrc(frame, 1, frame.length - 1);
        return frame;
    }

    public static int lrc(int[] frame, int from, int to) {
        int lrc = 0;
        for (int i = from; i < to; i++) {
            lrc ^= frame[i];
        }
        return lrc;
    }

    public static int[] asHexArray(String hex) {
        // An odd-length string drops its last character; a non-hex pair throws
        // NumberFormatException.
        int[] bytes = new int[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The size low-order bytes of value, most significant byte first. */
    public static int[] asHexArray(int value, int size) {
        int[] bytes = new int[size];
        for (int i = 0; i < size; i++) {
            // Unlike putNumber this is big-endian: asHexArray(0x1234, 3) gives 00 12 34.
            bytes[size - 1 - i] = (value >> (8 * i)) & 0xFF;
        }
        return bytes;
    }

    public static String asHexString(int[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int b : bytes) {
            // Two uppercase hex digits per byte, so 0x1A becomes "1A"; a value above 255 would
            // print more digits.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
