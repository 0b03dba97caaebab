/*
 * A request with CMD 0x27 and no fields beyond the inherited posId.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class ATOMessage extends LGMessage {

    public ATOMessage() {
        super(0x27);
    }
}
