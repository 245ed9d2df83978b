package gui.sidebar;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JList;

/**
 * Action class for removing the selected items of a JList
 */
public class RemoveSelectedFromListAction extends AbstractAction implements Action {
	private static final long serialVersionUID = -1529841503364530468L;
	private JList list;
	private Collection<?> items;

	public RemoveSelectedFromListAction(JList list, Collection<?> items) {
		this.list = list;
		this.items = items;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// As with ClearListAction, the list holds only an array copy, so the selected values are
		// removed from the collection and the list is then reset from it.
		for (Object selected : this.list.getSelectedValuesList()) {
			this.items.remove(selected);
		}
		this.list.setListData(items.toArray());
	}
}
