/*
 * Request with command 0x2A that carries dataLg as hex from data offset 4.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class RCTOMessage extends LGMessage {

    public RCTOMessage() {
        super(0x2A);
    }

    public void setDataLg(String dataLg) {
        putHex(4, dataLg);
    }
}
