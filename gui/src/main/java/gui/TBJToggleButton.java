package gui;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A tool bar toggle button: it shows the action's icon alone where the action has one, and its
 * name where it has none.
 */
public class TBJToggleButton extends JToggleButton {

	private static final long serialVersionUID = 5012187563431958236L;

	public TBJToggleButton(Action action) {
		super(action);
		setHideActionText(action.getValue(Action.SMALL_ICON) != null);
		setFocusable(false);
	}
}
