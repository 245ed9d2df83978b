package gui;

import static gui.Program.find;
import static gui.Program.frame;
import static gui.Program.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import model.Setup;

/**
 * The start, in a program of its own: a start folder whose previous-setups list cannot be read
 * starts on the default setup, once the errors are answered.
 */
class StartTest {

	@Test
	void aPreviousSetupsListThatCannotBeReadStartsTheDefaultSetup() throws Exception {
		Program.delete(new File("setup"));
		Program.delete(new File("previous_setups.txt"));
		new File("previous_setups.txt").mkdir();
		try {
			// the list not read, no entry to start from, and the list not written
			Thread errors = new Thread(() -> {
				for (int i = 0; i < 3; i++) {
					Program.join(Program.answer("Error", "OK"));
				}
			});
			errors.setDaemon(true);
			errors.start();
			Program.start();
			JLabel shown = find(frame(), JLabel.class, l -> "Setup Folder".equals(l.getName()));
			assertEquals(Setup.getListStringFromFolder(new File("setup")), onEdt(shown::getText));
		} finally {
			Program.delete(new File("previous_setups.txt"));
		}
	}
}
