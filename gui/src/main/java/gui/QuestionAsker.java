package gui;

import javax.swing.JComponent;

/**
 * Asks the user a question and returns the answer; MainScreen answers with dialogs over its frame.
 */
public interface QuestionAsker {

	public enum Answer {
		Yes, No, Cancel, OK
	}

	public Answer askYesNoQuestion(String title, String message);

	public Answer askYesNoCancelQuestion(String title, String message);

	public Answer askFormQuestion(JComponent form, String title);
}
