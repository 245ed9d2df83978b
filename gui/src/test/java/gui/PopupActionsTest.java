/*
 * Checks the popup actions on words of a newly loaded text: normalising one or every occurrence,
 * to a suggestion or to a typed word, reverting, and marking words as variant or non-variant, with
 * undo. Each check right-clicks a word through Program.popupAt and clicks an item from the
 * returned list. Any confirmation dialog is answered by a background answerer, and the test then
 * waits until the text or the popup shows the effect.
 */
package gui;

import static gui.Program.answer;
import static gui.Program.button;
import static gui.Program.click;
import static gui.Program.find;
import static gui.Program.frame;
import static gui.Program.has;
import static gui.Program.item;
import static gui.Program.join;
import static gui.Program.load;
import static gui.Program.onEdt;
import static gui.Program.popupAt;
import static gui.Program.text;
import static gui.Program.waitFor;
import static gui.Program.waitIdle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The actions of the popup menu on a word: normalising one or all, to a suggestion or to a typed
 * word, reverting, and marking as variant or non-variant.
 */
class PopupActionsTest {

	@Test
	void normalisesAllInstancesAndRevertsThem() {
		load("Vpon the hill, vpon the vale, vpon the sea.");
		List<JMenuItem> items = popupAt("vpon the vale");
		// Normalise all, taken from the second vpon's upon submenu, changes every occurrence, and
		// the capital of the first Vpon is kept as Upon.
		click(find(MainScreenTest.suggestion(items, "upon"), JMenuItem.class, i -> "Normalise all".equals(i.getText())));
		waitFor("every vpon normalised", () -> text().contains("Upon the hill, upon the vale, upon the sea."));
		waitIdle();

		// Revert to variant restores only the clicked occurrence; Revert all, clicked on another
		// occurrence, then restores the rest.
		click(item(popupAt("upon the sea"), "Revert to variant"));
		waitFor("one reverted", () -> text().contains("Upon the hill, upon the vale, vpon the sea."));
		waitIdle();
		click(item(popupAt("upon the vale"), "Revert all"));
		waitFor("all reverted", () -> text().contains("Vpon the hill, vpon the vale, vpon the sea."));
		waitIdle();
	}

	@Test
	void normalisesToATypedWordAndAddsItToTheDictionary() {
		load("Vpon the hill.");
		// The first answer confirms the dialog with its field left as shown. The Error dialog that
		// follows must name hill, and the text must stay as it was.
		Thread refuse = answer("Normalise to", d -> button(d, "OK").doClick());
		AtomicReference<Object> message = new AtomicReference<Object>();
		Thread error = answer("Error", d -> {
			message.set(find(d, JOptionPane.class, p -> true).getMessage());
			button(d, "OK").doClick();
		});
		click(item(popupAt("hill"), "Normalise to..."));
		join(refuse);
		join(error);
		assertTrue(message.get().toString().contains("hill"));
		assertTrue(text().contains("Vpon the hill."));

		Thread form = answer("Normalise to", d -> {
			find(d, JTextField.class, f -> true).setText("hillock");
			button(d, "OK").doClick();
		});
		// Answering Yes enables Save Dictionary, which the test checks below.
		Thread add = answer("Add to dictionary", "Yes");
		click(item(popupAt("hill"), "Normalise to..."));
		join(form);
		join(add);
		waitFor("the typed word", () -> text().contains("Vpon the hillock."));
		waitIdle();
		assertTrue(onEdt(() -> button(frame(), "Save Dictionary").isEnabled()));

		click(button(frame(), "Undo"));
		waitFor("the undone normalisation", () -> text().contains("Vpon the hill."));
		waitIdle();
	}

	@Test
	void marksOneThenAllAsNonVariantsAndBack() {
		load("The hill and the hill, the dale.");
		// "hill" and "hill, the" pick the first and second occurrences. Marking the first leaves
		// the second still offering Normalise to...
		click(item(popupAt("hill"), "Mark as non-variant"));
		waitIdle();
		assertTrue(has(popupAt("hill"), "Mark as variant"));
		assertEquals("Normalise to...", item(popupAt("hill, the"), "Normalise to...").getText());

		Thread add = answer("Add to dictionary", "Yes");
		// Mark all from the second occurrence, with Yes to adding, marks both occurrences. Undo
		// then returns to the state after the single mark.
		click(item(popupAt("hill, the"), "Mark all as non-variant"));
		join(add);
		waitIdle();
		assertTrue(has(popupAt("hill, the"), "Mark as variant"));
		assertTrue(onEdt(() -> button(frame(), "Save Dictionary").isEnabled()));
		click(button(frame(), "Undo"));
		waitIdle();
		assertTrue(has(popupAt("hill, the"), "Normalise to..."));
		assertTrue(has(popupAt("hill"), "Mark as variant"));

		// Even after No to the removal, both occurrences are offered Normalise to... again.
		Thread remove = answer("Remove from dictionary", "No");
		click(item(popupAt("hill"), "Mark all as variant"));
		join(remove);
		waitIdle();
		assertTrue(has(popupAt("hill"), "Normalise to...") && has(popupAt("hill, the"), "Normalise to..."));
	}

	/**
	 * Marks knowe as non-variant, then all as variant with Yes to the removal, and undoes that. A
	 * new load in which knowe still offers Normalise to... shows that the undo did not add knowe
	 * to the dictionary.
	 */
	@Test
	void undoingMarkAllAsVariantAddsNoWordThatWasNeverInTheDictionary() {
		load("The knowe and the dale.");
		click(item(popupAt("knowe"), "Mark as non-variant"));
		Thread remove = answer("Remove from dictionary", "Yes");
		click(item(popupAt("knowe"), "Mark all as variant"));
		join(remove);
		waitIdle();
		click(button(frame(), "Undo"));
		waitIdle();

		load("The knowe.");
		assertTrue(has(popupAt("knowe"), "Normalise to..."));
	}
}
