/*
 * Card answer with a news flag byte after the card block. It also packs dataLg bytes from the
 * caller's ids and the card block.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.utils.SubeUtils;

import static ar.com.qualavan.lg.LGMessage.asHexArray;

public class CSTUMessageResponse extends CardMessageResponse {

    public boolean verificarNovedades() {
        return number(21, 1) == 1;
    }

    /** redId 4, posId 4 and rfu 4 (little-endian), tarjetaId 7 and numeroSecuenciaTarjeta 8. */
    public int[] getDataLg(Long redId, int posId, Long rfu) {
        // Both Longs are unboxed, so a null redId or rfu throws NullPointerException, and values
        // past int range keep only their low 32 bits. The result has 4 + 4 + 4 + 7 + 8 = 27
        // entries.
        return asHexArray(SubeUtils.toLittleEndian(redId.intValue(), 4) + SubeUtils.toLittleEndian(posId, 4)
                + SubeUtils.toLittleEndian(rfu.intValue(), 4) + getTarjetaId() + getNumeroSecuenciaTarjeta());
    }
}
