/*
 * connect opens the port and keeps it. send drains stale input, writes a request frame and
 * remembers the request. getResponse then reads bytes until the frame's LEN is satisfied or time
 * runs out, and builds the matching response object by reflection. Calls alternate, send then
 * getResponse, on one port. send needs a prior successful connect and getResponse a prior send,
 * since serialPort and lastMessage both start null.
 */
package ar.com.qualavan.lg;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;

/**
 * The LG's serial port, 115200 baud 8N1. getResponse answers the response class of the request last
 * sent (request.XMessage gives response.XMessageResponse), invalid when no whole answer came in 5 s.
 */
public class SerialPortConnection {

    private static final int TIMEOUT = 5000;

    private SerialPort serialPort;
    private LGMessage lastMessage;

    private static SerialPort open(String serialPortName) {
        SerialPort port = SerialPort.getCommPort(serialPortName);
        port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // Returns null when the port cannot be opened; an opened port belongs to the caller.
        return port.openPort() ? port : null;
    }

    /** On failure the previous port is kept, closed, so later commands get no answer rather than fail. */
    public void connect(String serialPortName) throws LGException {
        SerialPort port = open(serialPortName);
        if (port == null) {
            throw new LGException("No se pudo abrir el puerto " + serialPortName + ".");
        }
        serialPort = port;
    }

    public boolean checkIfAvailable(String serialPortName) {
        SerialPort port = open(serialPortName);
        // Opens and closes the port at once, so it is free again afterwards; true only if both
        // steps succeed.
        return port != null && port.closePort();
    }

    public void disconnect() {
        if (serialPort != null) {
            serialPort.closePort();
        }
    }

    public void send(LGMessage message) {
        // An answer that came too late for the previous request is dropped.
        byte[] stale = new byte[Math.max(serialPort.bytesAvailable(), 0)];
        serialPort.readBytes(stale, stale.length);

        int[] frame = message.toFrame();
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // The byte cast keeps the low 8 bits, so 0xFF goes out as −1.
            bytes[i] = (byte) frame[i];
        }
        serialPort.writeBytes(bytes, bytes.length);
        lastMessage = message;
    }

    public LGMessageResponse getResponse() throws InterruptedException {
        int[] frame = new int[0];
        // Three bytes, STX and LEN, are enough to learn the frame's full length.
        int expected = 3;
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (frame.length < expected && System.currentTimeMillis() < deadline) {
            int available = serialPort.bytesAvailable();
            if (available <= 0) {
                Thread.sleep(5);
                continue;
            }
            // Reads no more than is still missing, so bytes of any later frame are left unread.
            byte[] bytes = new byte[Math.min(available, expected - frame.length)];
            int read = serialPort.readBytes(bytes, bytes.length);
            int start = frame.length;
            // A negative read count adds nothing to the frame.
            frame = Arrays.copyOf(frame, start + Math.max(read, 0));
            for (int i = start; i < frame.length; i++) {
                frame[i] = bytes[i - start] & 0xFF;
            }
            if (frame.length >= 3) {
                // With STX in place the total is LEN + 4 (STX, two LEN bytes and LRC), so LEN 03
                // 00 means a 7-byte frame. Any other first byte sets expected to the bytes already
                // read, which ends the loop with a frame that setFrame rejects.
                expected = frame[0] == LGMessage.STX ? frame[1] + (frame[2] << 8) + 4 : frame.length;
            }
        }

        // A response class that is missing or has no no-argument constructor throws
        // IllegalStateException naming the class.
        String name = lastMessage.getClass().getName().replace(".request.", ".response.") + "Response";
        try {
            LGMessageResponse response = (LGMessageResponse) Class.forName(name).getDeclaredConstructor().newInstance();
            // The request's own CMD is what the echoed CMD is checked against.
            response.setFrame(lastMessage.getCmd(), frame);
            return response;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
