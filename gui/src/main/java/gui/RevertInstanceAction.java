/*
 * Reverts a single replaced instance on the calling thread. The edit is built when the action is
 * made, with a fallback label and a stored exception if building fails. A choice either shows that
 * stored failure, or runs the edit and posts it for undo. An error while running is shown and the
 * edit is not posted.
 */
package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoableEditSupport;

import model.Globals;
import model.doc.DocumentModel;
import model.doc.InvalidInstanceChangeException;
import model.doc.ReplacedInstance;
import model.doc.RevertReplacedInstanceEdit;
import model.doc.WordHolder;

/**
 * Popup action reverting one normalised instance to its variant.
 */
public class RevertInstanceAction extends AbstractAction implements Action {
	private static final long serialVersionUID = 7206822218182239070L;
	private RevertReplacedInstanceEdit edit;
	private InvalidInstanceChangeException failure;
	private final UndoableEditSupport undoSupport;

	public RevertInstanceAction(ReplacedInstance ri, DocumentModel docModel,
			UndoableEditSupport undoSupport) {
		this.undoSupport = undoSupport;
		try {
			edit = new RevertReplacedInstanceEdit(ri, docModel);
			putValue(NAME, edit.getActionName());
		} catch (InvalidInstanceChangeException ex) {
			failure = ex;
			// The fallback label uses the type string for code 101, so the item keeps a readable
			// name when the edit could not be built.
			putValue(NAME, "Revert to " + WordHolder.getTypeString(101));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (edit == null) {
			Globals.getInstance().showException("Revert failed.", failure);
			return;
		}
		try {
			edit.execute();
			// Posted only after execute returns normally, so a failed revert is never offered for
			// undo.
			undoSupport.postEdit(edit);
		} catch (InvalidInstanceChangeException | BadLocationException ex) {
			Globals.getInstance().showException(
					"Error occurred running " + edit.getPresentationName() + ".", ex);
		}
	}
}
