/*
 * Records a span whose original text is swapped in the document for a replacement string, such as
 * an XML character entity. Either form can be written back through a TextReplacementHandler.
 */
package model.doc;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * An entity to be replaced (xml characters "&", etc.)
 * 
 *
 */
public class Entity extends DocumentElement {

    private String replacement;

    public Entity(Position start, Position end, String original, String replacement) {
        super(start, end, original);
        this.replacement = replacement;
    }

    public void revertInText(TextReplacementHandler textReplacementHandler) throws BadLocationException {
        // Writes the original text back over the span; reReplaceInText writes the replacement
        // again.
        textReplacementHandler.replaceText(this.getStart(), this.getEnd(), this.getText(), false);
    }

    public void reReplaceInText(TextReplacementHandler textReplacementHandler) throws BadLocationException {
        textReplacementHandler.replaceText(this.getStart(), this.getEnd(), this.replacement, false);
    }

	public String toString() {
		return new StringBuilder().append(super.toString()).append(" -> ").append(this.replacement).toString();
	}

    /**
     * Returning the replacement means restoreStartAndEnd sizes the end from the replacement's
     * length, not the original's.
     */
    @Override
    public String getDisplayString() {
        return this.replacement;

    }

    public String getReplacement() {
        return this.replacement;
    }

}
