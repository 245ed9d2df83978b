package gui.sidebar;

import gui.MainScreen;
import gui.TBJButton;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import model.Globals;
import model.Setup;
import model.lookup.LookUpDictionary;
import model.lookup.Rule;

/**
 * Sidebar listing the dictionary's letter replacement rules, where the user can add rules and
 * remove them. Changes mark the rules changed, so they are offered for saving with the rest.
 */
public class RulesSideBar extends SideBarPanel {
	private static final long serialVersionUID = -1244118481018409568L;

	private final HashMap<String, Action> actions;

	/**
	 * Shows an array copy of the dictionary's rules, so every change must be followed by
	 * refreshList.
	 */
	private final JList<Rule> ruleList;

	/** The letters a new rule finds */
	private final JTextField findTF;
	/** The letters a new rule puts in their place, may be empty */
	private final JTextField replaceTF;
	/** Where in a spelling a new rule applies */
	private final JComboBox<Rule.Position> positionComboBox;

	private final LookUpDictionary lud;
	private final Globals global;

	/**
	 * constructor
	 * 
	 * @param lud
	 *            the look up dictionary whose rules are shown
	 */
	public RulesSideBar(LookUpDictionary lud) {
		super();
		this.lud = lud;
		global = Globals.getInstance();

		ruleList = new JList<Rule>();
		ruleList.setName("Rules");
		ruleList.setVisibleRowCount(15);
		ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane ruleListSP = new JScrollPane(ruleList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		actions = new HashMap<String, Action>();
		// No icons, so the buttons show their names.
		actions.put("Add Rule", MainScreen.fixAction(new AddRuleAction(), "Add Rule", null,
				"Add a rule replacing the letters found with the replacement.", -1, null));
		actions.put("Remove Rules", MainScreen.fixAction(new RemoveRulesAction(), "Remove Rule(s)", null,
				"Remove the selected rule(s).", -1, null));

		findTF = new JTextField(10);
		findTF.setName("Find");
		replaceTF = new JTextField(10);
		replaceTF.setName("Replace");
		positionComboBox = new JComboBox<Rule.Position>(Rule.Position.values());
		positionComboBox.setName("Position");
		// Anywhere is the least restrictive position, so it is the one offered first.
		positionComboBox.setSelectedItem(Rule.Position.Anywhere);

		JPanel formPanel = new JPanel(new GridBagLayout());
		addFormRow(formPanel, 0, "Find:", findTF);
		addFormRow(formPanel, 1, "Replace:", replaceTF);
		addFormRow(formPanel, 2, "Position:", positionComboBox);

		JToolBar buttonsToolBar = new JToolBar(JToolBar.HORIZONTAL);
		buttonsToolBar.setFloatable(false);
		buttonsToolBar.add(new TBJButton(actions.get("Add Rule")));
		buttonsToolBar.add(new TBJButton(actions.get("Remove Rules")));

		JPanel newRulePanel = new JPanel(new BorderLayout());
		newRulePanel.setBorder(BorderFactory.createTitledBorder("Rule"));
		newRulePanel.add(formPanel, BorderLayout.CENTER);
		newRulePanel.add(buttonsToolBar, BorderLayout.SOUTH);

		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setBorder(BorderFactory.createTitledBorder("Letter Replacement Rules"));
		listPanel.add(ruleListSP, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(listPanel, BorderLayout.CENTER);
		add(newRulePanel, BorderLayout.SOUTH);

		refreshList();
	}

	/**
	 * Adds a labelled component as a row of the form.
	 */
	private static void addFormRow(JPanel form, int row, String labelText, JComponent component) {
		JLabel label = new JLabel(labelText, JLabel.TRAILING);
		label.setLabelFor(component);
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		labelConstraints.anchor = GridBagConstraints.EAST;
		labelConstraints.insets = new Insets(2, 2, 2, 4);
		form.add(label, labelConstraints);

		GridBagConstraints componentConstraints = new GridBagConstraints();
		componentConstraints.gridx = 1;
		componentConstraints.gridy = row;
		componentConstraints.weightx = 1;
		componentConstraints.fill = GridBagConstraints.HORIZONTAL;
		componentConstraints.insets = new Insets(2, 0, 2, 2);
		form.add(component, componentConstraints);
	}

	/**
	 * Adds a user rule from the form. Letters to find are required.
	 */
	private class AddRuleAction extends AbstractAction implements Action {
		private static final long serialVersionUID = -7940637028674408242L;

		@Override
		public void actionPerformed(ActionEvent e) {
			String find = findTF.getText().trim();
			String replace = replaceTF.getText().trim();
			Rule.Position position = (Rule.Position) positionComboBox.getSelectedItem();
			if (find.isEmpty()) {
				global.showError("Please provide the letters to find.");
				return;
			}
			Rule rule = new Rule(find, replace, position, true);
			// addRule marks the rules changed and logs the addition.
			lud.addRule(rule);
			findTF.setText("");
			replaceTF.setText("");
			refreshList();
		}
	}

	/**
	 * Removes the rules selected in the list.
	 */
	private class RemoveRulesAction extends AbstractAction implements Action {
		private static final long serialVersionUID = 310644463277929925L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// removeRule marks the rules changed and logs each removal.
			for (Rule rule : ruleList.getSelectedValuesList()) {
				lud.removeRule(rule);
			}
			refreshList();
		}
	}

	/**
	 * Shows the dictionary's rules again, on the event dispatch thread.
	 */
	private void refreshList() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ruleList.setListData(lud.getRules().toArray(new Rule[0]));
			}
		});
	}

	/**
	 * Shows the rules of the new setup; the dictionary has already read them.
	 */
	@Override
	public void changeSetup(Setup setup) {
		refreshList();
	}

	/**
	 * Disables every action, the list and the form.
	 */
	@Override
	public void setEnabled(boolean e) {
		super.setEnabled(e);
		for (Action a : actions.values()) {
			a.setEnabled(e);
		}
		ruleList.setEnabled(e);
		findTF.setEditable(e);
		replaceTF.setEditable(e);
		positionComboBox.setEnabled(e);
	}
}
