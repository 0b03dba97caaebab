/*
 * Answer with an 8-byte samId as hex, then a 4-byte lgId kept as long.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessageResponse;

public class OIDMessageResponse extends LGMessageResponse {

    public String getSamId() {
        return hex(0, 8);
    }

    public long getLgId() {
        return number(8, 4);
    }
}
