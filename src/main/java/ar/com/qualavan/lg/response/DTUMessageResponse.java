/*
 * Card answer adding saldoAnterior, a 4-byte amount at offset 21.
 */
package ar.com.qualavan.lg.response;

public class DTUMessageResponse extends CardMessageResponse {

    public double getSaldoAnterior() {
        return amount(21);
    }
}
