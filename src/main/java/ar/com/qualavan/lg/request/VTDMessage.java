/*
 * Request with command 0x24; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class VTDMessage extends LGMessage {

    public VTDMessage() {
        super(0x24);
    }
}
