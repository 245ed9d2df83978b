/*
 * Exercises the main window of the shared running program: opening a file, normalising and undoing
 * from the word popup, saving with and without tags, failed saves and setup changes, and how the
 * weights table follows the slider. Each step reaches the window through Program, and any modal
 * dialog is answered by a background thread started before the click that opens it. Because all
 * tests share one program, leftover unsaved changes are discarded and a new text is started before
 * the setup is switched.
 */
package gui;

import static gui.Program.act;
import static gui.Program.answer;
import static gui.Program.button;
import static gui.Program.chooseFile;
import static gui.Program.click;
import static gui.Program.find;
import static gui.Program.frame;
import static gui.Program.join;
import static gui.Program.onEdt;
import static gui.Program.text;
import static gui.Program.textPane;
import static gui.Program.waitFor;
import static gui.Program.waitIdle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.Setup;

/**
 * The main window's own jobs: opening a text, normalising from the popup, undo and redo, saving
 * with tags and without, changing the setup, and the confidence weights table.
 */
class MainScreenTest {

	@TempDir
	Path temp;

	@Test
	void opensNormalisesUndoesAndSavesWithTags() throws Exception {
		File in = temp.resolve("in.txt").toFile();
		Files.writeString(in.toPath(), "Vpon the hill, vpon the vale.", StandardCharsets.UTF_8);
		// Program.open answers any Save changes? prompt left by earlier tests and waits until the
		// file's text shows.
		Program.open(in);

		// The trailing words make indexOf land on the second vpon, not the capitalised first one.
		List<JMenuItem> items = Program.popupAt("vpon the vale");
		// Normalise under the upon suggestion's submenu changes only this occurrence, so the saved
		// file keeps the first Vpon untagged.
		click(find(suggestion(items, "upon"), JMenuItem.class, i -> "Normalise".equals(i.getText())));
		waitFor("the normalised word", () -> text().contains("upon the vale"));
		waitIdle();

		// waitIdle between steps keeps each press from landing while the interface is still
		// disabled by the previous change.
		click(button(frame(), "Undo"));
		waitFor("the undone normalisation", () -> text().contains("vpon the vale"));
		waitIdle();
		click(button(frame(), "Redo"));
		waitFor("the redone normalisation", () -> text().contains("upon the vale"));
		waitIdle();

		File out = temp.resolve("out.xml").toFile();
		Thread save = chooseFile("Save", out);
		click(button(frame(), "Save With XML Tags"));
		join(save);
		// A length above zero means writing has begun; waitIdle then lets it complete before the
		// file is read.
		waitFor("the saved file", () -> out.length() > 0);
		waitIdle();
		// auto="false" marks the normalisation made by hand, and the untouched Vpon is written
		// without a tag.
		assertEquals("Vpon the hill, <normalised orig=\"vpon\" auto=\"false\">upon</normalised> the vale.",
				Files.readString(out.toPath(), StandardCharsets.UTF_8).trim());

		File second = temp.resolve("second.txt").toFile();
		Files.writeString(second.toPath(), "Good morwe to the hill.", StandardCharsets.UTF_8);
		Program.open(second);
		// The words in the Text tab's current list must match the words highlighted, so the
		// highlights follow the newly opened document.
		assertEquals(listShown(), highlighted());
	}

	/**
	 * The words of the Text tab's list shown, sorted.
	 */
	private static List<String> listShown() {
		return onEdt(() -> {
			// The combo box named List holds the name of the list shown, and the JList carrying
			// that name is the one read.
			Object type = find(frame(), JComboBox.class, c -> "List".equals(c.getName())).getSelectedItem();
			ListModel<?> shown = find(frame(), JList.class, l -> type.equals(l.getName())).getModel();
			List<String> words = new ArrayList<String>();
			for (int i = 0; i < shown.getSize(); i++) {
				// Strips a trailing count in brackets, so "morwe (1)" becomes "morwe" and can be
				// compared with the highlighted text.
				words.add(shown.getElementAt(i).toString().replaceAll(" \\(\\d+\\)$", ""));
			}
			Collections.sort(words);
			return words;
		});
	}

	/**
	 * The words highlighted in the text, sorted.
	 */
	private static List<String> highlighted() {
		return onEdt(() -> {
			List<String> words = new ArrayList<String>();
			for (Highlighter.Highlight h : textPane().getHighlighter().getHighlights()) {
				// Each highlight's text is read from its start offset over its length.
				words.add(textPane().getText(h.getStartOffset(), h.getEndOffset() - h.getStartOffset()));
			}
			Collections.sort(words);
			return words;
		});
	}

	/**
	 * Returns the first item whose text starts with the replacement followed by " (", so "uponn ("
	 * does not match "upon". Throws NoSuchElementException when no item matches.
	 */
	static JMenuItem suggestion(List<JMenuItem> items, String replacement) {
		return items.stream().filter(i -> i.getText().startsWith(replacement + " (")).findFirst().orElseThrow();
	}

	@Test
	void aSaveNotConfirmedOrFailingKeepsTheFileAndTheText() throws Exception {
		// Covers a Save changes? prompt that may not appear; the answerer is interrupted after
		// load so it cannot answer a later dialog.
		Thread discard = answer("Save changes?", "Discard changes");
		Program.load("Vpon the hill.");
		discard.interrupt();
		File kept = temp.resolve("kept.txt").toFile();
		Files.writeString(kept.toPath(), "kept", StandardCharsets.UTF_8);
		Thread choose = chooseFile("Save", kept);
		// Closes the Overwrite? dialog through its window instead of a button, so the overwrite is
		// neither confirmed nor refused.
		Thread close = answer("Overwrite?", d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		click(button(frame(), "Save Without XML Tags"));
		join(choose);
		join(close);
		waitIdle();
		// The old content left in place shows that nothing was written.
		assertEquals("kept", Files.readString(kept.toPath(), StandardCharsets.UTF_8));

		// A path under a regular file cannot be created, so this save fails; the Error and Save
		// as? answerers are started before the click.
		Thread failing = chooseFile("Save", new File(kept, "out.txt"));
		Thread error = answer("Error", "OK");
		Thread saveAs = answer("Save as?", "Cancel");
		click(button(frame(), "Save Without XML Tags"));
		join(failing);
		join(error);
		join(saveAs);
		waitFor("the text shown again", () -> text().contains("Vpon the hill."));
		waitIdle();
	}

	@Test
	void aFailedSetupChangeKeepsTheSetupInUseAndTheBoxWorking() throws Exception {
		File plain = temp.resolve("plain.txt").toFile();
		Files.writeString(plain.toPath(), "not a folder", StandardCharsets.UTF_8);
		// a new text, so that no setup change reopens a file an earlier test has deleted
		click(button(frame(), "New"));
		Thread discard = answer("Save changes?", "Discard changes");
		// The chosen setup folder lies under a regular file, so the change must fail with an Error
		// dialog.
		Thread browse = chooseFile("Save", new File(plain, "setup"));
		Thread error = answer("Error", "OK");
		click(find(frame(), AbstractButton.class, b -> "Browse for setup folder".equals(b.getToolTipText())));
		join(browse);
		join(error);
		// Stops the discard answerer so it cannot catch a later dialog.
		discard.interrupt();
		waitIdle();

		// A working change to a new folder, checked by the options file written there, followed by
		// a change back to the default folder that later tests use.
		change(temp.resolve("other").toFile());
		assertTrue(new File(temp.toFile(), "other/options.txt").exists());
		change(new File("setup"));
	}

	/**
	 * Chooses the setup folder in the top bar's box and waits until it is in use.
	 */
	private static void change(File folder) throws Exception {
		// The box's entry is the string that Setup builds for the folder; that same string is
		// later compared with the Setup Folder label.
		String listString = Setup.getListStringFromFolder(folder);
		JComboBox<?> box = find(frame(), JComboBox.class, JComboBox::isEditable);
		JLabel shown = find(frame(), JLabel.class, l -> "Setup Folder".equals(l.getName()));
		Thread discard = answer("Save changes?", "Discard changes");
		act(() -> box.setSelectedItem(listString));
		// The change counts as done once the label named Setup Folder shows the same string.
		waitFor("the setup in use", () -> listString.equals(onEdt(shown::getText)));
		discard.interrupt();
		waitIdle();
	}

	@Test
	void theWeightsTableFollowsTheFScoreSlider() {
		JTable table = find(frame(), JTable.class, t -> t.getModel() instanceof ConfidenceWeightsTableModel);
		int weightColumn = table.getColumnCount() - 1;
		// Row 2 is the Phonetic Matching row, as checked below; its column 1 is the value expected
		// not to move with the slider.
		String precision = onEdt(() -> table.getValueAt(2, 1).toString());
		String weight = onEdt(() -> table.getValueAt(2, weightColumn).toString());
		assertEquals("Phonetic Matching", onEdt(() -> table.getValueAt(2, 0)));

		JSlider slider = find(frame(), JSlider.class, s -> true);
		// Moving the slider to 3 must change the weight but not column 1. Returning it to 0 must
		// restore the first weight, which the test expects to be the slider's starting value.
		act(() -> slider.setValue(3));
		waitFor("the table to follow", () -> !weight.equals(onEdt(() -> table.getValueAt(2, weightColumn))));
		assertEquals(precision, onEdt(() -> table.getValueAt(2, 1)));
		act(() -> slider.setValue(0));
		waitFor("the table to follow back", () -> weight.equals(onEdt(() -> table.getValueAt(2, weightColumn))));
		// Shows that the weight and column 1 differ, so the checks above did not compare two equal
		// strings.
		assertNotEquals(weight, precision);
	}
}
