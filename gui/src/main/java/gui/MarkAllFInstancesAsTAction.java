package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import model.Globals;
import model.doc.DocumentModel;
import model.doc.Instance;
import model.doc.InvalidInstanceChangeException;
import model.doc.MarkAllFInstancesAsTEdit;
import model.doc.WordHolder;

/**
 * Popup action marking every instance of a word of one type as the other of variant and
 * non-variant. When all variants become non-variants it offers to add the word to the dictionary,
 * and when all non-variants become variants it offers to remove it; the dictionary change is one
 * undo step with the marking. The marking runs on a worker thread.
 */
public class MarkAllFInstancesAsTAction extends AbstractAction implements Action {
	private static final long serialVersionUID = 4989601633395665897L;
	private final WordHolder wh;
	private final int fromType;
	private final int toType;
	private final DocumentModel docModel;
	private final UndoableEditSupport undoSupport;
	private final QuestionAsker questionAsker;
	private MarkAllFInstancesAsTEdit<Instance, Instance> edit;
	private InvalidInstanceChangeException failure;

	public MarkAllFInstancesAsTAction(WordHolder wh, int fromType, int toType,
			DocumentModel docModel, UndoableEditSupport undoSupport,
			QuestionAsker questionAsker) {
		this.wh = wh;
		this.fromType = fromType;
		this.toType = toType;
		this.docModel = docModel;
		this.undoSupport = undoSupport;
		this.questionAsker = questionAsker;
		try {
			edit = new MarkAllFInstancesAsTEdit<Instance, Instance>(wh, fromType, toType);
			putValue(NAME, edit.getActionName());
		} catch (InvalidInstanceChangeException ex) {
			failure = ex;
			putValue(NAME, "Mark all as " + WordHolder.getTypeString(toType));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (edit == null) {
			Globals.getInstance().showException("Mark all failed.", failure);
			return;
		}
		String word = wh.getWord();
		UndoableEdit dictionaryEdit = null;
		if (fromType == 101 && toType == 103) {
			QuestionAsker.Answer answer = questionAsker.askYesNoCancelQuestion(
					"Add to dictionary", "Add " + word + " to the dictionary?");
			if (answer == QuestionAsker.Answer.Cancel) {
				return;
			}
			if (answer == QuestionAsker.Answer.Yes) {
				DocumentModel.AddWordToDictionaryEdit addEdit = docModel
						.getAddWordToDictionaryEdit(wh, word);
				addEdit.execute();
				// A word already in the dictionary is not added, and the edit cannot be undone.
				if (addEdit.canUndo()) {
					dictionaryEdit = addEdit;
				}
			}
		} else if (fromType == 103 && toType == 101) {
			QuestionAsker.Answer answer = questionAsker.askYesNoCancelQuestion(
					"Remove from dictionary", "Remove " + word + " from the dictionary?");
			if (answer == QuestionAsker.Answer.Cancel) {
				return;
			}
			if (answer == QuestionAsker.Answer.Yes) {
				DocumentModel.RemoveWordFromDictionaryEdit removeEdit = docModel
						.getRemoveWordFromDictionaryEdit(wh, word);
				removeEdit.execute();
				// A word not in the dictionary is not removed, and the edit cannot be undone.
				if (removeEdit.canUndo()) {
					dictionaryEdit = removeEdit;
				}
			}
		}
		ThreadedProcessEditHolder tEdit = new ThreadedProcessEditHolder(edit);
		tEdit.execute();
		if (dictionaryEdit == null) {
			undoSupport.postEdit(tEdit);
		} else {
			CompoundEdit compound = new CompoundEdit();
			compound.addEdit(dictionaryEdit);
			compound.addEdit(tEdit);
			compound.end();
			undoSupport.postEdit(compound);
		}
	}
}
