/*
 * Request with command 0x20; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class IDEMessage extends LGMessage {

    public IDEMessage() {
        super(0x20);
    }
}
