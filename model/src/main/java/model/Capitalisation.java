package model;

/**
 * The capitalisation of a word, so that a replacement can be given the capitalisation of the
 * text it replaces.
 */
public class Capitalisation {

	public enum CapType { empty, lowercase, uppercase, capitalised, mixed }

	/**
	 * null or "" gives empty; "the" lowercase, "THE" uppercase, "The" (and a single capital such
	 * as "I") capitalised, anything else mixed.
	 */
	public static CapType getCapitalisation(String word) {
		if (word == null || word.isEmpty()) {
			return CapType.empty;
		}
		String lower = word.toLowerCase();
		if (word.equals(lower)) {
			return CapType.lowercase;
		}
		String rest = word.substring(1);
		if (rest.equals(rest.toLowerCase())
				&& Character.isUpperCase(word.charAt(0))) {
			return CapType.capitalised;
		}
		if (word.equals(word.toUpperCase())) {
			return CapType.uppercase;
		}
		return CapType.mixed;
	}

	/**
	 * Recases the word to the type; empty and mixed leave it as it is.
	 */
	public static String changeWordToMatch(String word, CapType type) {
		if (word == null || word.isEmpty() || type == null) {
			return word;
		}
		switch (type) {
		case lowercase:
			return word.toLowerCase();
		case uppercase:
			return word.toUpperCase();
		case capitalised:
			return word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
		default:
			return word;
		}
	}
}
