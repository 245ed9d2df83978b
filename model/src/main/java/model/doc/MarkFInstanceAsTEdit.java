package model.doc;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Marks one instance as the other of variant and non-variant. The text is not changed, only the
 * holder the instance is in.
 */
public class MarkFInstanceAsTEdit<F extends Instance, T extends Instance> extends AbstractUndoableEdit implements ThreadableEdit
{
	private final static long serialVersionUID = 1;
	private F fi;
	private T ti;
	private int toType;
	private InstanceHolder<F> from;
	private InstanceHolder<T> to;
	private boolean executed;
	private boolean undone;
	
	private String presentationName;
	
	/**
	 * F and T are unchecked; F must be the class of fi and T the instance class that toType
	 * selects.
	 */
	@SuppressWarnings("unchecked")
	public MarkFInstanceAsTEdit(F fi, int toType) throws InvalidInstanceChangeException
	{
		this.executed = false;
		this.undone = false;
		
		this.fi = fi;
		this.toType = toType;
		
		WordHolder wh = fi.getHolder();
		int fromType = fi.getType();
		
		//Select instance list for the "from" InstanceHolder
		switch(fromType)
		{
		case 101:
			from = (InstanceHolder<F>) wh.getAsVariant();
			break;
		case 102:
			throw new InvalidInstanceChangeException("Can't mark replaced instance as something else. Use revert back instead.");
		case 103:
			from = (InstanceHolder<F>) wh.getAsCorrect();
			break;
		default:
			throw new InvalidInstanceChangeException("From instance type not recognised.");
		}
		//Then do the same for the "to" InstanceHolder, with a new instance of the right type
		switch(toType)
		{
		case 101:
			to = (InstanceHolder<T>) wh.getAsVariant();
			ti = (T) new VariantInstance(fi, wh.getAsVariant());
			break;
		case 102:
			throw new InvalidInstanceChangeException("Can't mark replaced instance as something else. Use revert back instead.");
		case 103:
			to = (InstanceHolder<T>) wh.getAsCorrect();
			ti = (T) new CorrectInstance(fi, wh.getAsCorrect());
			break;
		default:
			throw new InvalidInstanceChangeException("To instance type not recognised.");
		}
		
		//Does a link to a previous instance of the same type exist?
		Instance p = fi;
		// Walks back through linked previous instances and reuses one already of the target type
		// instead of the new one; stopping on reaching fi again ends a circular chain.
		while((p = p.getPreviousInstance()) != null && p != fi)
		{
			if(p.getType() == toType)
			{
				ti = (T) p;
				break;
			}
		}
		
		this.presentationName = "Mark "+WordHolder.getTypeString(fromType)+" as "+WordHolder.getTypeString(toType)+" ("+ti.getDisplayString()+")";
	}
	
	/**
	 * Takes leaving out of one holder and puts joining into the other; if joining cannot join,
	 * leaving is put back.
	 * @return whether both holders took the change
	 */
	private static <A extends Instance, B extends Instance> boolean move(InstanceHolder<A> out, A leaving,
		InstanceHolder<B> in, B joining)
	{
		if(!out.removeInstance(leaving))
		{
			return false;
		}
		if(!in.addInstance(joining))
		{
			out.addInstance(leaving);
			return false;
		}
		return true;
	}
	
	@Override
	public void execute() throws CannotExecuteException 
	{
		if(!executed)
		{
			// The instance leaves its holder before the new one joins the target holder.
			if(!move(from, fi, to, ti))
			{
				throw new CannotExecuteException(fi+" could not be marked as "+WordHolder.getTypeString(toType)+".");
			}
			executed = true;
		}
		else
		{
			// Each edit runs once; any later repeat goes through redo.
			throw new CannotExecuteException("Cannot execute twice.");
		}
	}
	
	@Override
	public void undo() throws CannotUndoException 
	{	
		if(executed)
		{
			if(!move(to, ti, from, fi))
			{
				throw new CannotUndoException();
			}
			undone = true;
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
			if(!move(from, fi, to, ti))
			{
				throw new CannotRedoException();
			}
			undone = false;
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
		return presentationName;
	}
	
	public String getActionName()
	{
		return "Mark as "+WordHolder.getTypeString(toType);
	}
}
