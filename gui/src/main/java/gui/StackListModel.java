package gui;

import java.util.LinkedList;

import javax.swing.AbstractListModel;

/**
 * A list model used as a stack: the newest element is at index 0.
 */
public class StackListModel<E> extends AbstractListModel<E> {

	private static final long serialVersionUID = 2745530711478394178L;

	private final LinkedList<E> stack = new LinkedList<E>();

	/**
	 * Pushes an element on top of the stack.
	 */
	public void add(E element) {
		stack.addFirst(element);
		fireIntervalAdded(this, 0, 0);
	}

	/**
	 * Takes the newest element off the stack.
	 * 
	 * @return the element, or null if the stack is empty
	 */
	public E remove() {
		if (stack.isEmpty()) {
			return null;
		}
		E element = stack.removeFirst();
		fireIntervalRemoved(this, 0, 0);
		return element;
	}

	public void clear() {
		int size = stack.size();
		stack.clear();
		if (size > 0) {
			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	@Override
	public int getSize() {
		return stack.size();
	}

	@Override
	public E getElementAt(int index) {
		return stack.get(index);
	}
}
