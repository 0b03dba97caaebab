/*
 * A request with CMD 0x25: a 2-byte little-endian sequence number at offset 4, then the dataLg
 * bytes from offset 6.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class ATDMessage extends LGMessage {

    public ATDMessage() {
        super(0x25);
    }

    public void setNumeroSecuencia(int numeroSecuencia) {
        putNumber(4, 2, numeroSecuencia);
    }

    public void setDataLg(String dataLg) {
        putHex(6, dataLg);
    }
}
