/*
 * Request with command 0x33: hex tarjetaId at offset 4, then the debit amount as 4 bytes at offset
 * 11.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class DTUMessage extends LGMessage {

    public DTUMessage() {
        super(0x33);
    }

    public void setTarjetaId(String tarjetaId) {
        putHex(4, tarjetaId);
    }

    /** Whole pesos, sent in cents. */
    public void setImporteDebitar(int importe) {
        // The long product keeps the cents from overflowing int before they are written; 50
        // becomes 5000.
        putNumber(11, 4, importe * 100L);
    }
}
