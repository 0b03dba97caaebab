/*
 * Answers a list of datalg strings instead of one; the list is null when the JSON lacks it.
 */
package ar.com.qualavan.api.responses;

import java.util.List;

public class SubeTDIFResponse extends ClientApiResponse {

    private List<String> datalgs;

    public List<String> getDatalgs() {
        return datalgs;
    }
}
