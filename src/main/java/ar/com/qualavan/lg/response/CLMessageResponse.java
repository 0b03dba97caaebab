/*
 * Answer made of three 4-byte lot numbers at data offsets 0, 4 and 8, each narrowed to int.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessageResponse;

public class CLMessageResponse extends LGMessageResponse {

    public int getLote1() {
        return (int) number(0, 4);
    }

    public int getLote2() {
        return (int) number(4, 4);
    }

    public int getLote3() {
        return (int) number(8, 4);
    }
}
