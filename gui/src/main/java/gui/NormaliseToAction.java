/*
 * Asks the user for a replacement in a form, may add that replacement to the dictionary, then
 * normalises the variant instance on the calling thread. The steps run in a fixed order: the form,
 * the check for an empty entry, the dictionary question, building the suggested replacement, and
 * finally running the edit. If the normalisation fails after the word was added, the addition is
 * undone, so no half step is left. On success, one undo step reverts both changes.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEditSupport;

import model.ConfidenceWeights;
import model.Globals;
import model.SuggestedReplacement;
import model.doc.DocumentModel;
import model.doc.InvalidInstanceChangeException;
import model.doc.NormaliseVariantInstanceEdit;
import model.doc.VariantInstance;
import model.doc.WordHolder;
import model.lookup.LookUpDictionary;

/**
 * Popup action normalising one variant instance to a replacement the user types. A replacement
 * missing from the dictionary may be added to it, as one undo step with the normalisation.
 */
public class NormaliseToAction extends AbstractAction implements Action {
	private static final long serialVersionUID = 4320707982135062554L;
	private final VariantInstance vi;
	private final DocumentModel docModel;
	private final LookUpDictionary lud;
	private final UndoableEditSupport undoSupport;
	private final QuestionAsker questionAsker;

	/**
	 * @param confidenceWeights not used: the suggestion is scored with the document model's
	 *            weights
	 */
	public NormaliseToAction(VariantInstance vi, DocumentModel docModel, LookUpDictionary lud,
			ConfidenceWeights confidenceWeights, UndoableEditSupport undoSupport,
			QuestionAsker questionAsker) {
		this.vi = vi;
		this.docModel = docModel;
		this.lud = lud;
		this.undoSupport = undoSupport;
		this.questionAsker = questionAsker;
		putValue(NAME, "Normalise to...");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Globals global = Globals.getInstance();
		JTextField replacementField = new JTextField(15);
		JPanel form = new JPanel(new BorderLayout(5, 5));
		form.add(new JLabel("Normalise " + vi.getDisplayString() + " to:"), BorderLayout.NORTH);
		form.add(replacementField, BorderLayout.CENTER);
		// Any answer but OK, closing the dialog included, ends the action with nothing changed.
		if (questionAsker.askFormQuestion(form, "Normalise to") != QuestionAsker.Answer.OK) {
			return;
		}
		// Trimming makes an entry of only spaces count as empty: "  " becomes "" and the error is
		// shown.
		String replacement = replacementField.getText().trim();
		if (replacement.isEmpty()) {
			global.showError("No replacement given for " + vi.getDisplayString() + ".");
			return;
		}

		DocumentModel.AddWordToDictionaryEdit addEdit = null;
		// A null from checkWords is treated as the word being absent from the dictionary, which is
		// when the user is asked.
		if (lud.checkWords(replacement) == null) {
			QuestionAsker.Answer answer = questionAsker.askYesNoCancelQuestion(
					"Add to dictionary", replacement
							+ " is not in the dictionary. Add it to the dictionary?");
			// Cancel stops before any change; No goes on and normalises without adding the word.
			if (answer == QuestionAsker.Answer.Cancel) {
				return;
			}
			if (answer == QuestionAsker.Answer.Yes) {
				// The replacement's own word holder is not reachable from here, so a detached one
				// takes the dictionary reference rather than the variant's holder.
				addEdit = docModel.getAddWordToDictionaryEdit(
						new WordHolder(replacement, docModel), replacement);
				// The addition runs before the normalisation so that it can be undone in the catch
				// block below if the normalisation fails.
				addEdit.execute();
			}
		}

		// The suggestion pairs the variant holder's word with the typed text, so a typed word that
		// no method proposed still yields a replacement.
		SuggestedReplacement rep = docModel.getSuggestedReplacement(vi.getHolder().getWord(),
				replacement);
		NormaliseVariantInstanceEdit edit = new NormaliseVariantInstanceEdit(vi, rep, docModel,
				lud);
		try {
			edit.execute();
		} catch (InvalidInstanceChangeException | BadLocationException ex) {
			// The addition is only undone if it reports that it can be, for example when the word
			// was really added.
			if (addEdit != null && addEdit.canUndo()) {
				addEdit.undo();
			}
			global.showException("Error occurred running " + edit.getPresentationName() + ".",
					ex);
			return;
		}
		if (addEdit == null) {
			undoSupport.postEdit(edit);
		} else {
			// The addition goes in first. A CompoundEdit undoes in reverse order, so the
			// normalisation is undone before the word leaves the dictionary.
			CompoundEdit compound = new CompoundEdit();
			compound.addEdit(addEdit);
			compound.addEdit(edit);
			compound.end();
			undoSupport.postEdit(compound);
		}
	}
}
