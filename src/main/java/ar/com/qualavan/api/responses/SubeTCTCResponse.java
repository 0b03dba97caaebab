/*
 * Adds the JSON reversible flag, false whenever the answer omits it.
 */
package ar.com.qualavan.api.responses;

public class SubeTCTCResponse extends SubeSimpleResponse {

    private boolean reversible;

    public boolean isReversible() {
        return reversible;
    }
}
