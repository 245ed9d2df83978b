package model.doc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.text.Position;

import model.IgnoreCaseComparator;
import model.Setup;
import model.SuggestedReplacement;
import model.lookup.Word;

/**
 * All the instances of one word in the document, ignoring case: one InstanceHolder of variants,
 * one of non-variants, and one of normalised instances for each replacement string. The
 * replacement strings are compared ignoring case too, so "Upon" and "upon" share a holder.
 */
public class WordHolder implements Comparable<WordHolder> {
	
	/**
	 * The instance type codes: variant, normalised and non-variant. Variants come first, since
	 * the views start on types[0].
	 */
	public static final int[] types = {101, 102, 103};
	
	private final String word;
	/** Told of every change to this word's holders. */
	private final HolderChangeListener holderChangeListener;
	/** The dictionary entry for this word, or null when it is not in the dictionary. */
	private Word dictionaryRef;
	private List<SuggestedReplacement> replacements;
	
	private final InstanceHolder<VariantInstance> variants;
	private final InstanceHolder<CorrectInstance> corrects;
	private final TreeMap<String, InstanceHolder<ReplacedInstance>> replaced;
	
	public WordHolder(String word, HolderChangeListener holderChangeListener) {
		this.word = word;
		this.holderChangeListener = holderChangeListener;
		this.dictionaryRef = null;
		this.replacements = new ArrayList<>(0);
		this.variants = new InstanceHolder<>(word, this, holderChangeListener);
		this.corrects = new InstanceHolder<>(word, this, holderChangeListener);
		this.replaced = new TreeMap<>(new IgnoreCaseComparator());
	}
	
	/**
	 * The word used in the edits' names for each type code.
	 */
	public static String getTypeString(int type) {
		switch (type) {
		case 101:
			return "variant";
		case 102:
			return "normalised";
		case 103:
			return "non-variant";
		default:
			return "unknown";
		}
	}
	
	public String getWord() {
		return word;
	}
	
	public void setDictionaryRef(Word dictionaryRef) {
		this.dictionaryRef = dictionaryRef;
	}
	
	/**
	 * Words found in the dictionary are read as non-variants.
	 */
	public boolean isInDictionary() {
		return dictionaryRef != null;
	}
	
	public void setReplacements(List<SuggestedReplacement> replacements) {
		this.replacements = replacements;
	}
	
	public List<SuggestedReplacement> getReplacements() {
		return replacements;
	}
	
	/**
	 * A variant read from plain text, which needs no tags when saved.
	 */
	public void addVariant(Position start, Position end, String originalText, String displayText,
		Map<String, String> entitiesContainedWithin) {
		variants.addInstance(new VariantInstance(start, end, originalText, displayText,
			entitiesContainedWithin, this, variants, false));
	}
	
	/**
	 * A variant read from a tag, keeping the tag's attributes.
	 */
	public void addVariant(Position start, Position end, String originalText, String displayText,
		Map<String, String> entitiesContainedWithin, LinkedHashMap<String, String> attributes,
		Setup setup) {
		variants.addInstance(new VariantInstance(start, end, originalText, displayText,
			entitiesContainedWithin, attributes, setup, this, variants));
	}
	
	/**
	 * A non-variant read from plain text, which needs no tags when saved.
	 */
	public void addCorrect(Position start, Position end, String originalText, String displayText,
		Map<String, String> entitiesContainedWithin) {
		corrects.addInstance(new CorrectInstance(start, end, originalText, displayText,
			entitiesContainedWithin, this, corrects, false));
	}
	
	/**
	 * A non-variant read from a tag, keeping the tag's attributes.
	 */
	public void addCorrect(Position start, Position end, String originalText, String displayText,
		Map<String, String> entitiesContainedWithin, LinkedHashMap<String, String> attributes,
		Setup setup) {
		corrects.addInstance(new CorrectInstance(start, end, originalText, displayText,
			entitiesContainedWithin, attributes, setup, this, corrects));
	}
	
	/**
	 * A normalised instance read from a tag. It goes into the holder for the replacement string,
	 * which is made and registered when there is none yet.
	 */
	public void addReplaced(Position start, Position end, String replacedTextOriginal,
		String replacedTextDisplay, Map<String, String> entitiesContainedWithin,
		String originalDisplayText, Map<String, String> originalTextEntitiesContainedWithin,
		LinkedHashMap<String, String> attributes, Setup setup, SuggestedReplacement replacement) {
		String replacementString = replacement.getReplacementStringWithoutChangingCapitalisation();
		InstanceHolder<ReplacedInstance> holder = replaced.get(replacementString);
		boolean isNew = false;
		if (holder == null) {
			holder = makeAsReplaced();
			isNew = true;
		}
		// The instance is made before a new holder is registered, so a tag the instance rejects
		// leaves no empty holder behind.
		ReplacedInstance ri = new ReplacedInstance(start, end, replacedTextOriginal,
			replacedTextDisplay, entitiesContainedWithin, originalDisplayText,
			originalTextEntitiesContainedWithin, attributes, setup, replacement, this, holder);
		if (isNew) {
			replaced.put(replacementString, holder);
		}
		holder.addInstance(ri);
	}
	
	public void addVariant(VariantInstance vi) {
		variants.addInstance(vi);
	}
	
	public boolean removeVariant(VariantInstance vi) {
		return variants.removeInstance(vi);
	}
	
	public void addCorrect(CorrectInstance ci) {
		corrects.addInstance(ci);
	}
	
	public boolean removeCorrect(CorrectInstance ci) {
		return corrects.removeInstance(ci);
	}
	
	/**
	 * Adds the instance to the holder of its replacement string. When no holder is registered
	 * for that string, the instance's own holder is registered, so the instance and the lists
	 * keep pointing at the same holder.
	 */
	@SuppressWarnings("unchecked")
	public void addReplaced(ReplacedInstance ri) {
		String replacementString = ri.getReplacement().getReplacementStringWithoutChangingCapitalisation();
		InstanceHolder<ReplacedInstance> holder = replaced.get(replacementString);
		if (holder == null) {
			holder = (InstanceHolder<ReplacedInstance>) ri.getInstanceHolder();
			replaced.put(replacementString, holder);
		}
		holder.addInstance(ri);
	}
	
	/**
	 * The holder stays registered when emptied; the edits that empty it remove it themselves.
	 */
	public boolean removeReplaced(ReplacedInstance ri) {
		InstanceHolder<ReplacedInstance> holder = 
			replaced.get(ri.getReplacement().getReplacementStringWithoutChangingCapitalisation());
		if (holder == null) {
			return false;
		}
		return holder.removeInstance(ri);
	}
	
	public InstanceHolder<VariantInstance> getAsVariant() {
		return variants;
	}
	
	public InstanceHolder<CorrectInstance> getAsCorrect() {
		return corrects;
	}
	
	/**
	 * The holder for the replacement string, ignoring case, or null when there is none.
	 */
	public InstanceHolder<ReplacedInstance> getAsReplaced(String replacement) {
		return replaced.get(replacement);
	}
	
	public void addAsReplaced(String replacement, InstanceHolder<ReplacedInstance> holder) {
		replaced.put(replacement, holder);
	}
	
	public void removeAsReplaced(String replacement) {
		replaced.remove(replacement);
	}
	
	/**
	 * A new, empty holder for normalised instances of this word. It is not registered under any
	 * replacement string; addAsReplaced does that.
	 */
	InstanceHolder<ReplacedInstance> makeAsReplaced() {
		return new InstanceHolder<>(word, this, holderChangeListener);
	}
	
	public int getVariantsSize() {
		return variants.size();
	}
	
	/**
	 * The normalised instances under all replacement strings.
	 */
	public int getReplacedSize() {
		int size = 0;
		for (InstanceHolder<ReplacedInstance> holder : replaced.values()) {
			size += holder.size();
		}
		return size;
	}
	
	public int getCorrectSize() {
		return corrects.size();
	}
	
	public boolean isAtleastOneInstanceAVariant() {
		return !variants.isEmpty();
	}
	
	public boolean isAtleastOneInstanceAReplaced() {
		for (InstanceHolder<ReplacedInstance> holder : replaced.values()) {
			if (!holder.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isAtleastOneInstanceACorrect() {
		return !corrects.isEmpty();
	}
	
	/**
	 * Orders by word ignoring case, so "The" and "the" are one holder.
	 */
	@Override
	public int compareTo(WordHolder other) {
		return word.compareToIgnoreCase(other.word);
	}
}
