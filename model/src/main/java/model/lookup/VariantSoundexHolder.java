package model.lookup;

import java.util.TreeSet;

/**
 * The variants sharing one soundex code, held at the node of the last character of the code
 * in the variant soundex tree
 */
public class VariantSoundexHolder extends Node {

	private final String code;
	private final TreeSet<VariantHolder> variants = new TreeSet<VariantHolder>();

	/**
	 * Create a variant soundex holder, taking over the place of a plain node in the tree
	 * @param code - the soundex code
	 * @param replaced - the plain node this holder replaces
	 */
	public VariantSoundexHolder(String code, Node replaced){
		super(replaced);
		this.code = code;
	}

	@Override
	public boolean isWord(){
		return true;
	}

	/**
	 * @param vh
	 * @return true if added, false if the variant was already held
	 */
	public boolean addVariant(VariantHolder vh){
		return variants.add(vh);
	}

	public TreeSet<VariantHolder> getVariants(){
		return variants;
	}

	public String toString(){
		return code;
	}
}
