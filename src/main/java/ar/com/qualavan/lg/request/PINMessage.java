/*
 * Request with command 0x12; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class PINMessage extends LGMessage {

    public PINMessage() {
        super(0x12);
    }
}
