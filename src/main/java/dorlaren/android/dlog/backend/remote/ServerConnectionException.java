/*
 * Checked exception built from a cause or a message, recorded for a non-200 download status or a
 * failed file deletion.
 */
package dorlaren.android.dlog.backend.remote;

public class ServerConnectionException extends Exception {

    private static final long serialVersionUID = 4189144528620859496L;

    public ServerConnectionException(Throwable e) {
        super(e);
    }

    public ServerConnectionException(String message) {
        super(message);
    }

}
