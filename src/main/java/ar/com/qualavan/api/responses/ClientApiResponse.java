/*
 * Gson fills code and message from the JSON answer; a missing or null code makes isOk false.
 */
package ar.com.qualavan.api.responses;

/**
 * Every answer of the VL2 API: code "0" is success.
 */
public class ClientApiResponse {

    private String code;
    private String message;

    public boolean isOk() {
        return "0".equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
