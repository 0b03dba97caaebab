/*
 * Answer with saldoAnterior and saldoActual, 4-byte amounts at 0 and 4. Its dataSw is overridden
 * to start after them, at 8.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessageResponse;

public class RCRMessageResponse extends LGMessageResponse {

    public double getSaldoAnterior() {
        return amount(0);
    }

    public double getSaldoActual() {
        return amount(4);
    }

    @Override
    public String getDataSw() {
        return hexFrom(8);
    }
}
