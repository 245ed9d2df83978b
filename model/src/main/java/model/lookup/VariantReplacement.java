package model.lookup;

/**
 * One known replacement of a variant, with the number of times it was picked
 */
public class VariantReplacement {

	private final VariantHolder variant;
	private final Word word;
	private final int picked;
	private final boolean userAdded;

	/**
	 * @param variant - the holder of the variant this pair belongs to
	 * @param word - the replacement word
	 * @param picked - the number of times the replacement was picked
	 * @param userAdded - whether the user added this pair
	 * @param dictionary - the dictionary holding the variant (not needed by the pair itself)
	 */
	public VariantReplacement(VariantHolder variant, Word word, int picked, boolean userAdded, LookUpDictionary dictionary){
		this.variant = variant;
		this.word = word;
		this.picked = picked;
		this.userAdded = userAdded;
	}

	public String getVariantString(){
		return variant.getVariantString();
	}

	public String getWordString(){
		return word.getWord();
	}

	public int getPicked(){
		return picked;
	}

	public boolean isUserAdded(){
		return userAdded;
	}

	/**
	 * The replacement word scored by its share of the picks of all replacements of its variant
	 * @return the scored replacement, or null if this replacement was never picked
	 */
	public ReplacementWord getReplacement(){
		if (picked <= 0){
			return null;
		}
		int total = 0;
		for (VariantReplacement vr : variant.getVariantReplacements()){
			total += vr.getPicked();
		}
		return new ReplacementWord(word, (double)picked / total, this);
	}
}
