package model;

/**
 * The one place every part of the program reports progress and errors through. Until a handler is
 * set, progress calls do nothing and errors go to standard error.
 */
public class Globals {

	public static final String NEW_LINE = System.lineSeparator();

	private static Globals instance;

	private ProgressListener progressHandler;
	private ErrorMessageHandler errorHandler;
	/**
	 * Goes before every progress message, e.g. the batch run's "Processing file (1/3)".
	 */
	private String progressMessagePrefix = "";
	/**
	 * Number of locks held. finishProgress reaches the handler only when none is held, so nested
	 * tasks each finish their own progress without ending the outer one.
	 */
	private int finishProgressLocks = 0;

	private Globals() {
	}

	public static synchronized Globals getInstance() {
		if (instance == null) {
			instance = new Globals();
		}
		return instance;
	}

	public synchronized void setProgressHandler(ProgressListener progressHandler) {
		this.progressHandler = progressHandler;
	}

	public synchronized void setErrorHandler(ErrorMessageHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public synchronized void startProgress(int max) {
		if (progressHandler != null) {
			progressHandler.startProgress(max);
		}
	}

	public synchronized void startIndeterminateProgress() {
		if (progressHandler != null) {
			progressHandler.startIndeterminateProgress();
		}
	}

	public synchronized void setProgressCurrent(int current) {
		if (progressHandler != null) {
			progressHandler.setProgressCurrent(current);
		}
	}

	public synchronized void writeProgressMessage(String message) {
		if (progressHandler != null) {
			if (progressMessagePrefix.isEmpty()) {
				progressHandler.writeProgressMessage(message);
			} else {
				progressHandler.writeProgressMessage(progressMessagePrefix + ": " + message);
			}
		}
	}

	public synchronized void setProgressMessagePrefix(String prefix) {
		this.progressMessagePrefix = prefix == null ? "" : prefix;
	}

	/**
	 * Ends the progress display unless a lock is held; the final finish also clears the message
	 * prefix.
	 */
	public synchronized void finishProgress() {
		if (finishProgressLocks > 0) {
			return;
		}
		progressMessagePrefix = "";
		if (progressHandler != null) {
			progressHandler.finishProgress();
		}
	}

	public synchronized void lockFinishProgress() {
		finishProgressLocks++;
	}

	public synchronized void unlockFinishProgress() {
		if (finishProgressLocks > 0) {
			finishProgressLocks--;
		}
	}

	public void showException(String message, Throwable e) {
		ErrorMessageHandler handler = errorHandler;
		if (handler != null) {
			handler.showException(message, e);
		} else {
			System.err.println(message);
			e.printStackTrace();
		}
	}

	public void showError(String message) {
		ErrorMessageHandler handler = errorHandler;
		if (handler != null) {
			handler.showError(message);
		} else {
			System.err.println(message);
		}
	}
}
