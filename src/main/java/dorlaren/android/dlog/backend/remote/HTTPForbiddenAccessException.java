/*
 * Checked exception with no message or cause, only its type.
 */
package dorlaren.android.dlog.backend.remote;

public class HTTPForbiddenAccessException extends java.lang.Exception {

    private static final long serialVersionUID = 6391335277300843485L;

}
