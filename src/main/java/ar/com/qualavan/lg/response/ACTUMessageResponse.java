/*
 * Card answer with two 4-byte amounts after the card block: saldoAnterior at 21 and importeAnulado
 * at 25. getIdTarjeta repeats getTarjetaId.
 */
package ar.com.qualavan.lg.response;

public class ACTUMessageResponse extends CardMessageResponse {

    public double getSaldoAnterior() {
        return amount(21);
    }

    public double getImporteAnulado() {
        return amount(25);
    }

    public String getIdTarjeta() {
        return getTarjetaId();
    }
}
