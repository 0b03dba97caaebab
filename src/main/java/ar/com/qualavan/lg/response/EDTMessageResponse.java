/*
 * Answer with an EOF byte, a 2-byte count of remaining sequences, and the rest of the data
 * returned as dataSw.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessageResponse;

public class EDTMessageResponse extends LGMessageResponse {

    public boolean isEOF() {
        return number(0, 1) == 1;
    }

    public int getSecuenciasRemanentes() {
        return (int) number(1, 2);
    }

    @Override
    public String getDataSw() {
        // Skips the 3 header bytes, so dataSw holds only what follows them.
        return hexFrom(3);
    }
}
