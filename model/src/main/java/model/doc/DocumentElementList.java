package model.doc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.text.Position;

/**
 * A list of document elements
 * We use this in addition to wordholders because we need various
 * ways of storing instances (holders), and we sometimes need to be able to get the
 * word at a particular position even if that word hasn't been added to either of the
 * holders yet (just which holder its a part of hasn't been decided)
 * 
 *
 * @param <E> what kind of document element this list stores (e.g. homonym)
 */
public class DocumentElementList<E extends DocumentElement> implements
        DocumentElement.DocumentElementStartMovedListener {

    private static class PosCompare implements Comparator<Position> {
        public int compare(Position p1, Position p2) {
            // Keys compare by current offset, so two Positions at the same offset count as the
            // same key.
            return p1.getOffset() - p2.getOffset();
        }
    }

	private final TreeMap<Position, E> elements;
    private final Collection<ListChangeListener> changeListeners;

    public static interface ListChangeListener {
        public void listChanged();
    }

	public DocumentElementList() {
		this.elements = new TreeMap<Position, E>(new PosCompare());
        this.changeListeners = new ArrayList<ListChangeListener>();
	}

    /**
     * Remove all elements from the list
     */
    public void clear() {
        // Stop listening to every element before clearing, so removed elements no longer call back
        // into this list.
        for(E element : this.elements.values()){
            element.removeStartMoveListener(this);
        }
        this.elements.clear();
        this.fireChangeEvent();
    }

	/**
	 * Get the word from the map with this start position
	 * 
	 * @param start start offset of instance being searched for
	 * @return the E from the HM with this start position, if there is one,
	 * null otherwise
	 */
	public E getElementWithStart(Position start) {
		return this.elements.get(start);
	}
	
	/**
	 * Return the element containing or starting at a particular position
	 * 
	 * (the element being searched for must be stored in this list with the
	 * same start position as the one to find, otherwise
	 * this is impossible without looking at every element in the list
	 * individually)
	 * 
	 * @param pos the position to be searched for
	 * @return The element containing or starting at that position, otherwise null
	 */
	public E getElementAt(Position pos) {
		// Only the element with the nearest start at or before pos is checked. An element that
		// covers pos but starts earlier than that one is not found.
		Position closestKey = this.elements.floorKey(pos);
		if (closestKey == null) {
			return null;
		}
		E element = this.elements.get(closestKey);
		if (element.containsPosition(pos.getOffset())) {
			return element;
		}
		else {
			return null;
		}
	}

    /**
     * Get the element containing start and all elements starting between start and end
     *
     * @param start
     * @param end
     * @return a list of all elements between start and end
     */
    public List<E> getElementsInSpan(Position start, Position end) {
        // Both bounds are exclusive. An element starting exactly at start is added through
        // getElementAt instead, and one starting exactly at end is left out.
        SortedMap<Position, E> betweenElements = this.elements.subMap(start, false, end, false);
        List<E> toReturn = new ArrayList<E>();
        E startWord = this.getElementAt(start);
        if (startWord != null) {
            toReturn.add(startWord);
        }
        toReturn.addAll(betweenElements.values());
        return toReturn;
    }

    /**
     * Is there an element at this position?
     * @param pos position
     * @return whether there is an element at this position
     */
    public boolean isThereAnElementAt(Position pos) {
        if (this.getElementAt(pos) != null) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Does the list contain any elements between the two positions
     * @param start start pos
     * @param end end pos
     * @return true if there are elements between start and end, false otherwise
     */
    public boolean areThereAnyElementsBetween(Position start, Position end) {
        return !this.getElementsInSpan(start, end).isEmpty();
    }

	/**
	 * put a new document element into the list
	 * @param pos the start position of this element
	 * @param element
	 */
	public E put(Position pos, E element) {
		// Returns the element previously under this key, or null.
		E removed = this.elements.put(pos, element);
        // A replaced, different element is detached. Re-putting the same element does not register
        // the listener twice.
        if (removed != null && removed != element) {
            removed.removeStartMoveListener(this);
        }
        if (removed == null || (removed != element)) {
            element.addStartMoveListener(this);
        }
        this.fireChangeEvent();
        return removed;
	}

	/**
	 * remove the element with this start position from the list
	 * @param pos the start position of the element to remove
	 */
	public E remove(Position pos) {
		E removed = this.elements.remove(pos);
		if (removed != null) {
			removed.removeStartMoveListener(this);
		}
        // The change event fires even when nothing was removed.
        this.fireChangeEvent();
		return removed;
	}
	
	
	/**
	 * get all document elements in a collection
	 * @return
	 */
	public Collection<E> values() {
		// A view backed by the map, so later puts and removes show through it.
		return this.elements.values();
	}

    /**
     * Get all elements from the back of the document in a collection
     * @return
     */
    public Collection<E> backwardsValues() {
        return this.elements.descendingMap().values();
    }
	
	public int size() {
		return this.elements.size();
	}
	

	/**
	 * When an element moves we need to update the map so it can be found in the same way
	 */
	@Override
	public void elementStartMoved(Position oldStart, Position newStart) {
		// Re-key the element under its new start so getElementWithStart and getElementAt still
		// find it.
		E removed = this.elements.remove(oldStart);
		this.elements.put(newStart, removed);
        this.fireChangeEvent();
	}

    public void addChangeListener(ListChangeListener changeListener) {
        this.changeListeners.add(changeListener);
    }

    public void removeChangeListener(ListChangeListener changeListener) {
        this.changeListeners.remove(changeListener);
    }

    public void fireChangeEvent() {
        // Fired on every put, remove, clear and start move, in registration order.
        for (ListChangeListener changeListener : this.changeListeners) {
            changeListener.listChanged();
        }
    }
}
