/*
 * Request with command 0x23: a 4-byte contextoId at data offset 4, then dataLg as hex from offset
 * 8.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class CINIMessage extends LGMessage {

    public CINIMessage() {
        super(0x23);
    }

    public void setContextoId(int contextoId) {
        putNumber(4, 4, contextoId);
    }

    public void setDataLg(String dataLg) {
        putHex(8, dataLg);
    }
}
