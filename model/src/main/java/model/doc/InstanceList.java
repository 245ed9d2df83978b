package model.doc;

import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.text.Position;

/**
 * Document List subclass override that contains various methods to support the
 * handling of Instances (particularly with dealing with Instances by Type).
 */
public class InstanceList extends DocumentElementList<Instance>
{
	/**
	 * One set per instance type, kept in step with the base list by put, remove and clear.
	 */
	private final TreeMap<Integer, TreeSet<Instance>> typeInstances;
	
	public InstanceList()
	{
		super();
		typeInstances = new TreeMap<Integer, TreeSet<Instance>>();
		
		// Only types 101, 102 and 103 have sets. For any other type, get returns null, and the
		// methods below then throw NullPointerException.
		typeInstances.put(101, new TreeSet<Instance>());
		typeInstances.put(102, new TreeSet<Instance>());
		typeInstances.put(103, new TreeSet<Instance>());
	}
	
	@Override
	public void clear() 
	{
		super.clear();
		for(TreeSet<Instance> is:typeInstances.values())
		{
			is.clear();
		}
	}
	
	@Override
	public Instance put(Position pos, Instance instance) 
	{
		// The replaced instance leaves its type set before the new one is added, so putting the
		// same instance again keeps it in its set.
		Instance removed = super.put(pos, instance);
		if(removed != null)
		{
			typeInstances.get(removed.getType()).remove(removed);
		}
		typeInstances.get(instance.getType()).add(instance);
		
		return removed;
	}
	
	@Override
	public Instance remove(Position pos) 
	{
		Instance removed = super.remove(pos);
		if(removed != null)
		{
			typeInstances.get(removed.getType()).remove(removed);
		}
		return removed;
	}
	
	/**
	 * Returns the TreeSet of instance of a particular type which are present in this InstanceList
	 * 
	 * @param type the type of Instance you want the TreeSet for
	 * @return the TreeSet of instance of a particular type which are present in this InstanceList
	 */
	public TreeSet<Instance> getInstances(int type)
	{
		// Returns the live set; changes to it are not reflected in the base list.
		return typeInstances.get(type);
	}
	
	/**
	 * Convenience method to quickly get the first instance of a particular type within this InstanceList.
	 * This is equivalent to typeInstances.get(type).first()
	 * 
	 * @param type the type of Instance you want to retrieve
	 * @return The first instance of this InstanceList, or null if none exists or these type of Instances
	 */
	public Instance getFirstInstance(int type)
	{
		TreeSet<Instance> ti = typeInstances.get(type);
		if(ti.isEmpty())
		{
			return null;
		}
		else
		{
			return ti.first();
		}
	}
	
	/**
	 * Convenience method to quickly get the last instance of a particular type within this InstanceList.
	 * This is equivalent to typeInstances.get(type).last()
	 * 
	 * @param type the type of Instance you want to retrieve
	 * @return The last instance of this InstanceList, or null if none exists or these type of Instances
	 */
	public Instance getLastInstance(int type)
	{
		TreeSet<Instance> ti = typeInstances.get(type);
		if(ti.isEmpty())
		{
			return null;
		}
		else
		{
			return ti.last();
		}
	}
	

	/**
	 * Convenience method helps you loop  through the Instances of this InstanceList.
	 * It gets the Instance after the one that is specified.
	 * @param type the type of Instance you want to retrieve
	 * @param current the Instance that you want to get the successor for.
	 * Returns the same value as {@link #getFirstInstance(int)} if current == null
	 * 
	 * @return the Instance after the one specified, or null if none exist for this type
	 */
	public Instance getNextInstance(int type, Instance current) 
	{
		TreeSet<Instance> ti = typeInstances.get(type);
		if(ti.isEmpty())
		{
			return null;
		}
		else if(current == null)
		{
			return ti.first();
		}
		else
		{
			Instance nextInstance = ti.higher(current);
			
			//Wrap around doc
			if(nextInstance == null)
			{
				nextInstance = ti.first();
			}
			
			return nextInstance;
		}
	}

	/**
	 * Convenience method helps you loop  through the Instances of this InstanceList.
	 * It gets the Instance before the one that is specified.
	 * @param type the type of Instance you want to retrieve
	 * @return the Instance before the one specified, or null if none exist for this type
	 */
	public Instance getPreviousInstance(int type, Instance current) 
	{
		TreeSet<Instance> ti = typeInstances.get(type);
		if(ti.isEmpty())
		{
			return null;
		}
		else if(current == null)
		{
			return ti.last();
		}
		else
		{
			Instance prevInstance = ti.lower(current);
			
			//Wrap around doc
			if(prevInstance == null)
			{
				prevInstance = ti.last();
			}
			
			return prevInstance;
		}
	}

	/**
	 * Convenience method returns the position of the Instance within the TreeSet, based on it's normal ordering.
	 * Uses the type of instance passed to select the correct TreeSet
	 * @param instance Instance position you want to look up
	 * @return position of the Instance in the InstanceList, or 0 if the Instance was null
	 */
	public int getPosition(Instance instance)
	{
		if(instance == null)
		{
			return 0;
		}
		// 1-based like InstanceHolder.getPosition; the instance's own type picks the set.
		return typeInstances.get(instance.getType()).headSet(instance).size()+1;
	}
	
	/**
	 * Get the number of tokens of a particular type
	 * @param type The type of token you want to get the number of
	 * @return the number of tokens of this type within this InstanceList
	 */
	public int getTokenCount(int type) 
	{
		return typeInstances.get(type).size();
	}
}
