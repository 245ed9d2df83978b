/*
 * Drives the Batch and Train tabs of the shared running program through Program's helpers. Files
 * reach each tab's list through a file dialog that a background answerer fills in once the button
 * click opens it. Batch runs on temporary files and writes to an output folder under the JUnit
 * temp directory, and its results are checked on disk. Train's effect is read from the confidence
 * weights table and from the popup suggestions on a newly loaded text.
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
import static gui.Program.load;
import static gui.Program.onEdt;
import static gui.Program.popupAt;
import static gui.Program.tab;
import static gui.Program.waitFor;
import static gui.Program.waitIdle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Batch tab normalises the listed files into the output folder; the Train tab teaches the
 * weights and the dictionary from tagged texts.
 */
class BatchAndTrainTabsTest {

	@TempDir
	Path temp;

	@Test
	void batchNormalisesTheListedFilesOnly() throws Exception {
		File kept = write("kept.txt", "Vpon the sea.");
		File removed = write("removed.txt", "Vpon the sea.");
		Container batch = (Container) tab("Batch");
		// The first JList under the tab is taken as the file list.
		JList<?> files = find(batch, JList.class, l -> true);
		for (File file : List.of(kept, removed)) {
			// The answerer is started before the click, so it is already polling when the modal
			// Open dialog appears; join then waits until the file was approved.
			Thread choose = chooseFile("Open", file);
			click(button(batch, "Add File(s)"));
			join(choose);
			waitIdle();
		}
		// Adding may complete after the dialog has closed, so the count is polled rather than read
		// once.
		waitFor("both files listed", () -> onEdt(() -> files.getModel().getSize()) == 2);
		// Selecting by the File that was given to the chooser relies on the list holding an equal
		// value.
		act(() -> files.setSelectedValue(removed, false));
		click(button(batch, "Remove File(s)"));
		assertEquals(1, onEdt(() -> files.getModel().getSize()).intValue());

		Path out = temp.resolve("out");
		// The tab also has formatted text fields, so excluding JFormattedTextField picks the plain
		// field that is used as the output folder.
		act(() -> find(batch, JTextField.class, f -> !(f instanceof JFormattedTextField)).setText(out.toString()));
		click(button(batch, "Process list"));
		waitFor("the tagged output", () -> outputs(out, "kept.txt").size() == 1);
		waitIdle();
		assertEquals("<normalised orig=\"Vpon\" auto=\"true\">Upon</normalised> the sea.",
				Files.readString(outputs(out, "kept.txt").get(0), StandardCharsets.UTF_8).trim());
		assertTrue(outputs(out, "removed.txt").isEmpty());

		// The chosen folder does not exist; the list staying at one entry shows that nothing was
		// added.
		Thread missing = chooseFile("Open", temp.resolve("missing").toFile());
		click(button(batch, "Add Folder(s)"));
		join(missing);
		waitIdle();
		assertEquals(1, onEdt(() -> files.getModel().getSize()).intValue());
	}

	@Test
	void trainingTeachesTheWeightsAndTheDictionary() throws Exception {
		Container train = (Container) tab("Train");
		// With no files listed, Train is expected to raise an Error dialog, which the answerer
		// closes with OK.
		Thread refuse = answer("Error", "OK");
		click(button(train, "Train"));
		join(refuse);

		File tagged = write("tagged.xml", "The <normalised orig=\"hyllocke\" auto=\"false\">hillock</normalised>.");
		Thread choose = chooseFile("Open", tagged);
		click(button(train, "Add File(s)"));
		join(choose);
		// The table is found by its model type anywhere in the main window, not only under the
		// Train tab.
		JTable table = find(frame(), JTable.class, t -> t.getModel() instanceof ConfidenceWeightsTableModel);
		// Snapshot of the value cells, taken before training so that any change can be detected.
		String before = onEdt(() -> cells(table));
		act(() -> find(train, JCheckBox.class, c -> true).setSelected(true));
		click(button(train, "Train"));
		waitFor("the weights to learn", () -> !before.equals(onEdt(() -> cells(table))));
		waitIdle();

		// A new text with the variant spelling; hillock offered in its popup shows that the tagged
		// pair was learnt.
		load("The hyllocke.");
		assertTrue(popupAt("hyllocke").stream().anyMatch(i -> i.getText().startsWith("hillock (")));
	}

	private File write(String name, String text) throws Exception {
		File file = temp.resolve(name).toFile();
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * Returns every path under the folder whose file name equals name, at any depth. It returns an
	 * empty list when the folder is missing or the walk fails, so waitFor can poll it before
	 * processing has written anything.
	 */
	private static List<Path> outputs(Path folder, String name) {
		if (!Files.exists(folder)) {
			return List.of();
		}
		try (Stream<Path> paths = Files.walk(folder)) {
			return paths.filter(p -> p.getFileName().toString().equals(name)).collect(Collectors.toList());
		} catch (Exception e) {
			return List.of();
		}
	}

	/**
	 * Joins the values of every row from column 1 onward, each followed by a space, and leaves
	 * column 0 out. For example, 2 rows of 3 columns give 4 values.
	 */
	private static String cells(JTable table) {
		StringBuilder cells = new StringBuilder();
		for (int row = 0; row < table.getRowCount(); row++) {
			for (int column = 1; column < table.getColumnCount(); column++) {
				cells.append(table.getValueAt(row, column)).append(' ');
			}
		}
		return cells.toString();
	}
}
