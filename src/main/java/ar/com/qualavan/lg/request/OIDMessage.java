/*
 * Request with command 0x10; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class OIDMessage extends LGMessage {

    public OIDMessage() {
        super(0x10);
    }
}
