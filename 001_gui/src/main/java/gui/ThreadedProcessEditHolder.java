package gui;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import model.Globals;
import model.doc.CannotExecuteException;
import model.doc.ThreadableEdit;

/**
 * Holds a ThreadableEdit for the undo manager and runs its execute, undo and redo on a worker
 * thread, so the interface stays responsive and shows the edit's progress. A failure is reported
 * through Globals.
 */
public class ThreadedProcessEditHolder extends AbstractUndoableEdit {

	private static final long serialVersionUID = -1618416587101437418L;

	private final ThreadableEdit edit;

	public ThreadedProcessEditHolder(ThreadableEdit edit) {
		this.edit = edit;
	}

	/**
	 * Runs the edit for the first time.
	 */
	public void execute() {
		new Thread() {
			@Override
			public void run() {
				try {
					edit.execute();
				} catch (CannotExecuteException ex) {
					Globals.getInstance().showException("Error occurred running " + getPresentationName() + ".", ex);
				}
			}
		}.start();
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		new Thread() {
			@Override
			public void run() {
				try {
					edit.undo();
				} catch (CannotUndoException ex) {
					Globals.getInstance().showException("Error occurred undoing " + getPresentationName() + ".", ex);
				}
			}
		}.start();
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		new Thread() {
			@Override
			public void run() {
				try {
					edit.redo();
				} catch (CannotRedoException ex) {
					Globals.getInstance().showException("Error occurred redoing " + getPresentationName() + ".", ex);
				}
			}
		}.start();
	}

	@Override
	public String getPresentationName() {
		return edit.getPresentationName();
	}
}
