/*
 * Request with command 0x30; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class ETMessage extends LGMessage {

    public ETMessage() {
        super(0x30);
    }
}
