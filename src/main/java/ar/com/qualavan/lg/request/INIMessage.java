/*
 * Request with command 0x22; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class INIMessage extends LGMessage {

    public INIMessage() {
        super(0x22);
    }
}
