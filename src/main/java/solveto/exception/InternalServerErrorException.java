package solveto.exception;

/**
 * Exception used if the server returned a 500 error.
 * 
 */
public class InternalServerErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message carries the detail of the server error.
	 */
	public InternalServerErrorException(String string) {
		super(string);
	}
}
