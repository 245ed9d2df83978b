package gui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A tool bar button: it shows the action's icon alone where the action has one, and its name
 * where it has none.
 */
public class TBJButton extends JButton {

	private static final long serialVersionUID = -2213851330741893186L;

	public TBJButton(Action action) {
		super(action);
		setHideActionText(action.getValue(Action.SMALL_ICON) != null);
		setFocusable(false);
	}
}
