/*
 * Request with command 0x26; it adds no fields of its own.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class ETOMessage extends LGMessage {

    public ETOMessage() {
        super(0x26);
    }
}
