package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that does nothing, for controls whose state is read elsewhere, such as a toggle.
 */
public class NoAction extends AbstractAction {

	private static final long serialVersionUID = -5404213880391725372L;

	@Override
	public void actionPerformed(ActionEvent e) {
	}
}
