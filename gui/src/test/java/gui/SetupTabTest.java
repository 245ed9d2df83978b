/*
 * Edits the options text on the Setup tab and applies it, then checks the options file in the
 * setup folder and how the open text behaves afterwards. Apply asks for confirmation and may ask
 * about unsaved changes. Each of these dialogs is answered by a background thread started before
 * the click. Refused options must show an error, and a cancelled change must leave the options
 * file exactly as it was.
 */
package gui;

import static gui.Program.act;
import static gui.Program.answer;
import static gui.Program.button;
import static gui.Program.click;
import static gui.Program.find;
import static gui.Program.item;
import static gui.Program.join;
import static gui.Program.onEdt;
import static gui.Program.popupAt;
import static gui.Program.tab;
import static gui.Program.text;
import static gui.Program.waitFor;
import static gui.Program.waitIdle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Setup tab: edited options are written to the setup folder and the program reloads with
 * them, the open text included; options refused or a change cancelled leave the file as it was.
 */
class SetupTabTest {

	@TempDir
	Path temp;

	@Test
	void appliedOptionsReloadTheOpenText() throws Exception {
		File in = temp.resolve("morwe.txt").toFile();
		Files.writeString(in.toPath(), "Good morwe to the hill.", StandardCharsets.UTF_8);
		Program.open(in);
		// item fails the test unless morwe's popup offers Normalise to..., which shows that morwe
		// starts out as a variant.
		item(popupAt("morwe"), "Normalise to...");

		Container setup = (Container) tab("Setup");
		JTextArea options = find(setup, JTextArea.class, t -> true);
		assertTrue(onEdt(options::getText).contains("word pattern\t"));
		act(() -> options.append("\nnonvariant override\tmorwe\n"));
		Thread apply = answer("Apply setup options?", "Yes");
		Thread discard = answer("Save changes?", "Discard changes");
		click(button(setup, "Apply"));
		join(apply);
		waitFor("the written options",
				() -> Program.read(new File("setup/options.txt")).contains("nonvariant override\tmorwe"));
		waitIdle();
		// After the reload, the popup offering Mark as variant shows that the override took effect
		// on the open text.
		waitFor("the reloaded text", () -> text().contains("Good morwe"));
		waitIdle();
		// Stops the discard answerer in case no Save changes? prompt showed.
		discard.interrupt();
		item(popupAt("morwe"), "Mark as variant");
	}

	@Test
	void refusedOrCancelledOptionsLeaveTheFileAsItWas() {
		Program.load("The hill and the dale.");
		// Marking hill leaves an unsaved change, which the cancelled Save changes? prompt below
		// relies on.
		click(item(popupAt("hill"), "Mark as non-variant"));
		waitIdle();
		Container setup = (Container) tab("Setup");
		JTextArea options = find(setup, JTextArea.class, t -> true);
		File file = new File("setup/options.txt");
		String before = Program.read(file);

		// An unmatched [ makes the word pattern invalid. The error must quote the option's name,
		// and the file must keep its content.
		act(() -> options.setText(before + "\nword pattern\t[\n"));
		Thread apply = answer("Apply setup options?", "Yes");
		AtomicReference<Object> message = new AtomicReference<Object>();
		Thread error = answer("Error", d -> {
			message.set(find(d, JOptionPane.class, p -> true).getMessage());
			button(d, "OK").doClick();
		});
		click(button(setup, "Apply"));
		join(apply);
		join(error);
		waitIdle();
		assertTrue(message.get().toString().contains("'word pattern'"));
		assertEquals(before, Program.read(file));

		act(() -> options.setText(before + "\nannotator id\tsomeone\n"));
		apply = answer("Apply setup options?", "Yes");
		// Cancel on the Save changes? prompt must also leave the file unchanged.
		Thread cancel = answer("Save changes?", "Cancel");
		click(button(setup, "Apply"));
		join(apply);
		join(cancel);
		waitIdle();
		assertEquals(before, Program.read(file));
		// Puts the text area back to the file's content for later tests.
		act(() -> options.setText(before));
	}

}
