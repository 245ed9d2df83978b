package model.doc;

import javax.swing.text.Position;

/**
 * A span of text matched by one of the ignore patterns. Its words are not read, and it is shown
 * in the ignored style.
 */
public class IgnorableText extends DocumentElement {

	public IgnorableText(Position start, Position end, String text) {
		super(start, end, text);
	}
}
