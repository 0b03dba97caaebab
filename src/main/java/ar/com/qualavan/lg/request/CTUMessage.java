/*
 * Request with command 0x32: hex tarjetaId at offset 4, then the load amount as 4 bytes at offset
 * 11.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class CTUMessage extends LGMessage {

    public CTUMessage() {
        super(0x32);
    }

    public void setTarjetaId(String tarjetaId) {
        putHex(4, tarjetaId);
    }

    /** Whole pesos, sent in cents. */
    public void setImporteCarga(int importe) {
        // Multiplying by 100L does the product in long, so 150 becomes 15000 and goes
        // little-endian as 98 3A 00 00.
        putNumber(11, 4, importe * 100L);
    }
}
