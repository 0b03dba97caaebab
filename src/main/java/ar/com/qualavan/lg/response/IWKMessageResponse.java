/*
 * Answer whose data holds a 16-byte initialWklp followed by an 8-byte initialXi, both read as hex.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessageResponse;

public class IWKMessageResponse extends LGMessageResponse {

    public String getInitialWklp() {
        return hex(0, 16);
    }

    public String getInitialXi() {
        return hex(16, 8);
    }
}
