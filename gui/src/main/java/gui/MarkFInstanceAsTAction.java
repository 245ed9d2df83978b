/*
 * Builds the mark edit once, when the action is made, so the menu label comes from the edit
 * itself. If building it throws, the action keeps the exception and shows it when chosen instead
 * of running. Otherwise a choice runs the edit through a ThreadedProcessEditHolder and posts that
 * holder for undo.
 */
package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.undo.UndoableEditSupport;

import model.Globals;
import model.doc.Instance;
import model.doc.InvalidInstanceChangeException;
import model.doc.MarkFInstanceAsTEdit;
import model.doc.WordHolder;

/**
 * Popup action marking one instance as a non-variant (103) or a variant (101). The edit runs on a
 * worker thread.
 */
public class MarkFInstanceAsTAction extends AbstractAction implements Action {
	private static final long serialVersionUID = 4975390636522160066L;
	private MarkFInstanceAsTEdit<Instance, Instance> edit;
	private InvalidInstanceChangeException failure;
	private final UndoableEditSupport undoSupport;

	public MarkFInstanceAsTAction(Instance instance, int toType, UndoableEditSupport undoSupport) {
		this.undoSupport = undoSupport;
		try {
			edit = new MarkFInstanceAsTEdit<Instance, Instance>(instance, toType);
			putValue(NAME, edit.getActionName());
		} catch (InvalidInstanceChangeException ex) {
			failure = ex;
			// The fallback label still names the target type, so the menu item reads sensibly even
			// though choosing it only reports the failure.
			putValue(NAME, "Mark as " + WordHolder.getTypeString(toType));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (edit == null) {
			Globals.getInstance().showException("Mark failed.", failure);
			return;
		}
		ThreadedProcessEditHolder tEdit = new ThreadedProcessEditHolder(edit);
		tEdit.execute();
		// The holder is posted as soon as the worker starts, not when the worker finishes.
		undoSupport.postEdit(tEdit);
	}
}
