package model.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;

/**
 * A letter replacement rule, replacing letters of a spelling at the start, at the end or
 * anywhere in it
 * Rules are ordered by original, replacement and position; two rules equal in these are the
 * same rule, whoever added them.
 */
public class Rule implements Comparable<Rule> {

	/**
	 * Where in a spelling a rule applies
	 */
	public enum Position { Start, End, Anywhere }

	private final String original;
	private final String replacement;
	private final Position position;
	private final boolean userAdded;

	/**
	 * @param original - the letters to replace
	 * @param replacement - the letters put in their place (may be empty)
	 * @param position - where the original letters must be
	 * @param userAdded - whether the user added this rule
	 */
	public Rule(String original, String replacement, Position position, boolean userAdded){
		this.original = original;
		this.replacement = replacement;
		this.position = position;
		this.userAdded = userAdded;
	}

	public String getOriginal(){
		return original;
	}

	public String getReplacement(){
		return replacement;
	}

	public Position getPosition(){
		return position;
	}

	public boolean isUserAdded(){
		return userAdded;
	}

	/**
	 * @return the rule as "^find -> replace" (start), "find$ -> replace" (end) or "find -> replace"
	 */
	public String toString(){
		switch (position){
		case Start: return "^" + original + " -> " + replacement;
		case End: return original + "$ -> " + replacement;
		default: return original + " -> " + replacement;
		}
	}

	@Override
	public int compareTo(Rule o){
		int c = original.compareTo(o.original);
		if (c != 0){
			return c;
		}
		c = replacement.compareTo(o.replacement);
		if (c != 0){
			return c;
		}
		return position.compareTo(o.position);
	}

	/**
	 * Write the rule as one line of the rules file:
	 * original, replacement, position, and '#' if user added, separated by tabs
	 * @param writer
	 */
	public void writeToFile(PrintWriter writer){
		writer.println(original + "\t" + replacement + "\t" + position.name() + (userAdded ? "\t#" : ""));
	}

	/**
	 * Read a rules file as written by writeToFile, passing each rule to the action
	 * @param file - the rules file (UTF-8)
	 * @param action - called for each rule read
	 * @throws IOException if the file cannot be read or a line is not in the rules format
	 */
	public static void readFile(File file, RuleAction action) throws IOException{
		LineNumberReader textIn = new LineNumberReader(new InputStreamReader(new
				FileInputStream(file), "UTF-8"));
		String currentLine;
		String[] currentLineArray;
		try {
			while ((currentLine = textIn.readLine()) != null){
				if (currentLine.isEmpty()){
					continue;
				}
				// original, replacement, position, [#]
				// the limit keeps an empty replacement column
				currentLineArray = currentLine.split("\t", -1);
				if (currentLineArray.length < 3 || currentLineArray.length > 4){
					throw new IOException("Rules file line " + textIn.getLineNumber() + " must contain 3 or 4 columns: " + currentLine);
				}
				Position position;
				try {
					position = Position.valueOf(currentLineArray[2]);
				} catch (IllegalArgumentException e){
					throw new IOException("Rules file line " + textIn.getLineNumber() + " has no valid position: " + currentLine, e);
				}
				action.process(currentLineArray[0], currentLineArray[1], position,
						currentLineArray.length == 4 && currentLineArray[3].equals("#"));
			}
		} finally {
			textIn.close();
		}
	}

	/**
	 * Action taken for each rule read from a rules file
	 */
	public interface RuleAction {
		public void process(String original, String replacement, Rule.Position position, boolean userAdded);
	}
}
