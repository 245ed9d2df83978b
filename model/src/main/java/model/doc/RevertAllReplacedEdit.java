/*
 * Reverts every instance filed under one replacement string back to the variant it came from, as a
 * single undoable edit. The constructor builds a map from each ReplacedInstance to its
 * VariantInstance. execute, undo and redo then rewrite every span's text and afterwards move the
 * instances between the replaced and variant holders of the WordHolder, adding or removing the
 * whole replacement entry. When a BadLocationException occurs partway through a batch, the text
 * changes already made are rolled back using each instance's isReverted or isSetup flag, and then
 * the edit throws. Progress for each phase is reported through Globals.
 */
package model.doc;

import java.util.TreeMap;

import javax.swing.text.BadLocationException;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import model.Globals;
import model.SuggestedReplacement;

public class RevertAllReplacedEdit extends AbstractUndoableEdit implements ThreadableEdit {
    
    private static final long serialVersionUID = 1L;
    /**
     * The TreeMap orders the replaced instances by their natural ordering and pairs each one with
     * the variant it turns back into. Keys that compare as equal would share one entry.
     */
    private TreeMap<ReplacedInstance, VariantInstance> instances;
    private WordHolder wh;
    private InstanceHolder<ReplacedInstance> from;
    private Globals global = Globals.getInstance();
    private final TextReplacementHandler textReplacementHandler;
    private boolean executed = false;
    private boolean undone = false;
    private String progressMessage;
    
    public RevertAllReplacedEdit(WordHolder wh, SuggestedReplacement rep, TextReplacementHandler textReplacementHandler) throws InvalidInstanceChangeException {
        
        this.wh = wh;
        this.textReplacementHandler = textReplacementHandler;
        
        // The holder is looked up by the exact replacement string, without any change to its
        // capitalisation. The same string is later used to remove and re-add the entry.
        from = wh.getAsReplaced(rep.getReplacementStringWithoutChangingCapitalisation());
        if (from == null) {
            throw new InvalidInstanceChangeException("Replacement not found.");
        }
        
        instances = new TreeMap<>();
        VariantInstance vi;
        for (ReplacedInstance ri : from.getInstances()) {
            // The variant this instance was made from is preferred. Without one, a new variant is
            // built from the instance's stored original text.
            vi = (VariantInstance)ri.getPreviousInstance();
            if (vi == null) {
                vi = new VariantInstance(ri);
            }
            instances.put(ri, vi);
        }
        
        // firstKey throws NoSuchElementException if the holder had no instances.
        progressMessage = "Revert all " + instances.firstKey().toString();
    }

    @Override
    public void execute() throws CannotExecuteException {
        if (!executed) {
            global.startProgress(instances.size());
            global.writeProgressMessage("Executing: " + progressMessage);
            int count = 0;
            try {
                for (ReplacedInstance ri : instances.keySet()) {
                    // Each replaced instance is linked to its variant before its text is
                    // rewritten.
                    ri.setPreviousInstance(instances.get(ri));
                    ri.revertInText(textReplacementHandler);
                    global.setProgressCurrent(++count);
                }
            } catch (BadLocationException e) {
                // Holders have not been touched yet, so only text needs undoing. Instances whose
                // revert succeeded get their replacement written back, and the progress count
                // steps down.
                try {
                    for (ReplacedInstance ri : instances.keySet()) {
                        if (ri.isReverted()) {
                            ri.setupInText(textReplacementHandler);
                            global.setProgressCurrent(--count);
                        }
                    }
                } catch (BadLocationException ex) {
                    global.showException("Reversing " + progressMessage + " failed.", ex);
                }
                global.showException(progressMessage + " failed.", e);
                // Throwing here leaves executed false, so the edit can neither be undone nor run
                // again.
                throw new CannotExecuteException(progressMessage + " failed.");
            } finally {
                // The progress display is closed whether the loop succeeds or fails.
                global.finishProgress();
            }
            
            global.startIndeterminateProgress();
            global.writeProgressMessage("Executing: " + progressMessage);
            // Holders change only after every text rewrite has succeeded, so a failed batch never
            // leaves holders and text out of step.
            from.emptyInstances();
            wh.getAsVariant().addInstances(instances.values());
            // Every instance is reverted, so the holder is always emptied: the whole replacement
            // entry is removed from the word holder, and re-added on undo.
            wh.removeAsReplaced(instances.firstKey().getReplacement().getReplacementStringWithoutChangingCapitalisation());
            executed = true;
            global.finishProgress();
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
            // Holders are switched back before the text is rewritten. A text failure below
            // switches them again as the text is rolled back.
            wh.getAsVariant().removeInstances(instances.values());
            from.addInstances(instances.keySet());
            try {
                for (ReplacedInstance ri : instances.keySet()) {
                    ri.setupInText(textReplacementHandler);
                    global.setProgressCurrent(++count);
                }
            } catch (BadLocationException e) {
                try {
                    for (ReplacedInstance ri : instances.keySet()) {
                        // After execute or redo every instance has isSetup false, so only
                        // instances set up in this loop are reverted again.
                        if (ri.isSetup()) {
                            ri.revertInText(textReplacementHandler);
                            global.setProgressCurrent(--count);
                        }
                    }
                } catch (BadLocationException ex) {
                    global.showException("Reversing undo " + progressMessage + " failed.", ex);
                }
                // This reverses the holder switch made before the loop, restoring the state that
                // execute left.
                from.removeInstances(instances.keySet());
                wh.getAsVariant().addInstances(instances.values());
                global.showException("Undoing " + progressMessage + " failed.", e);
                throw new CannotUndoException();
                
            } finally {
                global.finishProgress();
            }
            
            global.startIndeterminateProgress();
            global.writeProgressMessage("Undoing: " + progressMessage);
            // The same holder object is registered again, so the instances added back to it
            // earlier become reachable under the replacement string.
            wh.addAsReplaced(instances.firstKey().getReplacement().getReplacementStringWithoutChangingCapitalisation(), from);
            undone = true;
            global.finishProgress();
        } else {
            throw new CannotUndoException();
        }
    }
    
    @Override
    public void redo() throws CannotRedoException {
        
        if (undone) {
            
            global.startProgress(instances.size());
            global.writeProgressMessage("Redoing: " + progressMessage);
            int count = 0;
            try {
                for (ReplacedInstance ri : instances.keySet()) {
                    ri.revertInText(textReplacementHandler);
                    global.setProgressCurrent(++count);
                }
            } catch (BadLocationException e) {
                try {
                    for (ReplacedInstance ri : instances.keySet()) {
                        if (ri.isReverted()) {
                            ri.setupInText(textReplacementHandler);
                            global.setProgressCurrent(--count);
                        }
                    }
                } catch (BadLocationException ex) {
                    global.showException("Reversing redo " + progressMessage + " failed.", ex);
                }
                global.showException("Redoing " + progressMessage + " failed.", e);
                throw new CannotRedoException();
            } finally {
                global.finishProgress();
            }
            
            global.startIndeterminateProgress();
            global.writeProgressMessage("Redoing: " + progressMessage);
            // This mirrors the holder steps of execute, again only after all text has been
            // reverted.
            from.removeInstances(instances.keySet());
            wh.getAsVariant().addInstances(instances.values());
            wh.removeAsReplaced(instances.firstKey().getReplacement().getReplacementStringWithoutChangingCapitalisation());
            undone = false;
            global.finishProgress();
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
        return "Revert all";
    }

}
