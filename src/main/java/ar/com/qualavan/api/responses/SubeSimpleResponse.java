/*
 * Adds datalg, filled by Gson from the JSON field of exactly that lowercase name.
 */
package ar.com.qualavan.api.responses;

public class SubeSimpleResponse extends ClientApiResponse {

    private String datalg;

    public String getDatalg() {
        return datalg;
    }
}
