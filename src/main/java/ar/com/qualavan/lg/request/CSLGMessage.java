/*
 * Request with command 0x40 carrying a 2-byte emisorId at data offset 4.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class CSLGMessage extends LGMessage {

    public CSLGMessage() {
        super(0x40);
    }

    public void setEmisorId(int emisorId) {
        putNumber(4, 2, emisorId);
    }
}
