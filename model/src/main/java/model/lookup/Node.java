package model.lookup;

import java.util.TreeMap;

/**
 * A node of the character trees (words, variants and soundex codes). Each node is keyed by
 * one character and holds the nodes of the characters that may follow it. A plain node only
 * marks a prefix; the subclasses hold what ends at the node.
 */
public class Node {

	//the character this node stands for
	public char key;
	//the nodes of the following characters
	public TreeMap<Character, Node> next;

	/**
	 * Create a plain node with no children
	 * @param key - the character of this node
	 */
	public Node(char key){
		this.key = key;
		this.next = new TreeMap<Character, Node>();
	}

	/**
	 * Create a plain node taking over the key and children of another node, used to replace a
	 * holder node that no longer holds anything
	 * @param node - the node being replaced
	 */
	public Node(Node node){
		this.key = node.key;
		this.next = node.next;
	}

	/**
	 * @return true if something ends at this node, false for a plain node
	 */
	public boolean isWord(){
		return false;
	}
}
