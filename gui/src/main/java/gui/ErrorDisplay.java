package gui;

import javax.swing.JOptionPane;

import model.ErrorMessageHandler;

/**
 * Shows errors in message dialogs that have no owner, for the time before the main frame exists.
 */
public class ErrorDisplay implements ErrorMessageHandler {

	private static ErrorDisplay instance;

	private ErrorDisplay() {
	}

	public static synchronized ErrorDisplay getInstance() {
		if (instance == null) {
			instance = new ErrorDisplay();
		}
		return instance;
	}

	@Override
	public void showException(String message, Throwable e) {
		JOptionPane.showMessageDialog(null, message + "\n\n" + e.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void showError(String message) {
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
