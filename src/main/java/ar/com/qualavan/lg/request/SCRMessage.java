/*
 * Request with command 0x41; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class SCRMessage extends LGMessage {

    public SCRMessage() {
        super(0x41);
    }
}
