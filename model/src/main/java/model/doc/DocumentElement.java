/*
 * Tracks one span of a Swing document through two Position objects, which shift as text is
 * inserted or removed, along with the text the span stands for. A caller can save the start as a
 * plain int offset and later restore it at that offset plus a shift. When a restore moves the
 * start, each registered start-move listener gets the old and new Position before the field is
 * replaced. Elements sort and count as equal by start offset alone. A highlight added through
 * changeHighlight is remembered so that it can be removed later.
 */
package model.doc;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

/**
 * This keeps track of the cursor positions in an annotation
 * 
 *
 */
public abstract class DocumentElement implements Comparable<DocumentElement> {
	private Position start, end;
	private final String text;
	private Object highlightTag;
	private final Collection<DocumentElementStartMovedListener> startMoveListeners;
	/**
	 * Holds -1 when nothing is saved. saveStart records only while the value is -1, so a second
	 * save before a restore keeps the first offset.
	 */
	private int startInt;
	
	protected DocumentElement(Position start, Position end, String text) {
		this.startInt = -1;
		if (start == null) throw new NullPointerException("Document Element start null");
		if (end == null) throw new NullPointerException("Document Element end null");
		if (text == null) throw new NullPointerException("Document Element text null");
		this.start = start;
		this.end = end;
		this.text = text;
		this.highlightTag = null;
		this.startMoveListeners = new ArrayList<DocumentElementStartMovedListener>();
	}
	
	public Position getStart() {
		return this.start;
	}

	public int getStartOffset() {
		return this.start.getOffset();
	}

	public Position getEnd() {
		return this.end;
	}

	public int getEndOffset() {
		return this.end.getOffset();
	}
	
	//remembers the start offset so that it can be restored later
	public boolean saveStart() {
		if (this.startInt == -1) {
			this.startInt = this.start.getOffset();
			return true;
		}
		return false;
	}
	
	//moves the start cursor back to the saved offset (shifted by offset)
	public boolean restoreStart(StyledDocument doc, int offset) throws BadLocationException {
		if (this.startInt != -1) {
			// Example: a saved 10 with offset 5 gives a new start at 15. If the start already sits
			// at 15, no listener is told and the old Position stays.
			Position newStart = doc.createPosition(this.startInt + offset);
			if (newStart.getOffset() != this.start.getOffset()) {
				// Listeners get the old Position object before the field changes, so they can
				// still find whatever they stored under it.
				startMoved(this.start, newStart);
				this.start = newStart;
			}
			// Clearing the saved value lets the next saveStart record again, and it makes a second
			// restore return false without doing anything.
			this.startInt = -1;
			return true;
		}
		return false;
		
	}
	
	//like restoreStart, but the end cursor is also recreated using the
	//display string of the doc element
	public boolean restoreStartAndEnd(StyledDocument doc, int offset) throws BadLocationException {
		if (this.startInt != -1) {
			Position newStart = doc.createPosition(this.startInt + offset);
			if (newStart.getOffset() != this.start.getOffset()) {
				startMoved(this.start, newStart);
				this.start = newStart;
			}
			// The end is rebuilt from the new start plus the length of the display string, so a
			// subclass's getDisplayString sets the span width. For example, start 15 with display
			// "abc" gives end 18.
			this.end = doc.createPosition(this.getStartOffset() + this.getDisplayString().length());
			this.startInt = -1;
			return true;
		}
		return false;
		
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(this.start.getOffset()).append("-").append(this.end.getOffset()).append(": ")
				.append(this.text).toString();
	}
	
	public String getDisplayString() {
		return this.text;
	}
	
	@Override
	public int compareTo(DocumentElement another) {
		// Only start offsets are compared, so two elements with the same start compare as 0
		// whatever their text or end.
		return new Integer(this.getStartOffset()).compareTo(new Integer(another.getStartOffset()));
	}
	
	/**
	 * Means the same start offset, as in compareTo.
	 */
	public boolean equals(DocumentElement another) {
		if (this.compareTo(another) == 0) {
			return true;
		}
		return false;
	}

    public int compareAlphabeticallyTo(DocumentElement other) {
        return this.getDisplayString().compareToIgnoreCase(other.getDisplayString());
    }
	
	public boolean containsPosition(int caretPosition) {
		// The range is half-open. With start 4 and end 7, offsets 4, 5 and 6 are inside and 7 is
		// not, and a span whose start equals its end contains nothing.
		if (caretPosition >= this.getStartOffset() && caretPosition < this.getEndOffset()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void changeStyleAttributes(StyledDocument doc, AttributeSet atts) {
		// The false flag merges atts into the existing character attributes over the span instead
		// of replacing them.
		doc.setCharacterAttributes(this.getStartOffset(), this.getEndOffset() - this.getStartOffset(), atts, false);
	}
	
	public void changeHighlight(Highlighter highlighter, Highlighter.HighlightPainter painter) throws BadLocationException {
		// Removing first means only the newest highlight tag is kept, so repeated calls do not
		// stack painted ranges.
		removeHighlight(highlighter);
		this.highlightTag = highlighter.addHighlight(this.getStartOffset(), this.getEndOffset(), painter);
	}
	
	public void removeHighlight(Highlighter highlighter) {
		if (this.highlightTag != null) {
			highlighter.removeHighlight(this.highlightTag);
			this.highlightTag = null;
		}
	}

    public String getText() {
        return this.text;
    }

    public interface DocumentElementStartMovedListener {
        public void elementStartMoved(Position oldStart, Position newStart);
    }

    public void addStartMoveListener(DocumentElementStartMovedListener startMoveListener) {
        this.startMoveListeners.add(startMoveListener);
    }

    public void removeStartMoveListener(DocumentElementStartMovedListener startMoveListener) {
        this.startMoveListeners.remove(startMoveListener);
    }

    public void startMoved(Position oldStart, Position newStart) {
        for (DocumentElementStartMovedListener moveListener : this.startMoveListeners) {
            moveListener.elementStartMoved(oldStart, newStart);
        }
    }
}
