/*
 * Adds a rule through the Rules tab form, saves it with Save All, checks the written rules file,
 * and removes the rule from the list again. The list shows a Start rule with a leading ^, as "^kw
 * -> qu", while the saved file holds the find and replace parts separated by a tab.
 */
package gui;

import static gui.Program.act;
import static gui.Program.answer;
import static gui.Program.button;
import static gui.Program.click;
import static gui.Program.find;
import static gui.Program.frame;
import static gui.Program.join;
import static gui.Program.onEdt;
import static gui.Program.tab;
import static gui.Program.waitFor;
import static gui.Program.waitIdle;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import model.lookup.Rule;

/**
 * The Rules tab: a rule added in its form is offered by Save All and written to the setup's rules
 * list, and a selected rule is removed.
 */
class RulesTabTest {

	@Test
	void addsSavesAndRemovesARule() throws Exception {
		Container rules = (Container) tab("Rules");
		JList<?> list = find(rules, JList.class, l -> true);
		// The Find and Replace fields are found by component name.
		act(() -> {
			find(rules, JTextField.class, f -> "Find".equals(f.getName())).setText("kw");
			find(rules, JTextField.class, f -> "Replace".equals(f.getName())).setText("qu");
			find(rules, JComboBox.class, c -> true).setSelectedItem(Rule.Position.Start);
		});
		click(button(rules, "Add Rule"));
		waitFor("the new rule in the list", () -> indexOf(list, "^kw -> qu") >= 0);

		// Unticks Current Document when it is present, so only the setup parts are saved. find
		// fails the test if the Letter replacement rules box is missing.
		Thread save = answer("Save changes?", d -> {
			JCheckBox document = Program.findOrNull(d, JCheckBox.class, c -> "Current Document".equals(c.getText()));
			if (document != null) {
				document.setSelected(false);
			}
			find(d, JCheckBox.class, c -> "Letter replacement rules".equals(c.getText()));
			button(d, "Save changes").doClick();
		});
		click(button(frame(), "Save All"));
		join(save);
		// A relative path, resolved in the working folder where the shared program keeps its
		// setup.
		File rulesFile = new File("setup/training/rules.txt");
		// (?s) lets . cross line breaks, so the pair is found on any line of the file.
		waitFor("the saved rules", () -> rulesFile.exists() && Program.read(rulesFile).matches("(?s).*kw\tqu.*"));
		waitIdle();

		act(() -> list.setSelectedIndex(indexOf(list, "^kw -> qu")));
		click(button(rules, "Remove Rule(s)"));
		waitFor("the rule to leave the list", () -> indexOf(list, "^kw -> qu") < 0);
		// Other rules must stay listed after the removal.
		assertTrue(onEdt(() -> list.getModel().getSize()) > 0);
	}

	/**
	 * Returns the index of the entry whose toString equals the rule, or -1 when there is none.
	 */
	private static int indexOf(JList<?> list, String rule) {
		return onEdt(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (rule.equals(list.getModel().getElementAt(i).toString())) {
					return i;
				}
			}
			return -1;
		});
	}

}
