/*
 * Answer whose reading is all in LGMessageResponse; it adds no fields.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessageResponse;

public class ATOMessageResponse extends LGMessageResponse {
}
