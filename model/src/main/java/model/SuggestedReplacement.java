package model;

import java.util.LinkedHashMap;
import java.util.Map;

import model.lookup.ReplacementWord;

/**
 * One candidate replacement of a variant, with the evidence each method gave for it and the
 * overall confidence score (in percent) those weigh up to.
 */
public class SuggestedReplacement implements Comparable<SuggestedReplacement> {
	private final String variant;
	private String replacement;
	private final int freq;
	private final boolean userAdded;
	private double score;
	private final LinkedHashMap<String, MethodScoresUpdate> scoreUpdates = new LinkedHashMap<String, MethodScoresUpdate>();
	private final LinkedHashMap<String, ReplacementWord> replacementWords = new LinkedHashMap<String, ReplacementWord>();

	public SuggestedReplacement(String variant, String replacement, int freq, boolean userAdded) {
		this(variant, replacement, freq, userAdded, 0);
	}

	public SuggestedReplacement(String variant, String replacement, int freq, boolean userAdded, double score) {
		this.variant = variant;
		this.replacement = replacement;
		this.freq = freq;
		this.userAdded = userAdded;
		this.score = score;
	}

	public String getVariant() {
		return variant;
	}

	public String getReplacementStringWithoutChangingCapitalisation() {
		return replacement;
	}

	public void setReplacementString(String replacement) {
		this.replacement = replacement;
	}

	public int getFreq() {
		return freq;
	}

	public boolean isUserAdded() {
		return userAdded;
	}

	public double getScore() {
		return score;
	}

	public void setScoreUpdate(String method, MethodScoresUpdate update) {
		scoreUpdates.put(method, update);
	}

	public MethodScoresUpdate getScoreUpdate(String method) {
		return scoreUpdates.get(method);
	}

	public Map<String, MethodScoresUpdate> getMethodScoresUpdates() {
		return scoreUpdates;
	}

	public void setReplacementWord(String method, ReplacementWord replacementWord) {
		replacementWords.put(method, replacementWord);
	}

	/**
	 * The score is the average of this candidate's share of each method's evidence, each method
	 * counting by its weight, in percent. A method with no evidence for the candidate adds 0.
	 */
	public void reCalculateScore(ConfidenceWeights cw) {
		double weighted = 0;
		double totalWeight = 0;
		for (Map.Entry<String, MethodScores> method : cw.getScores().entrySet()) {
			double weight = method.getValue().getWeight(cw.getFWeight());
			totalWeight += weight;
			MethodScoresUpdate msu = scoreUpdates.get(method.getKey());
			if (msu != null) {
				weighted += weight * msu.getUpdate().getPrecision();
			}
		}
		score = totalWeight > 0 ? 100 * weighted / totalWeight : 0;
	}

	public String toMenuString(Capitalisation.CapType capitalisation) {
		return Capitalisation.changeWordToMatch(replacement, capitalisation)
				+ String.format(" (%.2f%%)", score);
	}

	@Override
	public String toString() {
		return variant + " -> " + replacement + String.format(" (%.2f%%)", score);
	}

	/**
	 * Best first: the higher score, then the more frequent word, then alphabetical.
	 */
	@Override
	public int compareTo(SuggestedReplacement other) {
		int c = Double.compare(other.score, score);
		if (c == 0) {
			c = Integer.compare(other.freq, freq);
		}
		if (c == 0) {
			c = replacement.compareToIgnoreCase(other.replacement);
		}
		return c;
	}
}
