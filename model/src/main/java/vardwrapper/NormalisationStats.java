/*
 * Carries the results of one file as nine final fields that the constructor sets once and that are
 * only read afterwards; nothing here checks the counts or relates them to each other.
 */
package vardwrapper;

/**
 * The normalisation results of one file: its name and the counts of words and tokens in the order
 * DocumentModel.getStats gives them.
 */
public class NormalisationStats {
	private final String filename;
	private final int wordsCount;
	private final int variantsCount;
	private final int replacedCount;
	private final int correctCount;
	/**
	 * The counts from here on are of tokens; the four above are of words.
	 */
	private final int tokenCount;
	private final int variantTokenCount;
	private final int replacedTokenCount;
	private final int correctTokenCount;

	/**
	 * Eight int parameters follow one another, so two passed in the wrong order still compile;
	 * callers must keep the order of the fields.
	 */
	public NormalisationStats(String filename, int wordsCount, int variantsCount, int replacedCount,
			int correctCount, int tokenCount, int variantTokenCount, int replacedTokenCount,
			int correctTokenCount) {
		this.filename = filename;
		this.wordsCount = wordsCount;
		this.variantsCount = variantsCount;
		this.replacedCount = replacedCount;
		this.correctCount = correctCount;
		this.tokenCount = tokenCount;
		this.variantTokenCount = variantTokenCount;
		this.replacedTokenCount = replacedTokenCount;
		this.correctTokenCount = correctTokenCount;
	}

	public String getFilename() {
		return filename;
	}

	public int getWordsCount() {
		return wordsCount;
	}

	public int getVariantsCount() {
		return variantsCount;
	}

	public int getReplacedCount() {
		return replacedCount;
	}

	public int getCorrectCount() {
		return correctCount;
	}

	public int getTokenCount() {
		return tokenCount;
	}

	public int getVariantTokenCount() {
		return variantTokenCount;
	}

	public int getReplacedTokenCount() {
		return replacedTokenCount;
	}

	public int getCorrectTokenCount() {
		return correctTokenCount;
	}
}
