/*
 * The checked error of the LG layer; the window shows its message as it is.
 */
package ar.com.qualavan.lg;

public class LGException extends Exception {

    public LGException(String message) {
        super(message);
    }

    public LGException(String message, Throwable cause) {
        super(message, cause);
    }
}
