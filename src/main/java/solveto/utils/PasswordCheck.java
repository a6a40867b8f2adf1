package solveto.utils;

/**
 * Rates the strength of a password while it is typed.
 */
public class PasswordCheck {

	public enum Strength {
		WEAK, MEDIUM, STRONG
	}

	/**
	 * One point each for a length of 8 or more, both lower and upper case, a digit, and a
	 * character that is neither a letter nor a digit.
	 */
	public static Strength checkPasswordStrength(String password) {
		int score = 0;
		if (password.length() >= 8) {
			score++;
		}
		if (!password.equals(password.toLowerCase()) && !password.equals(password.toUpperCase())) {
			score++;
		}
		if (password.matches(".*\\d.*")) {
			score++;
		}
		if (password.matches(".*[^\\p{L}\\d].*")) {
			score++;
		}
		return score <= 1 ? Strength.WEAK : (score <= 2 ? Strength.MEDIUM : Strength.STRONG);
	}
}
