package mellevex.exception;

/**
 * The platform's checked exception; the message is shown to the user or logged.
 */
public class IMException extends Exception {

	private static final long serialVersionUID = 1L;

	public IMException(String message) {
		super(message);
	}
}
