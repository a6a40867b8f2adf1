/*
 * Checked exception that carries only the message given to its constructor.
 */
package solveto.exception;

public class CardReadErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public CardReadErrorException(String string) {
		super(string);
	}
}
