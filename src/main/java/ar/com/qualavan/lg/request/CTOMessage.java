/*
 * Request with command 0x29; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class CTOMessage extends LGMessage {

    public CTOMessage() {
        super(0x29);
    }
}
