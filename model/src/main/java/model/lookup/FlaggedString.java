package model.lookup;

import java.util.Arrays;
import java.util.Vector;

/**
 * A spelling being rewritten by letter replacement rules
 * Letters put in by a rule are flagged, and no later rule may rewrite a flagged letter. Each
 * rule applied therefore uses up unflagged letters, so rewriting a string always comes to an end.
 */
public class FlaggedString {

	private final String string;
	//true for each letter a rule put in
	private final boolean[] flags;
	//number of rules applied to reach this string
	private final int rulesApplied;

	/**
	 * Start rewriting a spelling, none of its letters flagged
	 * @param string
	 */
	public FlaggedString(String string){
		this(string, new boolean[string.length()], 0);
	}

	private FlaggedString(String string, boolean[] flags, int rulesApplied){
		this.string = string;
		this.flags = flags;
		this.rulesApplied = rulesApplied;
	}

	/**
	 * Apply the rule once at each place its position allows
	 * @param rule
	 * @return a string for each place the rule matched unflagged letters
	 */
	public Vector<FlaggedString> applyRule(Rule rule){
		Vector<FlaggedString> results = new Vector<FlaggedString>();
		String original = rule.getOriginal();
		// an empty original would match everywhere and never use up letters
		if (original.isEmpty()){
			return results;
		}
		switch (rule.getPosition()){
		case Start:
			applyAt(rule, 0, results);
			break;
		case End:
			applyAt(rule, string.length() - original.length(), results);
			break;
		default:
			for (int i = string.indexOf(original); i >= 0; i = string.indexOf(original, i + 1)){
				applyAt(rule, i, results);
			}
		}
		return results;
	}

	/**
	 * Apply the rule at the given index if its original is there and unflagged
	 * @param rule
	 * @param index
	 * @param results - receives the rewritten string
	 */
	private void applyAt(Rule rule, int index, Vector<FlaggedString> results){
		String original = rule.getOriginal();
		String replacement = rule.getReplacement();
		if (index < 0 || !string.startsWith(original, index)){
			return;
		}
		int end = index + original.length();
		for (int i = index; i < end; i++){
			if (flags[i]){
				return;
			}
		}
		String rewritten = string.substring(0, index) + replacement + string.substring(end);
		boolean[] newFlags = new boolean[rewritten.length()];
		System.arraycopy(flags, 0, newFlags, 0, index);
		Arrays.fill(newFlags, index, index + replacement.length(), true);
		System.arraycopy(flags, end, newFlags, index + replacement.length(), flags.length - end);
		results.add(new FlaggedString(rewritten, newFlags, rulesApplied + 1));
	}

	public int getRulesApplied(){
		return rulesApplied;
	}

	public String toString(){
		return string;
	}
}
