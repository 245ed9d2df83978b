package model.doc;

import java.util.HashMap;

import javax.swing.text.BadLocationException;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import model.Capitalisation;
import model.SuggestedReplacement;
import model.lookup.LookUpDictionary;

/**
 * Undoable edit normalising a single variant instance to a suggested replacement; the reverse of
 * RevertReplacedInstanceEdit. Holder and text changes are reversed when a step fails.
 */
public class NormaliseVariantInstanceEdit extends AbstractUndoableEdit {
	
	private static final long serialVersionUID = 1L;
	private final VariantInstance vi;
	private final ReplacedInstance ri;
	private final InstanceHolder<ReplacedInstance> to;
	private final String replacementString;
	private final boolean isAlone;
	private final WordHolder wh;
	private final TextReplacementHandler textReplacementHandler;
	private final LookUpDictionary lud;
	private boolean executed = false;
	private boolean undone = false;
	
	public NormaliseVariantInstanceEdit(VariantInstance vi, SuggestedReplacement rep,
		TextReplacementHandler textReplacementHandler, LookUpDictionary lud) {
		
		this.textReplacementHandler = textReplacementHandler;
		this.lud = lud;
		
		this.vi = vi;
		wh = vi.getHolder();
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
		
		// The replacement takes the instance's capitalisation, so "Vnto" becomes "Unto".
		String replacementText = 
			Capitalisation.changeWordToMatch(replacementString, vi.getCapitalisation());
		ri = new ReplacedInstance(vi, replacementText, replacementText, 
			new HashMap<String, String>(), to, false, rep);
	}
	
	/**
	 * Moves the instance into the replaced holder and writes the replacement into the text. The
	 * holders change before the text, so the replaced instance is the one listed at this start
	 * while the text is rewritten and its start is kept; if the text cannot change, the holders
	 * are put back.
	 * @return false when a holder refuses the move
	 */
	private boolean doNormalise() throws BadLocationException {
		if (!wh.getAsVariant().removeInstance(vi)) {
			return false;
		}
		if (!to.addInstance(ri)) {
			wh.getAsVariant().addInstance(vi);
			return false;
		}
		if (isAlone) {
			wh.addAsReplaced(replacementString, to);
		}
		try {
			ri.setupInText(textReplacementHandler);
		} catch (BadLocationException ex) {
			to.removeInstance(ri);
			if (isAlone) {
				wh.removeAsReplaced(replacementString);
			}
			wh.getAsVariant().addInstance(vi);
			throw ex;
		}
		return true;
	}
	
	public void execute() throws InvalidInstanceChangeException, BadLocationException {
		if (!executed) {
			if (!doNormalise()) {
				throw new InvalidInstanceChangeException(vi + " could not be normalised.");
			}
			// Only a user's normalisation is added to the known variants.
			lud.addUserVariant(wh.getWord(), replacementString);
			executed = true;
		} else {
			throw new InvalidInstanceChangeException("Can only execute once. Normalise " + vi);
		}
	}
	
	@Override
	public void undo() throws CannotUndoException {
		
		if (executed) {
			try {
				// The text is reverted first, while the replaced instance is still listed, then
				// the holders change back. If the variant cannot rejoin, everything is put back.
				ri.revertInText(textReplacementHandler);
				if (to.removeInstance(ri)) {
					if (wh.getAsVariant().addInstance(vi)) {
						if (isAlone) {
							wh.removeAsReplaced(replacementString);
						}
					} else {
						to.addInstance(ri);
						ri.setupInText(textReplacementHandler);
						throw new CannotUndoException();
					}
				} else {
					ri.setupInText(textReplacementHandler);
					throw new CannotUndoException();
				}
			} catch (BadLocationException ex) {
				throw new CannotUndoException();
			}
			undone = true;
		} else {
			throw new CannotUndoException();
		}
	}
	
	@Override
	public void redo() throws CannotRedoException {
		
		if (undone) {
			try {
				if (!doNormalise()) {
					throw new CannotRedoException();
				}
			} catch (BadLocationException ex) {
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
		return "Normalise (" + vi.getDisplayString() + " -> " + ri.getDisplayString() + ")";
	}
	
	public String getActionName() {
		return "Normalise";
	}

}
