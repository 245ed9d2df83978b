package model;

/**
 * Shows the progress of long tasks. Globals passes each progress call on to the one listener set.
 */
public interface ProgressListener {
	public void startProgress(int max);
	public void startIndeterminateProgress();
	public void setProgressCurrent(int current);
	public void writeProgressMessage(String message);
	public void finishProgress();
	public void terminateProgressDisplay();
}
