/*
 * Checks framing at the byte level: how a request lays out its posId, fields and LRC, and which
 * answer frames are accepted or rejected.
 */
package ar.com.qualavan.lg;

import ar.com.qualavan.lg.request.CTUMessage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LGMessageTest {

    @Test
    void requestFrameCarriesPosIdAndCentsLittleEndianWithItsLrc() {
        CTUMessage ctuMessage = new CTUMessage();
        ctuMessage.setImporteCarga(150);
        ctuMessage.setTarjetaId("04A1B2C3D4E580");
        ctuMessage.setPosId(42);
        int[] frame = ctuMessage.toFrame();
        // 02, then length 0x0010 little-endian (command plus 15 data bytes), command 32, posId 42
        // as 2A000000, the 7-byte tarjetaId, then 150 × 100 = 15000 as 983A0000.
        assertEquals("021000322A00000004A1B2C3D4E580983A0000", LGMessage.asHexString(frame).substring(0, 38));
        // The LRC covers every byte between the leading 02 and itself.
        assertEquals(LGMessage.lrc(frame, 1, frame.length - 1), frame[frame.length - 1]);
        // asHexArray gives big-endian bytes, unlike the little-endian fields of the frame.
        assertArrayEquals(new int[] {0x12, 0x34}, LGMessage.asHexArray(0x1234, 2));
    }

    @Test
    void answerFrameIsValidOnlyWithItsCmdLenAndLrc() {
        // 02, length 4 (command, one data byte, 90 00), command 40, data AB, status 90 00, then
        // the XOR of the bytes after 02.
        int[] frame = {0x02, 0x04, 0x00, 0x40, 0xAB, 0x90, 0x00, 0x40 ^ 0x04 ^ 0xAB ^ 0x90};
        LGMessageResponse response = new LGMessageResponse();
        response.setFrame(0x40, frame);
        assertTrue(response.isCarOk());
        assertEquals("AB", response.getDataSw());
        assertEquals("40AB9000", response.getFullDataSw());

        // Wrong LRC, another command, a length that does not match, and an empty frame. Each must
        // leave car 0 and an empty dataSw.
        int[][] invalid = {
            {0x02, 0x04, 0x00, 0x40, 0xAB, 0x90, 0x00, 0x00},
            {0x02, 0x04, 0x00, 0x41, 0xAB, 0x90, 0x00, 0x41 ^ 0x04 ^ 0xAB ^ 0x90},
            {0x02, 0x05, 0x00, 0x40, 0xAB, 0x90, 0x00, 0x40 ^ 0x05 ^ 0xAB ^ 0x90},
            {}
        };
        for (int[] bad : invalid) {
            response = new LGMessageResponse();
            response.setFrame(0x40, bad);
            assertFalse(response.isValid());
            assertEquals(0x00, response.getCar());
            assertEquals("", response.getDataSw());
        }
    }
}
