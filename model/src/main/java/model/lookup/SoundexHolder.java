package model.lookup;

import java.util.TreeSet;

/**
 * The words sharing one soundex code, held at the node of the last character of the code
 * in the soundex tree
 */
public class SoundexHolder extends Node {

	private final String code;
	private final TreeSet<Word> words = new TreeSet<Word>();

	/**
	 * Create a soundex holder, taking over the place of a plain node in the tree
	 * @param code - the soundex code
	 * @param replaced - the plain node this holder replaces
	 */
	public SoundexHolder(String code, Node replaced){
		super(replaced);
		this.code = code;
	}

	@Override
	public boolean isWord(){
		return true;
	}

	/**
	 * @param w
	 * @return true if added, false if the word was already held
	 */
	public boolean addWord(Word w){
		return words.add(w);
	}

	/**
	 * @param w
	 * @return true if removed, false if the word was not held
	 */
	public boolean removeWord(Word w){
		return words.remove(w);
	}

	public TreeSet<Word> getWords(){
		return words;
	}

	public String toString(){
		return code;
	}
}
