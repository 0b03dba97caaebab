/*
 * A request with CMD 0x34. After posId its DATA holds the card id from offset 4, the amount at
 * offset 11 and a 2-byte counter at offset 15.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class ACTUMessage extends LGMessage {

    public ACTUMessage() {
        super(0x34);
    }

    public void setTarjetaId(String tarjetaId) {
        // The id fills offsets 4 to 10; a longer hex string would be overwritten by
        // setImporteAnular.
        putHex(4, tarjetaId);
    }

    /** Whole pesos, sent in cents. */
    public void setImporteAnular(int importe) {
        // 25 pesos go out as 2500 cents, bytes C4 09 00 00.
        putNumber(11, 4, importe * 100L);
    }

    public void setContadorTransaccionesMonedero(int contador) {
        putNumber(15, 2, contador);
    }
}
