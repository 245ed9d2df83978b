/*
 * Empties the shared collection, then redisplays the list from the collection's now-empty array so
 * both stay in step; the collection must support clear.
 */
package gui.sidebar;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JList;

/**
 * Action class for clearing a JList
 */
public class ClearListAction extends AbstractAction implements Action {
	private static final long serialVersionUID = 3472733873042911687L;
	private JList list;
	private Collection<?> items;

	public ClearListAction(JList list, Collection<?> items) {
		this.list = list;
		this.items = items;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.items.clear();
		this.list.setListData(items.toArray());
	}
}
