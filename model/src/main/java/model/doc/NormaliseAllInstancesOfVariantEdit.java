package model.doc;

import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.text.BadLocationException;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import model.Capitalisation;
import model.Globals;
import model.SuggestedReplacement;
import model.lookup.LookUpDictionary;

/**
 * Undoable edit that normalises every variant instance of one word to a suggested replacement,
 * with progress reporting and rollback on failure; the reverse of RevertAllReplacedEdit.
 */
public class NormaliseAllInstancesOfVariantEdit extends AbstractUndoableEdit implements ThreadableEdit {
	
	private static final long serialVersionUID = 1L;
	private TreeMap<VariantInstance, ReplacedInstance> instances;
	private WordHolder wh;
	private InstanceHolder<VariantInstance> from;
	private InstanceHolder<ReplacedInstance> to;
	private final String replacementString;
	private final boolean auto;
	private Globals global = Globals.getInstance();
	private final TextReplacementHandler textReplacementHandler;
	private final LookUpDictionary lud;
	private final boolean isAlone;
	private boolean executed = false;
	private boolean undone = false;
	private String progressMessage;
	
	/**
	 * auto marks the instances as normalised automatically; only a user's normalisation (auto
	 * false) is added to the known variants.
	 */
	public NormaliseAllInstancesOfVariantEdit(WordHolder wh, SuggestedReplacement rep, boolean auto,
		TextReplacementHandler textReplacementHandler, LookUpDictionary lud) 
		throws InvalidInstanceChangeException {
		
		this.wh = wh;
		this.auto = auto;
		this.textReplacementHandler = textReplacementHandler;
		this.lud = lud;
		
		from = wh.getAsVariant();
		if (from.isEmpty()) {
			throw new InvalidInstanceChangeException("No variants of " + wh.getWord() + " found.");
		}
		
		replacementString = rep.getReplacementStringWithoutChangingCapitalisation();
		// The word holder gets the replacement entry only when it has no instances under it yet,
		// and loses it again on undo.
		InstanceHolder<ReplacedInstance> existing = wh.getAsReplaced(replacementString);
		if (existing == null) {
			to = wh.makeAsReplaced();
			isAlone = true;
		} else {
			to = existing;
			isAlone = existing.isEmpty();
		}
		
		// The TreeMap uses the natural ordering of VariantInstance, which also fixes the order of
		// the text edits. Each replacement takes its own instance's capitalisation.
		instances = new TreeMap<>();
		for (VariantInstance vi : from.getInstances()) {
			String replacementText = 
				Capitalisation.changeWordToMatch(replacementString, vi.getCapitalisation());
			instances.put(vi, new ReplacedInstance(vi, replacementText, replacementText, 
				new HashMap<String, String>(), to, auto, rep));
		}
		
		progressMessage = "Normalise all " + instances.firstEntry().getValue().toString();
	}
	
	/**
	 * Moves the instances into the replaced holder. The holders change before the text, so the
	 * replaced instances are the ones listed at their starts while the text is rewritten.
	 */
	private void moveToReplaced() {
		from.removeInstances(instances.keySet());
		to.addInstances(instances.values());
		if (isAlone) {
			wh.addAsReplaced(replacementString, to);
		}
	}
	
	private void moveBackToVariants() {
		to.removeInstances(instances.values());
		from.addInstances(instances.keySet());
		if (isAlone) {
			wh.removeAsReplaced(replacementString);
		}
	}
	
	/**
	 * Writes every replacement into the text. On failure the ones written are reverted and the
	 * holders moved back before the exception is passed on.
	 */
	private void setupAllInText(String action) throws BadLocationException {
		global.startProgress(instances.size());
		global.writeProgressMessage(action + ": " + progressMessage);
		int count = 0;
		try {
			for (ReplacedInstance ri : instances.values()) {
				ri.setupInText(textReplacementHandler);
				global.setProgressCurrent(++count);
			}
		} catch (BadLocationException e) {
			try {
				for (ReplacedInstance ri : instances.values()) {
					if (ri.isSetup()) {
						ri.revertInText(textReplacementHandler);
						global.setProgressCurrent(--count);
					}
				}
			} catch (BadLocationException ex) {
				global.showException("Reversing " + progressMessage + " failed.", ex);
			}
			moveBackToVariants();
			global.showException(progressMessage + " failed.", e);
			throw e;
		} finally {
			global.finishProgress();
		}
	}

	@Override
	public void execute() throws CannotExecuteException {
		if (!executed) {
			moveToReplaced();
			try {
				setupAllInText("Executing");
			} catch (BadLocationException e) {
				throw new CannotExecuteException(progressMessage + " failed.");
			}
			if (!auto) {
				lud.addUserVariant(wh.getWord(), replacementString);
			}
			executed = true;
		} else {
			throw new CannotExecuteException("Cannot execute twice.");
		}
	}
	
	@Override
	public void undo() throws CannotUndoException {
		
		if (executed) {
			global.startProgress(instances.size());
			global.writeProgressMessage("Undoing: " + progressMessage);
			int count = 0;
			// The text is reverted first, while the replaced instances are still listed. The
			// holders change back only after every text edit succeeded.
			try {
				for (ReplacedInstance ri : instances.values()) {
					ri.revertInText(textReplacementHandler);
					global.setProgressCurrent(++count);
				}
			} catch (BadLocationException e) {
				try {
					for (ReplacedInstance ri : instances.values()) {
						if (!ri.isSetup()) {
							ri.setupInText(textReplacementHandler);
							global.setProgressCurrent(--count);
						}
					}
				} catch (BadLocationException ex) {
					global.showException("Reversing undo " + progressMessage + " failed.", ex);
				}
				global.showException("Undoing " + progressMessage + " failed.", e);
				throw new CannotUndoException();
			} finally {
				global.finishProgress();
			}
			
			global.startIndeterminateProgress();
			global.writeProgressMessage("Undoing: " + progressMessage);
			moveBackToVariants();
			undone = true;
			global.finishProgress();
		} else {
			throw new CannotUndoException();
		}
	}
	
	@Override
	public void redo() throws CannotRedoException {
		
		if (undone) {
			moveToReplaced();
			try {
				setupAllInText("Redoing");
			} catch (BadLocationException e) {
				throw new CannotRedoException();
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
	
	public String getActionName() {
		return "Normalise all";
	}

}
