package model;

/**
 * Shows errors to the user. Globals passes each error on to the one handler set.
 */
public interface ErrorMessageHandler {
	public void showException(String message, Throwable e);
	public void showError(String message);
}
