/*
 * Request with command 0x31 whose one-byte flag at offset 4 starts at 0; verificarNovedades sets
 * it to 1.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class CSTUMessage extends LGMessage {

    public CSTUMessage() {
        super(0x31);
        putNumber(4, 1, 0);
    }

    public void verificarNovedades() {
        putNumber(4, 1, 1);
    }
}
