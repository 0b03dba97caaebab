/*
 * Request with command 0x21 that carries dataLg as hex from data offset 4.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class VIDMessage extends LGMessage {

    public VIDMessage() {
        super(0x21);
    }

    public void setDataLg(String dataLg) {
        putHex(4, dataLg);
    }
}
