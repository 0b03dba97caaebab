/*
 * Answer holding one amount, saldoLg, at the start of its data.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessageResponse;

public class CSLGMessageResponse extends LGMessageResponse {

    public double getSaldoLg() {
        return amount(0);
    }
}
