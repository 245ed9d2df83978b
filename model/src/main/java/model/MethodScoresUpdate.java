package model;

/**
 * The evidence one chosen suggestion adds to one method's scores: update is added to toUpdate when
 * the suggestion is picked, and taken off again when the choice is undone.
 */
public class MethodScoresUpdate {
	private final MethodScores toUpdate;
	private final MethodScores update;

	public MethodScoresUpdate(MethodScores toUpdate, MethodScores update) {
		this.toUpdate = toUpdate;
		this.update = update;
	}

	public MethodScores getToUpdate() {
		return toUpdate;
	}

	public MethodScores getUpdate() {
		return update;
	}
}
