package model.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;

/**
 * A dictionary word, held at the node of its last letter in the words tree
 * Words are ordered by their string.
 */
public class Word extends Node implements Comparable<Word> {

	private final String word;
	private int freq;
	private final boolean userAdded;

	/**
	 * Create a word, taking over the place of a plain node in the tree
	 * @param word - the word string
	 * @param replaced - the plain node this word replaces, or null for a word made outside the tree
	 * @param userAdded - whether the user added this word
	 * @param freq - the frequency of the word
	 */
	public Word(String word, Node replaced, boolean userAdded, int freq){
		super(replaced == null ? lastLetter(word) : replaced.key);
		if (replaced != null){
			// keep the children of the replaced node, so longer words stay reachable
			this.next = replaced.next;
		}
		this.word = word;
		this.userAdded = userAdded;
		this.freq = freq;
	}

	/**
	 * @param word
	 * @return the last character of the word, or 0 for an empty word
	 */
	private static char lastLetter(String word){
		if (word.isEmpty()){
			return 0;
		}
		return word.charAt(word.length() - 1);
	}

	@Override
	public boolean isWord(){
		return true;
	}

	public String getWord(){
		return word;
	}

	public int getFreq(){
		return freq;
	}

	public void setFreq(int freq){
		this.freq = freq;
	}

	public boolean isUserAdded(){
		return userAdded;
	}

	public String toString(){
		return word;
	}

	@Override
	public int compareTo(Word o){
		return word.compareTo(o.word);
	}

	/**
	 * Write the word as one line of the words file:
	 * word, frequency, and '#' if user added, separated by tabs
	 * @param writer
	 */
	public void writeToFile(PrintWriter writer){
		writer.println(word + "\t" + freq + (userAdded ? "\t#" : ""));
	}

	/**
	 * Read a words file as written by writeToFile, passing each word to the action
	 * @param file - the words file (UTF-8)
	 * @param action - called for each word read
	 * @throws IOException if the file cannot be read or a line is not in the words format
	 */
	public static void readFile(File file, WordAction action) throws IOException{
		LineNumberReader textIn = new LineNumberReader(new InputStreamReader(new
				FileInputStream(file), "UTF-8"));
		String currentLine;
		String[] currentLineArray;
		try {
			while ((currentLine = textIn.readLine()) != null){
				if (currentLine.isEmpty()){
					continue;
				}
				// word, frequency, [#]
				currentLineArray = currentLine.split("\t");
				if (currentLineArray.length < 2 || currentLineArray.length > 3){
					throw new IOException("Words file line " + textIn.getLineNumber() + " must contain 2 or 3 columns: " + currentLine);
				}
				int freq;
				try {
					freq = Integer.parseInt(currentLineArray[1]);
				} catch (NumberFormatException e){
					throw new IOException("Words file line " + textIn.getLineNumber() + " has no valid frequency: " + currentLine, e);
				}
				action.process(currentLineArray[0], freq, currentLineArray.length == 3 && currentLineArray[2].equals("#"));
			}
		} finally {
			textIn.close();
		}
	}

	/**
	 * Action taken for each word read from a words file
	 */
	public interface WordAction {
		public void process(String word, int freq, boolean userAdded);
	}
}
