/*
 * Checked exception that carries only the message given to its constructor.
 */
package solveto.exception;

public class ServiceUnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceUnavailableException(String string) {
		super(string);
	}
}
