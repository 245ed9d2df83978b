package model.doc;

import javax.swing.undo.UndoableEdit;

/**
 * An undoable edit whose first run goes through execute, so that it can be run away from the
 * event thread; undo and redo repeat or reverse it afterwards.
 */
public interface ThreadableEdit extends UndoableEdit {
	
	/**
	 * Runs the edit once. A second call throws CannotExecuteException.
	 */
	public void execute() throws CannotExecuteException;
}
