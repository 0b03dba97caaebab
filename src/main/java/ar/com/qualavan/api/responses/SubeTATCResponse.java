/*
 * Adds the reversible flag from the JSON answer; it reads false when the field is absent.
 */
package ar.com.qualavan.api.responses;

public class SubeTATCResponse extends SubeSimpleResponse {

    private boolean reversible;

    public boolean isReversible() {
        return reversible;
    }
}
