package solveto.font;

/**
 * 
 * Weight of a font: regular, bold or italic.
 * 
 */
public enum FontWeight {
	/**
	 * Exactly one weight applies; bold and italic are not combined.
	 */
	REGULAR, BOLD, ITALIC
}
