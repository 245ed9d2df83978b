/*
 * Wraps a JPanel using CardLayout and keeps a TreeMap from integer ids to the same cards, so
 * callers switch and fetch cards by id with their type kept. Each card is registered under its id
 * as a string, and show records the id that isShowing and getCurrentCard answer from.
 */
package gui.sidebar;

import java.awt.CardLayout;
import java.util.Collection;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Class to manage a set of cards in a side bar.
 */
public class CardPanel<C extends JComponent> {

	private JPanel panel;
	private CardLayout cl;
	/**
	 * Starts at 0, so before any show call getCurrentCard returns the card with id 0, or null if
	 * there is none.
	 */
	private int showing;
	private TreeMap<Integer, C> cards;

	public CardPanel() {
		panel = new JPanel(new CardLayout());
		cl = (CardLayout) panel.getLayout();
		cards = new TreeMap<Integer, C>();
	}

	public void add(C c, int id) {
		panel.add(c, Integer.toString(id));
		cards.put(id, c);
	}

	public void show(int id) {
		cl.show(panel, Integer.toString(id));
		showing = id;
	}

	public boolean isShowing(int id) {
		if (showing == id) {
			return true;
		}
		return false;
	}

	public JPanel getPanel() {
		return panel;
	}

	public C getCurrentCard() {
		return cards.get(showing);
	}

	public Collection<C> getCards() {
		return cards.values();
	}
}
