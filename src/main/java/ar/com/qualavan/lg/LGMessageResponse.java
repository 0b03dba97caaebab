/*
 * Parses one answer frame for the request whose CMD is given. setFrame checks the frame, then
 * splits off DATA and the two status bytes. Subclasses read their fields from DATA by offset with
 * number, amount and hex. SerialPortConnection creates the subclass by reflection and calls
 * setFrame, which is package-private.
 */
package ar.com.qualavan.lg;

import java.util.Arrays;

/**
 * An answer of the LG: STX, LEN (little-endian, 1 + DATA + 2), CMD echoed, DATA, SW1 SW2 and LRC.
 * An invalid frame, or none, gives car 0x00 and empty DATA, so the getters answer 0 or "".
 */
public class LGMessageResponse {

    private int[] frame = new int[0];
    private int[] data = new int[0];
    private int car;
    private boolean valid;

    void setFrame(int cmd, int[] frame) {
        this.frame = frame;
        int n = frame.length;
        // At least 7 bytes are needed: STX, two LEN bytes, CMD, SW1, SW2 and LRC. LEN must equal
        // n−4, CMD must match the request, and the LRC covers LEN through SW2. A 7-byte frame has
        // LEN 3 and empty DATA.
        valid = n >= 7 && frame[0] == LGMessage.STX && frame[1] + (frame[2] << 8) == n - 4
                && frame[3] == cmd && LGMessage.lrc(frame, 1, n - 1) == frame[n - 1];
        if (valid) {
            data = Arrays.copyOfRange(frame, 4, n - 3);
            // SW1 and SW2 are read big-endian, unlike LEN: bytes 90 00 give 0x9000.
            car = (frame[n - 3] << 8) + frame[n - 2];
        }
    }

    public int getCar() {
        return car;
    }

    public boolean isCarOk() {
        return car == 0x9000;
    }

    public boolean isValid() {
        return valid;
    }

    public String getDataSw() {
        return hexFrom(0);
    }

    /** CMD, DATA and SW of the answer. */
    public String getFullDataSw() {
        // Empty when the frame is invalid; otherwise the frame without STX, LEN and LRC.
        return valid ? LGMessage.asHexString(Arrays.copyOfRange(frame, 3, frame.length - 1)) : "";
    }

    /** Unsigned little-endian number of size bytes at offset of DATA. */
    protected long number(int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            // Bytes past the end of DATA read as 0, so a short answer gives a partial number
            // instead of an exception. DATA bytes 34 12 read with number(0, 2) give 0x1234.
            value = (value << 8) + (offset + i < data.length ? data[offset + i] : 0);
        }
        return value;
    }

    /** A 4-byte signed amount in cents, as pesos. */
    protected double amount(int offset) {
        // The int cast makes the top bit a sign: bytes 9C FF FF FF are −100 cents, which is −1.00.
        return ((int) number(offset, 4)) / 100.0;
    }

    protected String hex(int offset, int length) {
        int to = Math.min(offset + length, data.length);
        // Clamps to DATA: an offset at or past its end gives "".
        return offset < to ? LGMessage.asHexString(Arrays.copyOfRange(data, offset, to)) : "";
    }

    protected String hexFrom(int offset) {
        return hex(offset, data.length - offset);
    }
}
