/*
 * Request with command 0x11; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class IWKMessage extends LGMessage {

    public IWKMessage() {
        super(0x11);
    }
}
