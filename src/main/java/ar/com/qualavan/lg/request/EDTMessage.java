/*
 * Request with command 0x2C carrying a 4-byte numeroLote at offset 4 and a 2-byte numeroSecuencia
 * at offset 8.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class EDTMessage extends LGMessage {

    public EDTMessage() {
        super(0x2C);
    }

    public void setNumeroLote(int numeroLote) {
        putNumber(4, 4, numeroLote);
    }

    public void setNumeroSecuencia(int numeroSecuencia) {
        putNumber(8, 2, numeroSecuencia);
    }
}
