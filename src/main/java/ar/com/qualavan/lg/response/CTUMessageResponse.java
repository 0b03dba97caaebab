/*
 * Card answer adding saldoAnterior at 21 and importeValidoACargar at 25, both 4-byte amounts.
 */
package ar.com.qualavan.lg.response;

public class CTUMessageResponse extends CardMessageResponse {

    public double getSaldoAnterior() {
        return amount(21);
    }

    public double getImporteValidoACargar() {
        return amount(25);
    }
}
