/*
 * Adds idContext from the JSON answer, which is 0 when the field is absent.
 */
package ar.com.qualavan.api.responses;

public class SubeTILGResponse extends SubeSimpleResponse {

    private int idContext;

    public int getIdContext() {
        return idContext;
    }
}
