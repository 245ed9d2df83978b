/*
 * Drives the Text tab through the shared Program helpers: it loads a text, finds the tab's widgets
 * by name, changes them on the event thread with act, and uses waitFor and waitIdle where the
 * program answers later. The single test is one sequence, each step starting from the selection,
 * list and text the step before left. The helpers read list models directly, so shown and indexOf
 * must run on the event thread, while size and selectedOffset switch to it themselves.
 */
package gui;

import static gui.Program.act;
import static gui.Program.button;
import static gui.Program.click;
import static gui.Program.documentView;
import static gui.Program.find;
import static gui.Program.frame;
import static gui.Program.item;
import static gui.Program.load;
import static gui.Program.onEdt;
import static gui.Program.popupAt;
import static gui.Program.tab;
import static gui.Program.text;
import static gui.Program.waitFor;
import static gui.Program.waitIdle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

/**
 * The Text tab: the lists of the text's words, stepping through a word's instances, choosing the
 * list shown, following the view's "Select type", and normalising automatically.
 */
class TextTabTest {

	@Test
	void listsStepsAndAutoNormalises() {
		load("Vpon the hill, vpon the vale.");
		Container textTab = (Container) tab("Text");
		JList<?> variants = find(textTab, JList.class, l -> "variant".equals(l.getName()));
		JLabel counts = find(textTab, JLabel.class, l -> l.getText() != null && l.getText().startsWith("Types:"));
		// The counts cover just the listed words: hill 1, vale 1 and vpon 2 give 3 types and 4
		// tokens.
		waitFor("the variants listed", () -> size(variants) == 3);
		assertEquals("Types: 3, Tokens: 4", onEdt(counts::getText));

		assertEquals("[hill (1), vale (1), vpon (2)]", onEdt(() -> shown(variants)));
		act(() -> variants.setSelectedIndex(indexOf(variants, "vpon (2)")));
		assertEquals("vpon (2)", onEdt(() -> documentView().getSelectedHolder().toString()));
		// With vpon (2) selected, Next walks its instances in text order, first the capitalised
		// "Vpon" at the start, then the lower-case one.
		click(button(textTab, "Next"));
		assertEquals(text().indexOf("Vpon"), selectedOffset());
		click(button(textTab, "Next"));
		assertEquals(text().indexOf("vpon"), selectedOffset());
		act(() -> variants.clearSelection());
		assertNull(onEdt(() -> documentView().getSelectedHolder()));
		click(button(textTab, "Previous"));
		assertEquals(text().indexOf("hill"), selectedOffset());

		// The always-true test takes the first spinner found in the tab.
		act(() -> find(textTab, JSpinner.class, s -> true).setValue(0));
		click(button(textTab, "Auto normalise"));
		waitFor("the variants normalised", () -> text().contains("Upon the hill, upon the vale."));
		// Lets pending event work settle so the lists found next show the normalised state.
		waitIdle();
		JComboBox<?> list = find(textTab, JComboBox.class, c -> "List".equals(c.getName()));
		JList<?> normalised = find(textTab, JList.class, l -> "normalised".equals(l.getName()));
		click(item(popupAt("upon the vale"), "Select type"));
		waitFor("the tab to follow the view", () -> "normalised".equals(onEdt(list::getSelectedItem))
				&& onEdt(() -> String.valueOf(normalised.getSelectedValue())).toLowerCase().startsWith("vpon -> upon"));
		// The view's list selection follows the combo box; the variant list gives a different
		// value, checked below.
		assertEquals(102, onEdt(documentView()::getListSelected).intValue());

		act(() -> list.setSelectedItem("variant"));
		waitIdle();
		assertEquals(101, onEdt(documentView()::getListSelected).intValue());
		click(button(frame(), "Undo"));
		// Undo must restore both the original text and the three listed variants.
		waitFor("the undone normalisation", () -> text().contains("Vpon the hill, vpon the vale.") && size(variants) == 3);
		waitIdle();
	}

	/**
	 * Builds the same "[a, b]" form as List.toString from the model's entries.
	 */
	private static String shown(JList<?> list) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			shown.append(i == 0 ? "" : ", ").append(list.getModel().getElementAt(i));
		}
		return "[" + shown + "]";
	}

	private static int size(JList<?> list) {
		return onEdt(() -> list.getModel().getSize());
	}

	/**
	 * Matches on each entry's toString; -1 when none matches.
	 */
	private static int indexOf(JList<?> list, String shown) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (shown.equals(list.getModel().getElementAt(i).toString())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An instance must be selected in the view, or getSelectedInstance gives nothing to read.
	 */
	private static int selectedOffset() {
		return onEdt(() -> documentView().getSelectedInstance().getStartOffset());
	}
}
