/*
 * Reverts a single replaced instance to its variant as an undoable edit. Each step changes the
 * document text and moves the instance between the replaced and variant holders of its WordHolder.
 * If a holder move fails, the step puts the text back and throws. isAlone records at construction
 * whether this instance was the only one under its replacement string. It decides whether execute
 * and redo remove the whole replacement entry and whether undo adds it again. execute throws
 * checked exceptions, while undo and redo throw the Swing undo exceptions.
 */
package model.doc;

import javax.swing.text.BadLocationException;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class RevertReplacedInstanceEdit extends AbstractUndoableEdit {
    
    private static final long serialVersionUID = 1L;
    private VariantInstance vi;
    private ReplacedInstance ri;
    private InstanceHolder<ReplacedInstance> from = null;
    private final boolean isAlone;
    private WordHolder wh;
    private final TextReplacementHandler textReplacementHandler;
    private boolean executed = false;
    private boolean undone = false;
    
    public RevertReplacedInstanceEdit(ReplacedInstance ri, TextReplacementHandler textReplacementHandler) throws InvalidInstanceChangeException {
        
        this.textReplacementHandler = textReplacementHandler;
        
        this.ri = ri;
        wh = ri.holder;
        // The variant this instance was made from is reused when it exists. Otherwise a variant is
        // rebuilt from the stored original text.
        vi = (VariantInstance) ri.getPreviousInstance();
        if (vi == null) {
            vi = new VariantInstance(ri);
        }
        
        from = wh.getAsReplaced(ri.getReplacement().getReplacementStringWithoutChangingCapitalisation());
        if (from == null) {
            throw new InvalidInstanceChangeException("Replacement not found.");
        } else {
            // This is computed once. For example, a holder with one instance gives true, so
            // execute drops the whole replacement entry. Later changes to the holder do not update
            // it.
            isAlone = from.size() == 1;
        }
    }
    
    public void execute() throws InvalidInstanceChangeException, BadLocationException {
        if (!executed) {
            ri.setPreviousInstance(vi);
            ri.revertInText(textReplacementHandler);
            // The text has already been reverted here, so each failure branch below writes the
            // replacement back before throwing.
            if (from.removeInstance(ri)) {
                if (wh.getAsVariant().addInstance(vi)) {
                    if (isAlone) {
                        wh.removeAsReplaced(ri.getReplacement().getReplacementStringWithoutChangingCapitalisation());
                    }
                    executed = true;
                } else {
                    // The instance goes back into its holder before its text is restored, which
                    // undoes the removal that succeeded above.
                    from.addInstance(ri);
                    ri.setupInText(textReplacementHandler);
                    throw new InvalidInstanceChangeException(ri + " could not be reverted.");
                }
            } else {
                ri.setupInText(textReplacementHandler);
                throw new InvalidInstanceChangeException(ri + " could not be reverted.");
            }
        } else {
            throw new InvalidInstanceChangeException("Can only execute once. Revert " + ri);
        }
    }
    
    @Override
    public void undo() throws CannotUndoException {
        
        if (executed) {
            try {
                // Undo moves the holders first and then the text. If the instance cannot rejoin
                // its holder, the variant is put back and the text reverted again.
                if (wh.getAsVariant().removeInstance(vi)) {
                    if (from.addInstance(ri)) {
                        ri.setupInText(textReplacementHandler);
                    } else {
                        wh.getAsVariant().addInstance(vi);
                        ri.revertInText(textReplacementHandler);
                        throw new CannotUndoException();
                    }
                } else {
                    throw new CannotUndoException();
                }
            } catch (BadLocationException ex) {
                throw new CannotUndoException();
            }
            if (isAlone) {
                // The entry is added again only when execute removed it, with the same holder
                // object it had before.
                wh.addAsReplaced(ri.getReplacement().getReplacementStringWithoutChangingCapitalisation(), from);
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
                // Redo repeats execute's order: text first, then holders, rolling back the text on
                // a holder failure.
                ri.revertInText(textReplacementHandler);
                if (from.removeInstance(ri)) {
                    if (wh.getAsVariant().addInstance(vi)) {
                        if (isAlone) {
                            wh.removeAsReplaced(ri.getReplacement().getReplacementStringWithoutChangingCapitalisation());
                        }
                        undone = false;
                    } else {
                        from.addInstance(ri);
                        ri.setupInText(textReplacementHandler);
                        throw new CannotRedoException();
                    }
                } else {
                    ri.setupInText(textReplacementHandler);
                    throw new CannotRedoException();
                }
            } catch (BadLocationException ex) {
                throw new CannotRedoException();
            }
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
        return "Revert (" + ri.revertString() + ")";
    }
    
    public String getActionName() {
        // 101 is the type code that VariantInstance.getType returns.
        return "Revert to " + WordHolder.getTypeString(101);
    }

}
