/*
 * Request with command 0x2B; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class CLMessage extends LGMessage {

    public CLMessage() {
        super(0x2B);
    }
}
