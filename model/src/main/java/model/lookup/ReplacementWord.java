package model.lookup;

/**
 * A candidate replacement word with the score one method gave it
 * Replacement words are ordered by their word alone, never by score, so that the candidates
 * of different methods for the same word match each other.
 */
public class ReplacementWord implements Comparable<ReplacementWord> {

	private final Word word;
	private final double score;
	//the known variant pair this candidate came from, or null
	private final VariantReplacement variantReplacement;

	/**
	 * @param word - the candidate word
	 * @param score - the score of the candidate
	 * @param variantReplacement - the known variant pair the candidate came from, or null
	 */
	public ReplacementWord(Word word, double score, VariantReplacement variantReplacement){
		this.word = word;
		this.score = score;
		this.variantReplacement = variantReplacement;
	}

	public Word getWord(){
		return word;
	}

	public double getScore(){
		return score;
	}

	@Override
	public int compareTo(ReplacementWord o){
		return word.getWord().compareTo(o.word.getWord());
	}
}
