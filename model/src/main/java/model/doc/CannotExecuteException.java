package model.doc;

/**
 * Thrown by ThreadableEdit.execute when the edit cannot be carried out; what was changed before
 * the failure has been put back.
 */
public class CannotExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	public CannotExecuteException(String message) {
		super(message);
	}
}
