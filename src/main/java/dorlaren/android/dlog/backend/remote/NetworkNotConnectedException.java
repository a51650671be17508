/*
 * Checked exception for having no network, created with a message or a cause.
 */
package dorlaren.android.dlog.backend.remote;

public class NetworkNotConnectedException extends Exception {

	private static final long serialVersionUID = 1469879794531336702L;

	public NetworkNotConnectedException(Throwable e) {
		super(e);
	}

	public NetworkNotConnectedException(String message) {
		super(message);
	}

}
