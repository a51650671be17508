/*
 * Checked exception wrapping a cause, recorded when JSON mapping fails.
 */
package dorlaren.android.dlog.backend.remote;

public class FatalException extends Exception {

	private static final long serialVersionUID = 4189144528620859496L;

	public FatalException(Throwable e) {
		super(e);
	}

}
