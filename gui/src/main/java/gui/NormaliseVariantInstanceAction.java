/*
 * Builds the normalise edit when the action is made, so the menu item carries the edit's own name.
 * When chosen, the action runs the edit at once on the calling thread. Only a successful run is
 * posted for undo; a failure is shown through Globals and leaves the undo history as it was.
 */
package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoableEditSupport;

import model.Globals;
import model.SuggestedReplacement;
import model.doc.DocumentModel;
import model.doc.InvalidInstanceChangeException;
import model.doc.NormaliseVariantInstanceEdit;
import model.doc.VariantInstance;
import model.lookup.LookUpDictionary;

/**
 * Popup action normalising one variant instance to a suggested replacement.
 */
public class NormaliseVariantInstanceAction extends AbstractAction implements Action {
	private static final long serialVersionUID = 6758251920485443515L;
	private final NormaliseVariantInstanceEdit edit;
	private final UndoableEditSupport undoSupport;

	public NormaliseVariantInstanceAction(VariantInstance vi, SuggestedReplacement rep,
			DocumentModel docModel, LookUpDictionary lud, UndoableEditSupport undoSupport) {
		// This edit's constructor declares no checked exception, so unlike the other popup actions
		// there is no fallback name or stored failure.
		this.edit = new NormaliseVariantInstanceEdit(vi, rep, docModel, lud);
		this.undoSupport = undoSupport;
		putValue(NAME, edit.getActionName());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			edit.execute();
			// Posting comes after execute, so an edit that threw never reaches the undo history.
			undoSupport.postEdit(edit);
		} catch (InvalidInstanceChangeException | BadLocationException ex) {
			Globals.getInstance().showException(
					"Error occurred running " + edit.getPresentationName() + ".", ex);
		}
	}
}
