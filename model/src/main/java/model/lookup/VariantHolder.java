package model.lookup;

import java.util.Vector;

/**
 * A known variant spelling, held at the node of its last letter in the variants tree,
 * with the known replacements of the variant
 * Variant holders are ordered by their variant string.
 */
public class VariantHolder extends Node implements Comparable<VariantHolder> {

	private final String variant;
	//the known replacements of this variant
	private final Vector<VariantReplacement> replacements = new Vector<VariantReplacement>();

	/**
	 * Create a variant holder, taking over the place of a plain node in the tree
	 * @param variant - the variant spelling
	 * @param replaced - the plain node this holder replaces
	 */
	public VariantHolder(String variant, Node replaced){
		super(replaced);
		this.variant = variant;
	}

	@Override
	public boolean isWord(){
		return true;
	}

	public String getVariantString(){
		return variant;
	}

	public Vector<VariantReplacement> getVariantReplacements(){
		return replacements;
	}

	/**
	 * Add a replacement of this variant
	 * @param vr
	 * @return true if added, false if this variant already has a replacement with the same word
	 */
	public boolean addVariant(VariantReplacement vr){
		for (VariantReplacement existing : replacements){
			if (existing.getWordString().equals(vr.getWordString())){
				return false;
			}
		}
		return replacements.add(vr);
	}

	public String toString(){
		return variant;
	}

	@Override
	public int compareTo(VariantHolder o){
		return variant.compareTo(o.variant);
	}
}
