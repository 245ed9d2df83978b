package model.lookup;

/**
 * Static helpers for checking and comparing spellings
 */
public class WordUtilities {

	//soundex digit of each letter a-z: '0' for vowels and y, '-' for h and w
	private static final String SOUNDEX_DIGITS = "0123012-02245501262301-202";

	/**
	 * A valid word is made of letters, apostrophes and hyphens, has at least one letter and
	 * no double hyphen
	 * @param word
	 * @return true if the string can be a word
	 */
	public static boolean isValidWord(String word){
		if (word.isEmpty() || word.contains("--")){
			return false;
		}
		boolean hasLetter = false;
		for (char c : word.toCharArray()){
			if (Character.isLetter(c)){
				hasLetter = true;
			} else if (c != '\'' && c != '-'){
				return false;
			}
		}
		return hasLetter;
	}

	/**
	 * Calculate the (American) soundex code of the letters a-z in the string:
	 * the first letter in upper case followed by three digits, padded with 0
	 * @param s
	 * @return the soundex code, or "" if the string has no letters
	 */
	public static String getSoundexCode(String s){
		StringBuilder code = new StringBuilder(4);
		char last = 0;
		for (char c : s.toLowerCase().toCharArray()){
			if (c < 'a' || c > 'z'){
				continue;
			}
			char digit = SOUNDEX_DIGITS.charAt(c - 'a');
			if (code.length() == 0){
				code.append(Character.toUpperCase(c));
				last = digit;
			} else if (digit == '0'){
				// a vowel separates letters with the same digit
				last = digit;
			} else if (digit != '-' && digit != last){
				// h and w do not separate letters with the same digit
				code.append(digit);
				last = digit;
				if (code.length() == 4){
					break;
				}
			}
		}
		if (code.length() == 0){
			return "";
		}
		while (code.length() < 4){
			code.append('0');
		}
		return code.toString();
	}

	/**
	 * Eliminates unlikely replacements: the candidate must differ from the variant (ignoring case)
	 * and be no further from it than about half the length of the longer of the two
	 * @param variant
	 * @param candidate
	 * @return true if the candidate may replace the variant
	 */
	public static boolean isLikelyReplacement(String variant, String candidate){
		String v = variant.toLowerCase();
		String c = candidate.toLowerCase();
		if (v.equals(c)){
			return false;
		}
		int maxLength = Math.max(v.length(), c.length());
		return editDistance(v, c) <= (maxLength + 1) / 2;
	}

	/**
	 * Edit distance scaled to the length of the longer string, ignoring case
	 * @param s1
	 * @param s2
	 * @return 1 for equal strings, down to 0 for strings with nothing in common
	 */
	public static double normalisedEditDistance(String s1, String s2){
		String a = s1.toLowerCase();
		String b = s2.toLowerCase();
		int maxLength = Math.max(a.length(), b.length());
		if (maxLength == 0){
			return 1;
		}
		return 1 - (double)editDistance(a, b) / maxLength;
	}

	/**
	 * Levenshtein distance: the number of letters inserted, deleted or changed to turn one string
	 * into the other
	 * @param a
	 * @param b
	 * @return the distance
	 */
	private static int editDistance(String a, String b){
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++){
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++){
			current[0] = i;
			for (int j = 1; j <= b.length(); j++){
				int change = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
				current[j] = Math.min(change, Math.min(previous[j], current[j - 1]) + 1);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[b.length()];
	}
}
