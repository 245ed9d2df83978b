/*
 * Builds the revert-all edit when the action is made and takes the menu label from it. If building
 * it throws, the exception is kept and shown when the action is chosen. Otherwise the edit runs
 * through a ThreadedProcessEditHolder on a worker thread, and that holder is posted for undo
 * straight away.
 */
package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.undo.UndoableEditSupport;

import model.Globals;
import model.SuggestedReplacement;
import model.doc.DocumentModel;
import model.doc.InvalidInstanceChangeException;
import model.doc.RevertAllReplacedEdit;
import model.doc.WordHolder;

/**
 * Popup action reverting every instance of a word normalised to one replacement back to a
 * variant. The edit runs on a worker thread.
 */
public class RevertAllAction extends AbstractAction implements Action {
	private static final long serialVersionUID = 6858239555018296134L;
	private RevertAllReplacedEdit edit;
	private InvalidInstanceChangeException failure;
	private final UndoableEditSupport undoSupport;

	public RevertAllAction(WordHolder wh, SuggestedReplacement rep, DocumentModel docModel,
			UndoableEditSupport undoSupport) {
		this.undoSupport = undoSupport;
		try {
			edit = new RevertAllReplacedEdit(wh, rep, docModel);
			putValue(NAME, edit.getActionName());
		} catch (InvalidInstanceChangeException ex) {
			failure = ex;
			// The fallback label keeps the menu item usable so that choosing it can report why the
			// edit could not be built.
			putValue(NAME, "Revert all");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (edit == null) {
			Globals.getInstance().showException("Revert all failed.", failure);
			return;
		}
		ThreadedProcessEditHolder tEdit = new ThreadedProcessEditHolder(edit);
		tEdit.execute();
		// Errors from the worker are reported by the holder itself, so none come back to this
		// method.
		undoSupport.postEdit(tEdit);
	}
}
