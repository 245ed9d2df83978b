package gui;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import model.Globals;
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
	 * A step of the edit, run on the worker thread.
	 */
	private interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs the step on a worker thread, reporting a failure through Globals.
	 */
	private void runOnWorkerThread(final String doing, final Step step) {
		new Thread() {
			@Override
			public void run() {
				try {
					step.run();
				} catch (Exception ex) {
					Globals.getInstance().showException("Error occurred " + doing + " " + getPresentationName() + ".", ex);
				}
			}
		}.start();
	}

	/**
	 * Runs the edit for the first time.
	 */
	public void execute() {
		runOnWorkerThread("running", edit::execute);
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		runOnWorkerThread("undoing", edit::undo);
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		runOnWorkerThread("redoing", edit::redo);
	}

	@Override
	public String getPresentationName() {
		return edit.getPresentationName();
	}
}
