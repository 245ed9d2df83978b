package gui.sidebar;

import gui.MainScreen;
import gui.QuestionAsker;
import gui.TBJButton;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import model.Globals;
import model.Setup;

/**
 * Sidebar showing the options of the setup in use. The options file's text can be edited here and
 * applied: it is written back to the setup folder, the setup is read again from that folder and
 * handed to the listener, which reloads everything that depends on it.
 */
public class SetupSideBar extends SideBarPanel {
	private static final long serialVersionUID = 715871827892883504L;

	/**
	 * Told about a setup read again after its options were changed here.
	 */
	public interface SetupChangeListener {
		/**
		 * Starts using the given setup.
		 * 
		 * @param setup
		 *            the setup to use from now on
		 * @return {@code true} iff the setup is now in use, {@code false} if the change was
		 *         abandoned (e.g. the user cancelled saving the unsaved changes)
		 */
		boolean changeSetup(Setup setup);
	}

	private final HashMap<String, Action> actions;

	/** Holds the options file's text, a key, a tab and a value a line */
	private final JTextArea optionsTA;

	/** Names the setup whose options are shown */
	private final JLabel setupLabel;

	private final QuestionAsker questionAsker;
	private final SetupChangeListener setupChangeListener;
	private final Globals global;

	/** The setup whose options are shown */
	private Setup setup;

	/**
	 * constructor
	 * 
	 * @param setup
	 *            the setup in use
	 * @param owner
	 *            the parent frame which has this side bar
	 * @param questionAsker
	 *            asks the user to confirm writing the options
	 * @param setupChangeListener
	 *            is handed the setup read again after the options are applied
	 */
	public SetupSideBar(Setup setup, JFrame owner, QuestionAsker questionAsker,
			SetupChangeListener setupChangeListener) {
		super();
		this.setup = setup;
		this.questionAsker = questionAsker;
		this.setupChangeListener = setupChangeListener;
		global = Globals.getInstance();

		actions = new HashMap<String, Action>();
		// No icons, so the tool bar buttons show their names.
		actions.put("Apply", MainScreen.fixAction(new ApplyAction(), "Apply", null,
				"Write these options to the setup folder and reload the setup.", -1, null));

		setupLabel = new JLabel();
		setupLabel.setName("Setup Folder");

		optionsTA = new JTextArea(20, 25);
		optionsTA.setName("Setup Options");
		optionsTA.setFont(new Font(Font.MONOSPACED, Font.PLAIN, optionsTA.getFont().getSize()));
		optionsTA.setTabSize(12);
		// Lines are not wrapped, since every line is one option.
		optionsTA.setLineWrap(false);
		JScrollPane optionsSP = new JScrollPane(optionsTA, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		JToolBar buttonsToolBar = new JToolBar(JToolBar.HORIZONTAL);
		buttonsToolBar.setFloatable(false);
		buttonsToolBar.add(new TBJButton(actions.get("Apply")));

		JPanel optionsPanel = new JPanel(new BorderLayout());
		optionsPanel.setBorder(BorderFactory.createTitledBorder("Options (key, tab, value)"));
		optionsPanel.add(setupLabel, BorderLayout.NORTH);
		optionsPanel.add(optionsSP, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(optionsPanel, BorderLayout.CENTER);
		add(buttonsToolBar, BorderLayout.SOUTH);

		showOptions(setup);
	}

	/**
	 * Writes the edited options to the setup folder, after asking, and reads the setup again.
	 */
	private class ApplyAction extends AbstractAction implements Action {
		private static final long serialVersionUID = -2540688933353845994L;

		@Override
		public void actionPerformed(ActionEvent e) {
			final File optionsFile = setup.getOptionsFile();
			final String text = optionsTA.getText();
			if (questionAsker.askYesNoQuestion("Apply setup options?", "Write these options to\n"
					+ optionsFile.getPath() + "\nand reload the setup?") != QuestionAsker.Answer.Yes) {
				return;
			}
			// The listener may show dialogs and reloads the dictionary and document, so none of it
			// may run on the event dispatch thread.
			new Thread() {
				@Override
				public void run() {
					global.startIndeterminateProgress();
					global.writeProgressMessage("Writing setup options...");
					// Held until the new setup is in use, so the dictionary's own loading does
					// not end the progress (and re-enable the interface) half way.
					global.lockFinishProgress();
					try {
						String previous = Files.readString(optionsFile.toPath(), StandardCharsets.UTF_8);
						Files.writeString(optionsFile.toPath(), text, StandardCharsets.UTF_8);
						boolean changed = false;
						try {
							Setup newSetup = new Setup();
							newSetup.readFromFolder(optionsFile.getParentFile());
							changed = setupChangeListener.changeSetup(newSetup);
						} finally {
							// Options refused, or a change cancelled, leave the previous ones in use.
							if (!changed) {
								Files.writeString(optionsFile.toPath(), previous, StandardCharsets.UTF_8);
							}
						}
					} catch (IOException ex) {
						global.showException("Error occurred applying the setup options.", ex);
					} finally {
						global.unlockFinishProgress();
						global.finishProgress();
					}
				}
			}.start();
		}
	}

	/**
	 * Shows the options of the setup chosen in the top bar.
	 */
	@Override
	public void changeSetup(Setup setup) {
		this.setup = setup;
		showOptions(setup);
	}

	/**
	 * Reads the options file of the setup and shows it on the event dispatch thread.
	 */
	private void showOptions(final Setup setup) {
		String text = "";
		try {
			text = Files.readString(setup.getOptionsFile().toPath(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			global.showException("Error occurred reading the setup options.", ex);
		}
		final String optionsText = text;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setupLabel.setText(setup.getListString());
				optionsTA.setText(optionsText);
				optionsTA.setCaretPosition(0);
			}
		});
	}

	/**
	 * Disables every action and makes the options read-only.
	 */
	@Override
	public void setEnabled(boolean e) {
		super.setEnabled(e);
		for (Action a : actions.values()) {
			a.setEnabled(e);
		}
		optionsTA.setEditable(e);
	}
}
