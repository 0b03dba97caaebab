/*
 * Request with command 0x42 that carries dataLg as hex from data offset 4.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class RCRMessage extends LGMessage {

    public RCRMessage() {
        super(0x42);
    }

    public void setDataLg(String dataLg) {
        putHex(4, dataLg);
    }
}
