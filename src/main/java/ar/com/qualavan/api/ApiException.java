/*
 * A checked error of the VL2 API carrying a code: the HTTP status as text, or "0" when no answer
 * came.
 */
package ar.com.qualavan.api;

public class ApiException extends Exception {

    private final String code;

    public ApiException(String code, Throwable cause, String message) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
