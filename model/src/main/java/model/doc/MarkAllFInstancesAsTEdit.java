/*
 * Undoable edit that moves every instance of a word between its Variant (101) and Correct (103)
 * holders. The constructor snapshots the source instances and builds one target-type instance for
 * each, reusing a linked instance that already has the target type where one exists. execute
 * empties the source and adds the targets; undo removes the targets and re-adds the snapshot; redo
 * repeats the move using the snapshot. execute may run only once, undo needs execute to have run,
 * and redo needs a prior undo.
 */
package model.doc;

import java.util.TreeSet;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import model.Globals;

public class MarkAllFInstancesAsTEdit<F extends Instance, T extends Instance> extends AbstractUndoableEdit implements ThreadableEdit
{
	private final static long serialVersionUID = 1;
	/**
	 * Snapshot of the source holder's instances taken in the constructor, so undo and redo work
	 * from that set rather than the holder's later contents.
	 */
	private TreeSet<F> fis;
	private TreeSet<T> tis;
	private int toType;
	private InstanceHolder<F> from;
	private InstanceHolder<T> to;
	private boolean executed;
	private boolean undone;
	
	private String progressMessage;
	private Globals global;
	
	public MarkAllFInstancesAsTEdit(WordHolder wh, int fromType, int toType) throws InvalidInstanceChangeException
	{
		this.global = Globals.getInstance();
		this.executed = false;
		this.undone = false;
		
		this.toType = toType;
		
		//Select instance list for the "from" InstanceHolder
		switch(fromType)
		{
		case 101:
			from = (InstanceHolder<F>) wh.getAsVariant();
			break;
		case 102:
			// Type 102 can be neither source nor target; those instances are taken back through
			// revert instead.
			throw new InvalidInstanceChangeException("Can't mark replaced instance as something else. Use revert back instead.");
		case 103:
			from = (InstanceHolder<F>) wh.getAsCorrect();
			break;
		default:
			throw new InvalidInstanceChangeException("From instance type not recognised.");
		}
		//Then do the same for the "to" InstanceHolder
		switch(toType)
		{
		case 101:
			to = (InstanceHolder<T>) wh.getAsVariant();
			break;
		case 102:
			throw new InvalidInstanceChangeException("Can't mark replaced instance as something else. Use revert back instead.");
		case 103:
			to = (InstanceHolder<T>) wh.getAsCorrect();
			break;
		default:
			throw new InvalidInstanceChangeException("From instance type not recognised.");
		}
		
		this.fis = new TreeSet<F>();
		this.tis = new TreeSet<T>();
		
		for(F fi:from.getInstances())
		{
			fis.add(fi);
			
			T tdi;
			
			//Create new instance of the appropriate type, of the right version
			switch(toType)
			{
			case 101:
				tdi = (T) new VariantInstance(fi, wh.getAsVariant());
				break;
			case 102:
				throw new InvalidInstanceChangeException("Can't mark replaced instance as something else. Use revert back instead.");
			case 103:
				tdi = (T) new CorrectInstance(fi, wh.getAsCorrect());
				break;
			default:
				throw new InvalidInstanceChangeException("From instance type not recognised.");
			}
			
			//Does a link to a previous instance of the same type exist?
			Instance p = fi;
			// Walks the chain of previous instances, stopping at its end or when it loops back to
			// fi, so an instance linked to fi that already has the target type replaces the newly
			// built one.
			while((p = p.getPreviousInstance()) != null && p != fi)
			{
				if(p.getType() == toType)
				{
					tdi = (T) p;
					break;
				}
			}
			
			tis.add(tdi);
		}
		
		this.progressMessage = "Mark all "+WordHolder.getTypeString(fromType)+" as "+WordHolder.getTypeString(toType)+" ("+tis.first().getDisplayString()+")";
	}
	
	@Override
	public void execute() throws CannotExecuteException 
	{
		if(!executed)
		{
			global.startIndeterminateProgress();
			global.writeProgressMessage("Executing: "+progressMessage);
			
			// emptyInstances fires about-to-change and emptied events on the source before
			// addInstances fires filled and added events on the target.
			from.emptyInstances();
			to.addInstances(tis);
			
			executed = true;
			
			global.finishProgress();
		}
		else
		{
			throw new CannotExecuteException("Cannot execute twice.");
		}
	}
	
	@Override
	public void undo() throws CannotUndoException 
	{	
		if(executed)
		{
			global.startIndeterminateProgress();
			global.writeProgressMessage("Undoing: "+progressMessage);
			
			to.removeInstances(tis);
			from.addInstances(fis);
		
			// Only undone is set here; executed stays true, and redo checks undone.
			undone = true;
			
			global.finishProgress();
		}
		else
		{
			throw new CannotUndoException();
		}
	}

	@Override
	public void redo() throws CannotRedoException 
	{
		if(undone)
		{
			global.startIndeterminateProgress();
			global.writeProgressMessage("Redoing: "+progressMessage);
			
			// redo uses removeInstances rather than emptyInstances, so only the snapshot instances
			// leave the source.
			from.removeInstances(fis);
			to.addInstances(tis);
			
			undone = false;
			
			global.finishProgress();
		}
		else
		{
			throw new CannotRedoException();
		}
	}

	@Override
	public boolean canUndo() 
	{
		return executed;
	}

	@Override
	public boolean canRedo() 
	{
		return undone;
	}

	@Override
	public String getPresentationName() 
	{
		return progressMessage;
	}
	
	public String getActionName()
	{
		return "Mark all as "+WordHolder.getTypeString(toType);
	}

	public int getToType() 
	{
		return toType;
	}
}
