package gui.sidebar;

import javax.swing.JPanel;

import model.Setup;

/**
 * A tab of the side bar. Each tab follows the setup that the top bar chooses.
 */
public abstract class SideBarPanel extends JPanel {

	private static final long serialVersionUID = 4410815424432683112L;

	/**
	 * Shows the tab's content for the setup now in use.
	 */
	public abstract void changeSetup(Setup setup);
}
