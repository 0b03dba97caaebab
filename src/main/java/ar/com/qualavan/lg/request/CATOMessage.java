/*
 * Request with command 0x28 that carries dataLg as hex from data offset 4.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class CATOMessage extends LGMessage {

    public CATOMessage() {
        super(0x28);
    }

    public void setDataLg(String dataLg) {
        putHex(4, dataLg);
    }
}
