package model.doc;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;

import model.Capitalisation;

/**
 * An InstanceHolder holds instances (Correct, Variant or Nonword) for a specific word.  Each type of instance needs its own "InstanceHolder",
 * but any that are empty do not appear on any views of the results.  Instances changed through and InstanceHolder will cause all listeners of
 * this "InstanceHolder" to be fired, so that results views etc can be updated.
 * <p>
 * Note that all of the instances put within each InstanceHolder must be of the relevant type.
 * 
 *
 * @param <E> the type of instances held within each  InstanceHolder (Correct, Variant or Nonword)
 */
public class InstanceHolder <E extends Instance> implements Comparable<InstanceHolder <E>>
{
	/**
	 * Orders holders by word ignoring case, then by their first instances; an empty holder sorts
	 * before a non-empty one with the same word.
	 */
	public static class AlphaComparator implements Comparator<InstanceHolder <? extends Instance>>
	{		
		@Override
		public int compare(InstanceHolder <? extends Instance> ih1, InstanceHolder <? extends Instance> ih2) 
		{
			int c = ih1.word.compareToIgnoreCase(ih2.word);
			
			if(c == 0)
			{
				return ih1.compareToNonGeneric(ih2);
			}
			else
			{
				return c;
			}
		}		
	}
	
	/**
	 * Orders holders by instance count, largest first, then as AlphaComparator does. Sizes are
	 * never negative, so the subtraction cannot overflow: sizes 5 and 3 give -2, which puts the
	 * holder with 5 first.
	 */
	public static class FreqComparator implements Comparator<InstanceHolder <? extends Instance>>
	{
		@Override
		public int compare(InstanceHolder <? extends Instance> ih1, InstanceHolder <? extends Instance> ih2) 
		{
			int f = ih2.getInstancesSize()-ih1.getInstancesSize();
			
			if(f == 0)
			{
				int c = ih1.word.compareToIgnoreCase(ih2.word);
				
				if(c == 0)
				{
					return ih1.compareToNonGeneric(ih2);
				}
				else
				{
					return c;
				}
			}
			else
			{
				return f;
			}
		}		
	}
	
	
	/** the instances held within this list */
	private final TreeSet<E> instances;
	/** word stored within this list */
	private String word;
	/** aggregate capitalisation of the instances */
	private Capitalisation.CapType capitalisation;
	/** type of the instances stored in this list */
	private int type;
	/** the WordHolder that this InstanceHolder is stored within */
	private final WordHolder wordHolder;
	/** listener that gets fired whenever the contents are changed internally */
	private final HolderChangeListener holderChangeListener;

	
	/**
	 * The holder starts empty, with type 0 and capitalisation null until the first add.
	 */
	InstanceHolder(String word, WordHolder wordHolder, HolderChangeListener holderChangeListener)
	{
		this.word = word;
		this.instances = new TreeSet<E>();
		this.wordHolder = wordHolder;
		this.holderChangeListener = holderChangeListener;
	}
	
	/**
	 * Tests whether this InstanceHolder contains a particular Instance.
	 * 
	 * @param instance The instance to test
	 * @return true if this InstanceHolder contains a particular Instance, false if it doesn't or if instance is null.
	 */
	public boolean contains(Instance instance)
	{
		if(instance == null)
		{
			return false;
		}
		return instances.contains(instance);
	}
	
	/**
	 * Returns the aggregate capitalisation of the instances witin the list, used within the results tables.
	 * 
	 * @return capitalisation.
	 */
	public Capitalisation.CapType getCapitalisation()
	{
		// An empty holder reports empty whatever value is still stored in capitalisation.
		if(isEmpty())
		{
			return Capitalisation.CapType.empty;
		}
		else
		{
			return capitalisation;
		}
	}
	
	@Override
	public String toString()
	{
		if(isEmpty())
		{
			return "0 instances error";
		}
		else
		{
			// The recased word is written back to the field, so later uses of word see this form
			// too.
			word = Capitalisation.changeWordToMatch(word, getCapitalisation());
			// Type 102 holders also show the first instance's display string, recased the same
			// way; other types show only the word and the count.
			if(type == 102)
			{
				return word+" -> "+Capitalisation.changeWordToMatch(instances.first().getDisplayString(), getCapitalisation())+" ("+instances.size()+")";
			}
			else
			{
				return word+" ("+instances.size()+")";
			}
		}
	}
	
	/**
	 * Same as toString but with the arrow reversed.
	 */
	public String toRevertString()
	{
		if(isEmpty())
		{
			return "0 instances error";
		}
		else
		{
			word = Capitalisation.changeWordToMatch(word, getCapitalisation());
			if(type == 102)
			{
				return word+" <- "+Capitalisation.changeWordToMatch(instances.first().getDisplayString(), getCapitalisation())+" ("+instances.size()+")";
			}
			else
			{
				return word+" ("+instances.size()+")";
			}
		}
	}

	/**
	 * Tab-separated form of toString without brackets; an empty holder gives an empty string
	 * rather than an error text.
	 */
	public String tabbedString()
	{
		if(isEmpty())
		{
			return "";
		}
		else
		{
			word = Capitalisation.changeWordToMatch(word, getCapitalisation());
			if(type == 102)
			{
				return word+"\t"+Capitalisation.changeWordToMatch(instances.first().getDisplayString(), getCapitalisation())+"\t"+instances.size();
			}
			else
			{
				return word+"\t"+instances.size();
			}
		}
	}
	
	/**
	 * Removes an instance from this InstanceHolder. This calls the 'holderChangeListener'
	 * once the instance has been removed.
	 * 
	 * @param toRemove Instance to be removed.
	 * @return  true if instance was removed, false if not present.
	 * <br> true causes the InstanceHolder to be fired as well.
	 */
	boolean removeInstance(E toRemove)
	{
		//Alert listeners so they can set up ready
		holderChangeListener.instanceAboutToChange(toRemove, type);
		
		// The listener has already been told of the change, even when toRemove is not held and
		// false is returned.
		if(instances.remove(toRemove))
		{
			if(!instances.isEmpty())
			{
				//Find new aggregate capitalisation
				capitalisation = instances.first().capitalisation;
				// The aggregate is the shared capitalisation if every remaining instance agrees; a
				// single mismatch switches it to the capitalisation of the lowercased word.
				for (Instance i : instances) 
				{
					if(i.capitalisation != capitalisation)
					{
						capitalisation = Capitalisation.getCapitalisation(word.toLowerCase());
						break;
					}
				}
			}
			else
			{
				//No instances left
				capitalisation = Capitalisation.getCapitalisation(null);
				
				//Alert filled / emptied listeners
				holderChangeListener.holderEmptied(this, toRemove, type);
			}
			//Fire InstanceHolder event
			holderChangeListener.listChanged(this, type);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Attempts to add instance to this InstanceHolder. This calls the 'holderChangeListener'
	 * once the instance has been added.
	 * 
	 * @param toAdd Instance to be added.
	 * @return  true if instance was added, false if already present.
	 * <br> true causes the InstanceHolder to be fired as well.
	 */
	boolean addInstance(E toAdd)
	{
		/* As the instance lists are typed, this can only ever be instances of the required type,
		 * so it isn't necessary to check if all instances are the type required by the InstanceHolder.
		 */
		
		type  = toAdd.getType();
		
		// Emptiness must be read before the add, since afterwards the set is never empty.
		boolean fireFilled = false;
		if(instances.isEmpty())
		{
			fireFilled = true;
		}
		
		// A duplicate leaves the set unchanged and fires no event, but type has already been taken
		// from toAdd.
		if(instances.add(toAdd))
		{
			if(fireFilled)
			{
				//Chosen capitalisation is the first to be added
				capitalisation = toAdd.capitalisation;
				//Tell holder listeners that this holder has been filled
				holderChangeListener.holderFilled(this, toAdd, type);
			}
			else
			{
				//Check whether this instance makes the list capitalisation 'mixed'
				if(capitalisation != toAdd.capitalisation)
				{
					capitalisation = Capitalisation.getCapitalisation(word.toLowerCase());
				}
			}
			
			//Alert instance listeners that a new instance has been added and that the list has changed
			holderChangeListener.instanceChanged(toAdd, type);
			holderChangeListener.listChanged(this, type);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Fetches the TreeSet of Instances within this InstanceHolder.
	 * 
	 * @return the TreeSet of Instances within this InstanceHolder.
	 */
	TreeSet<E> getInstances() 
	{
		// Returns the live set; changing it directly skips the capitalisation update and the
		// listener events.
		return instances;
	}
	
	/**
	 * Removes all instances within this InstanceHolder.
	 */
	void emptyInstances()
	{
		// Nothing fires for a holder that is already empty.
		if(!instances.isEmpty())
		{
			//All instances removed, list is therefore empty with no capitalisation
			capitalisation = Capitalisation.getCapitalisation(null);
			
			//Alert instance listeners about to delete all instances
			for(Instance instance:instances)
			{
				// Every instance is announced before the clear, while it is still in the set.
				holderChangeListener.instanceAboutToChange(instance, type);
			}
			
			//Keep one of the instances for the emptied event before the set is cleared
			E lastRemoved = instances.first();
			
			//Finally clear them
			instances.clear();
			
			//Alert holder listeners that this holder has been emptied
			holderChangeListener.holderEmptied(this, lastRemoved, type);
			
			//Fire InstanceHolder event
			holderChangeListener.listChanged(this, type);
		}
	}
	
	/**
	 * Attempts to add a collection of instances to this InstanceHolder. This calls the 'holderChangeListener'
	 * as necessary, as well as for any new instances added to this InstanceHolder.
	 * 
	 * @param newInstances Collection of Instances to be added.
	 * @return true if instance(s) added, false if newInstances is empty or none of them were new.
	 */
	boolean addInstances(Collection<E> newInstances) 
	{
		/* As the instance lists are typed, this can only ever be instances of the required type,
		 * so it isn't necessary to check if all instances are the type required by the InstanceHolder.
		 */
		
		if(!newInstances.isEmpty())
		{
			// type is taken from the first element only; all elements are expected to share it.
			type = newInstances.iterator().next().getType();
			
			boolean fireFilled = false;
			if(instances.isEmpty())
			{
				fireFilled = true;
			}
			
			// addAll returns false only if every element was already held; then no event fires and
			// false is returned.
			if(instances.addAll(newInstances))
			{
				/* Could check capitalisation for each one, but because the capitalisation of the list
				 * is either 'entirely x' or 'mixed' and this will not change by adding more to one thats
				 * 'mixed' we just need to check if they are all the same as the current one.
				 */
				// An empty holder has no capitalisation yet, so it starts from the first new instance.
				Capitalisation.CapType newCap = fireFilled ? newInstances.iterator().next().capitalisation : capitalisation;
				for(Instance i:newInstances)
				{
					if(newCap != i.capitalisation)
					{
						newCap = Capitalisation.getCapitalisation(word.toLowerCase());
						break;
					}
				}
				capitalisation = newCap;
				
				// The set was empty before this call, so its last instance is one of the new ones.
				if(fireFilled)
				{
					//Tell holder listeners that this holder has been filled
					holderChangeListener.holderFilled(this, instances.last(), type);
				}
				
				//Alert instance listeners that new instances have been added
				for(E instance:newInstances)
				{
					// Every element of newInstances is announced, including any that were already
					// held.
					holderChangeListener.instanceChanged(instance, type);
				}
				//Fire InstanceHolder event
				holderChangeListener.listChanged(this, type);
				
				return true;
			}
		}
		return false;
	}

	/**
	 * Attempts to remove a collection of instances from this InstanceHolder. This calls the 'instanceAboutToChange'
	 * method of the 'holderChangeListener' for each instance, as well as the 'holderEmptied'
	 * and 'listChanged' methods for this InstanceHolder.
	 * 
	 * @param instancesToRemove Collection of Instances to be removed.
	 */
	void removeInstances(Collection<E> instancesToRemove)
	{
		// An empty collection changes nothing and fires no event.
		if(!instancesToRemove.isEmpty())
		{
			//Alert instance listeners about to delete instances
			for(Instance instance:instancesToRemove)
			{
				// Each requested instance is announced, including ones this holder does not hold.
				holderChangeListener.instanceAboutToChange(instance, type);
			}
			
			// lastRemoved comes from the argument, so it may not be an instance this holder held.
			//Keep one of the removed instances for the emptied event
			E lastRemoved = instancesToRemove.iterator().next();
			
			//Remove all the requested instances
			instances.removeAll(instancesToRemove);
			
			// listChanged below fires even if none of the requested instances were held.
			if(!instances.isEmpty())
			{
				//Find new aggregate capitalisation
				capitalisation = instances.first().capitalisation;
				for (Instance i : instances) 
				{
					if(i.capitalisation != capitalisation)
					{
						capitalisation = Capitalisation.getCapitalisation(word.toLowerCase());
						break;
					}
				}
			}
			else
			{
				//No instances left
				capitalisation = Capitalisation.getCapitalisation(null);
				
				//Alert filled / emptied listeners
				holderChangeListener.holderEmptied(this, lastRemoved, type);
			}
			//Fire InstanceHolder event
			holderChangeListener.listChanged(this, type);
		}
	}
	
	@Override
	/* The comparator works by returning the 'first' instance in this list compared with the 'first'
	 * one in ih (rather than the best or most suitable for an 'automatic change').  Therefore
	 * TreeSet will only be able to hold one version of each of those words.
	 */
	public int compareTo(InstanceHolder<E> ih)
	{
		// Empty holders sort first, and two empty holders compare equal.
		if(instances.isEmpty())
		{
			if(ih.instances.isEmpty())
			{
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			if(ih.instances.isEmpty())
			{
				return 1;
			}
			else
			{
				return instances.first().compareAlphabeticallyTo(ih.instances.first());
			}
		}
	}

	/* The comparator works by returning the 'first' instance in this list compared with the 'first'
	 * one in ih (rather than the best or most suitable for an automatic change).  Therefore
	 * TreeSet will only be able to hold one version of each of those words.
	 */
	public int compareToNonGeneric(InstanceHolder<? extends Instance> ih)
	{
		// Same ordering as compareTo, but accepts a holder of any instance type; the comparators
		// call this one.
		if(instances.isEmpty())
		{
			if(ih.instances.isEmpty())
			{
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			if(ih.instances.isEmpty())
			{
				return 1;
			}
			else
			{
				return instances.first().compareAlphabeticallyTo(ih.instances.first());
			}
		}
	}
	
	/**
	 * Utility method used to test if an InstanceHolder has any instances currently.
	 * 
	 * @return true if no instances within this InstanceHolder, false if at least one present.
	 */
	public boolean isEmpty()
	{
		return instances.isEmpty();
	}

	/**
	 * Returns an Instance within this holder that exists at the specified position, or null
	 * if nothing exists there
	 * @param caretPos position where you want to attempt to find an Instance
	 * @return the Instance, or null if nothing exists there
	 */
	public E getInstanceAtPos(int caretPos)
	{
		// The early exit needs the set's ordering to follow start offsets, so that a later
		// instance never starts before an earlier one.
		for(E i:instances)
		{
			if(i.containsPosition(caretPos))
			{
				return i;
			}
			//If this instance is beyond the caretPos, yet hasn't contained it, then neither will any further Instances
			else if(i.getStartOffset()>caretPos)
			{
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Changes the highlights for all Instances held within this InstanceHolder.
	 * This just calls each Instance's changeHighlight().
	 * 
	 * @param highlighter Highlighter used to change this highlight
	 * @param painter painter that is used to change this highlight
	 * @throws BadLocationException if position of one of the Instances within this InstanceHolder is wrong
	 */
	public void changeHighlights(Highlighter highlighter, Highlighter.HighlightPainter painter) throws BadLocationException
	{
		for(Instance instance:instances)
		{
			instance.changeHighlight(highlighter, painter);
		}
	}

	/**
	 * Removes the highlights for all Instances held within this InstanceHolder.
	 * This just calls each Instance's removeHighlight().
	 * 
	 * @param highlighter Highlighter which should have this highlight removed
	 */
	public void removeHighlights(Highlighter highlighter) 
	{
		for(Instance instance:instances)
		{
			instance.removeHighlight(highlighter);
		}	
	}

	/**
	 * Convenience method designed to quickly get a handle on this InstanceHolder's
	 * Iterator 'first' value.
	 * 
	 * @return The 'first' Instance within this IH, or null is empty
	 */
	public E firstInstance()
	{
		if(instances.isEmpty())
		{
			return null;
		}
		return instances.first();
	}

	/**
	 * Convenience method designed to quickly get a handle on this InstanceHolder's
	 * Iterator 'last' value.
	 * 
	 * @return The 'last' Instance within this IH, or null is empty
	 */
	public E lastInstance() 
	{
		if(instances.isEmpty())
		{
			return null;
		}
		return instances.last();
	}

	/**
	 * Get the next Instance in this IH after the one specified.  This allows you
	 * to step through each element of the IH, wrapping around as necessary.
	 * 
	 * @param instance the Instance that you want to get the successor for.
	 * Returns the same value as {@link #firstInstance()} if instance == null
	 * 
	 * @return the Instance after the one specified, or null if the list is empty.
	 */
	@SuppressWarnings("unchecked")
	public E nextInstance(Instance instance) 
	{
		if(instances.isEmpty())
		{
			return null;
		}
		if(instance == null)
		{
			return instances.first();
		}
		
		// higher() also works for an instance not held here, giving the next greater one. With
		// instances a, b, c, the one after c wraps to a.
		E nextInstance = instances.higher((E) instance);
		
		//Wrap around to beginning
		if(nextInstance == null)
		{
			nextInstance = instances.first();
		}
		
		return nextInstance;
	}

	/**
	 * Get the previous Instance in this IH before the one specified.  This allows you
	 * to step through each element of the IH, wrapping around as necessary.
	 * 
	 * @param instance the Instance that you want to get the predecessor for.
	 * Returns the same value as {@link #lastInstance()} if instance == null
	 * 
	 * @return the Instance before the one specified, or null if the list is empty.
	 */
	@SuppressWarnings("unchecked")
	public E previousInstance(Instance instance) 
	{
		if(instances.isEmpty())
		{
			return null;
		}
		if(instance == null)
		{
			return instances.last();
		}
		
		// lower() behaves the same way; the one before a wraps to c.
		E prevInstance = instances.lower((E) instance);
		
		//Wrap around to end
		if(prevInstance == null)
		{
			prevInstance = instances.last();
		}
		
		return prevInstance;
	}
	
	
	/**
	 * Convenience method returns the position of the Instance within the TreeSet, based on it's normal ordering.
	 * @param instance Instance position you want to look up
	 * @return position of the Instance in this InstanceHolder, or 0 if the Instance was null
	 */
	@SuppressWarnings("unchecked")
	public int getPosition(Instance instance)
	{
		if(instance == null)
		{
			return 0;
		}
		// The result is 1-based: headSet counts only strictly smaller instances, so the first
		// instance gives 1. An instance that is not held gets one more than the number of
		// instances below it.
		return instances.headSet((E) instance).size()+1;
	}

	/**
	 * Returns the number of Instances held by this InstanceHolder
	 * @return the number of Instances held by this InstanceHolder
	 */
	public int size() 
	{
		return instances.size();
	}

	/**
	 * The type of Instances contained within this InstanceHolder.  If instances is empty,
	 * then returns -1
	 * @return the type of Instances contained within this InstanceHolder
	 */
	public int getType() 
	{
		// type keeps the last added type after the holder is emptied, so this check is what yields
		// -1.
		if(instances.isEmpty())
		{
			return -1;
		}
		return type;
	}

	/**
	 * Retrieves the WordHolder that this InstanceHolder is held within
	 * @return the WordHolder that this InstanceHolder is held within
	 */
	public WordHolder getWordHolder() 
	{
		return wordHolder;
	}

	/**
	 * Get the number of instances in this InstanceHolder
	 * This just returns instances.size()
	 * @return number of instances of this type for this holder
	 */
	public int getInstancesSize() 
	{
		// Same value as size(); the comparators call this one.
		return instances.size();
	}
}
