package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.undo.UndoableEditSupport;

import model.Globals;
import model.SuggestedReplacement;
import model.doc.DocumentModel;
import model.doc.InvalidInstanceChangeException;
import model.doc.NormaliseAllInstancesOfVariantEdit;
import model.doc.WordHolder;
import model.lookup.LookUpDictionary;

/**
 * Popup action normalising every variant instance of a word to a suggested replacement. The edit
 * runs on a worker thread.
 */
public class NormaliseAllInstancesOfVariantAction extends AbstractAction implements Action {
	private static final long serialVersionUID = 1345074392066109988L;
	private NormaliseAllInstancesOfVariantEdit edit;
	private InvalidInstanceChangeException failure;
	private final UndoableEditSupport undoSupport;

	/**
	 * @param listType the list the popup was opened from; the edit always takes the variants
	 */
	public NormaliseAllInstancesOfVariantAction(WordHolder wh, int listType,
			SuggestedReplacement rep, DocumentModel docModel, LookUpDictionary lud,
			UndoableEditSupport undoSupport) {
		this.undoSupport = undoSupport;
		try {
			edit = new NormaliseAllInstancesOfVariantEdit(wh, rep, false, docModel, lud);
			putValue(NAME, edit.getActionName());
		} catch (InvalidInstanceChangeException ex) {
			failure = ex;
			putValue(NAME, "Normalise all");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (edit == null) {
			Globals.getInstance().showException("Normalise all failed.", failure);
			return;
		}
		ThreadedProcessEditHolder tEdit = new ThreadedProcessEditHolder(edit);
		tEdit.execute();
		undoSupport.postEdit(tEdit);
	}
}
