/*
 * An IMException with a message only, adding no state.
 */
package mellevex.exception;

public class IMGeneralException extends IMException {

	private static final long serialVersionUID = 1L;

	public IMGeneralException(String message) {
		super(message);
	}
}
