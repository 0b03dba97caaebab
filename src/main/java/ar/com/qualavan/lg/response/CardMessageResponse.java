/*
 * Base for answers that open with the 21-byte card block. Subclasses read their own fields from
 * offset 21 on.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessageResponse;

/**
 * An answer that starts with the CARD block: tarjetaId 7, numeroSecuenciaTarjeta 8, saldoMonedero 4
 * and contadorTransaccionesMonedero 2.
 */
public class CardMessageResponse extends LGMessageResponse {

    public String getTarjetaId() {
        return hex(0, 7);
    }

    public String getNumeroSecuenciaTarjeta() {
        // The offsets follow the 7-byte tarjetaId, so the block ends at 15 + 4 + 2 = 21, where
        // subclasses start.
        return hex(7, 8);
    }

    public double getSaldoMonedero() {
        return amount(15);
    }

    public int getContadorTransaccionesMonedero() {
        // Bytes 19 and 20, read as a number and cast to int.
        return (int) number(19, 2);
    }
}
