package model.doc;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import model.ConfidenceWeights;
import model.Globals;
import model.SuggestedReplacement;
import model.lookup.LookUpDictionary;

/**
 * Undoable edit that automatically normalises every variant word whose best suggestion scores at
 * least the threshold (in percent), all its instances at once. updateWeights says whether these
 * automatic normalisations teach the confidence weights.
 */
public class ProcessAllVariantsEdit extends AbstractUndoableEdit implements ThreadableEdit {
	
	private static final long serialVersionUID = 1L;
	private final Double threshold;
	private final boolean updateWeights;
	private final DocumentModel docModel;
	private final ConfidenceWeights confidenceWeights;
	private final LookUpDictionary lud;
	/** The normalisations made, in the order they were executed. */
	private final List<NormaliseAllInstancesOfVariantEdit> edits;
	private Globals global = Globals.getInstance();
	private boolean executed = false;
	private boolean undone = false;
	private final String progressMessage;
	
	public ProcessAllVariantsEdit(Double threshold, boolean updateWeights, DocumentModel docModel,
		ConfidenceWeights confidenceWeights, LookUpDictionary lud) {
		
		this.threshold = threshold;
		this.updateWeights = updateWeights;
		this.docModel = docModel;
		this.confidenceWeights = confidenceWeights;
		this.lud = lud;
		this.edits = new ArrayList<>();
		this.progressMessage = "Normalise all variants scoring at least " 
			+ new DecimalFormat("0.##").format(threshold) + "%";
	}
	
	/**
	 * Undoes the edits from index last down to the first, in reverse order.
	 */
	private void undoEdits(int last) {
		for (int i = last; i >= 0; i--) {
			edits.get(i).undo();
		}
	}
	
	@Override
	public void execute() throws CannotExecuteException {
		if (!executed) {
			// The word holders are copied first, since normalising empties their variant holders
			// and so changes the list.
			List<WordHolder> whs = new ArrayList<>();
			for (InstanceHolder<? extends Instance> holder : docModel.getHolderList(101)) {
				whs.add(holder.getWordHolder());
			}
			// Each normalisation reports its own progress; the lock keeps their finishProgress from
			// closing this one, and the overall progress is restarted after each.
			global.lockFinishProgress();
			confidenceWeights.setUpdate(updateWeights);
			try {
				global.startProgress(whs.size());
				global.writeProgressMessage("Executing: " + progressMessage);
				int count = 0;
				for (WordHolder wh : whs) {
					// Limit 1 is the form the normalisation cache serves.
					List<SuggestedReplacement> reps = 
						lud.findReplacements(wh.getWord(), 1, confidenceWeights);
					if (!reps.isEmpty() && reps.get(0).getScore() >= threshold) {
						NormaliseAllInstancesOfVariantEdit edit = 
							new NormaliseAllInstancesOfVariantEdit(wh, reps.get(0), true, docModel, lud);
						edit.execute();
						edits.add(edit);
						global.startProgress(whs.size());
						global.writeProgressMessage("Executing: " + progressMessage);
					}
					global.setProgressCurrent(++count);
				}
				executed = true;
			} catch (InvalidInstanceChangeException e) {
				undoEditsAfterFailure();
				throw new CannotExecuteException(progressMessage + " failed: " + e.getMessage());
			} catch (CannotExecuteException e) {
				undoEditsAfterFailure();
				throw new CannotExecuteException(progressMessage + " failed: " + e.getMessage());
			} finally {
				confidenceWeights.setUpdateToDefault();
				global.unlockFinishProgress();
				global.finishProgress();
			}
		} else {
			throw new CannotExecuteException("Cannot execute twice.");
		}
	}
	
	/**
	 * After a failed execute, the normalisations already made are undone and forgotten.
	 */
	private void undoEditsAfterFailure() {
		try {
			undoEdits(edits.size() - 1);
		} catch (CannotUndoException ex) {
			global.showException("Reversing " + progressMessage + " failed.", ex);
		}
		edits.clear();
	}
	
	@Override
	public void undo() throws CannotUndoException {
		
		if (executed) {
			global.lockFinishProgress();
			confidenceWeights.setUpdate(updateWeights);
			int i = edits.size() - 1;
			try {
				global.startProgress(edits.size());
				global.writeProgressMessage("Undoing: " + progressMessage);
				int count = 0;
				for (; i >= 0; i--) {
					edits.get(i).undo();
					global.startProgress(edits.size());
					global.writeProgressMessage("Undoing: " + progressMessage);
					global.setProgressCurrent(++count);
				}
			} catch (CannotUndoException e) {
				// The edits after the failed one were undone; they are redone, in order.
				try {
					for (int j = i + 1; j < edits.size(); j++) {
						edits.get(j).redo();
					}
				} catch (CannotRedoException ex) {
					global.showException("Reversing undo " + progressMessage + " failed.", ex);
				}
				throw e;
			} finally {
				confidenceWeights.setUpdateToDefault();
				global.unlockFinishProgress();
				global.finishProgress();
			}
			undone = true;
		} else {
			throw new CannotUndoException();
		}
	}
	
	@Override
	public void redo() throws CannotRedoException {
		
		if (undone) {
			global.lockFinishProgress();
			confidenceWeights.setUpdate(updateWeights);
			int i = 0;
			try {
				global.startProgress(edits.size());
				global.writeProgressMessage("Redoing: " + progressMessage);
				for (; i < edits.size(); i++) {
					edits.get(i).redo();
					global.startProgress(edits.size());
					global.writeProgressMessage("Redoing: " + progressMessage);
					global.setProgressCurrent(i + 1);
				}
			} catch (CannotRedoException e) {
				// The edits before the failed one were redone; they are undone, in reverse order.
				try {
					undoEdits(i - 1);
				} catch (CannotUndoException ex) {
					global.showException("Reversing redo " + progressMessage + " failed.", ex);
				}
				throw e;
			} finally {
				confidenceWeights.setUpdateToDefault();
				global.unlockFinishProgress();
				global.finishProgress();
			}
			undone = false;
		} else {
			throw new CannotRedoException();
		}
	}
	
	@Override
	public boolean canUndo() {
		return executed;
	}
	
	@Override
	public boolean canRedo() {
		return undone;
	}
	
	@Override
	public String getPresentationName() {
		return progressMessage;
	}

}
