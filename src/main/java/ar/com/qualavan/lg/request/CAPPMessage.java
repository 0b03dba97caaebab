/*
 * Request with command 0x35: tarjetaId goes as hex at data offset 4, after the posId, and
 * criptograma at offset 11.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;

public class CAPPMessage extends LGMessage {

    public CAPPMessage() {
        super(0x35);
    }

    public void setTarjetaId(String tarjetaId) {
        putHex(4, tarjetaId);
    }

    public void setCriptograma(String criptograma) {
        putHex(11, criptograma);
    }
}
