package model.doc;

/**
 * Thrown when an instance cannot be changed as asked, for example when an edit finds its instance
 * or holder missing, or is executed twice.
 */
public class InvalidInstanceChangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidInstanceChangeException(String message) {
		super(message);
	}
}
