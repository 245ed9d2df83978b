/*
 * Installs a recording ProgressListener on the shared Globals instance, reads files through
 * DocumentModel.processNewFile and checks what was recorded. A message prefix is joined to each
 * message with ": ", and a held finish lock keeps the read from finishing until the outermost
 * unlock and finish. A file written in ISO-8859-1 must read back with its accented letters intact.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.doc.DocumentModel;
import model.lookup.LookUpDictionary;

/**
 * Progress reported through Globals while a file is read, as MainScreen.openFile reads one.
 */
class GlobalsTest {

	@TempDir
	Path temp;

	/**
	 * Globals is one shared instance, so the handler set here stays installed until removeHandler
	 * clears it after each test.
	 */
	private final Globals global = Globals.getInstance();
	private final List<String> shown = new ArrayList<String>();

	@AfterEach
	void removeHandler() {
		global.setProgressHandler(null);
	}

	private DocumentModel loadModel() throws Exception {
		Setup setup = new Setup();
		setup.readFromFolder(temp.resolve("setup").toFile());
		LookUpDictionary lud = new LookUpDictionary(setup);
		// Both kinds of start are recorded as "start" and finishes as "finish", so the list keeps
		// the order without the progress numbers.
		global.setProgressHandler(new ProgressListener() {
			public void startProgress(int max) { shown.add("start"); }
			public void startIndeterminateProgress() { shown.add("start"); }
			public void setProgressCurrent(int current) {}
			public void writeProgressMessage(String message) { shown.add(message); }
			public void finishProgress() { shown.add("finish"); }
			public void terminateProgressDisplay() {}
		});
		return new DocumentModel(setup, new ConfidenceWeights(setup), lud);
	}

	@Test
	void progressFinishesOnceWhenTheOutermostLockIsReleased() throws Exception {
		DocumentModel docModel = loadModel();
		File text = temp.resolve("text.txt").toFile();
		Files.write(text.toPath(), "The kyng and the queene.".getBytes("UTF-8"));

		global.setProgressMessagePrefix("Processing text.txt (1/2)");
		// Holding the lock stops the read's own finish; the assertions below expect no "finish"
		// while it is held.
		global.lockFinishProgress();
		docModel.processNewFile(text, false, false);
		assertTrue(shown.size() > 3);
		assertTrue(!shown.contains("finish"));
		assertTrue(shown.contains("Processing text.txt (1/2): Evaluating words..."));
		// Only after unlocking does finishProgress reach the handler, and it must do so exactly
		// once and last.
		global.unlockFinishProgress();
		global.finishProgress();
		assertEquals("finish", shown.get(shown.size() - 1));
		assertEquals(1, shown.stream().filter(s -> s.equals("finish")).count());

		// The final finish cleared the prefix, and a read on its own finishes once, at its end.
		shown.clear();
		docModel.processNewFile(text, false, false);
		assertTrue(shown.contains("Evaluating words..."));
		assertEquals(1, shown.stream().filter(s -> s.equals("finish")).count());
		assertEquals("finish", shown.get(shown.size() - 1));
	}

	@Test
	void aDetectedEncodingReadsTheTextAsItWasWritten() throws Exception {
		DocumentModel docModel = loadModel();
		File text = temp.resolve("latin1.txt").toFile();
		String written = "Caf\u00e9 cr\u00e8me br\u00fbl\u00e9e, d\u00e9j\u00e0 vu \u00e0 la fran\u00e7aise; "
				+ "l'\u00e9t\u00e9 fran\u00e7ais et la ch\u00e2teau \u00e9l\u00e9gant \u00e0 c\u00f4t\u00e9 de l'\u00e9glise.";
		Files.write(text.toPath(), written.getBytes(Charset.forName("ISO-8859-1")));
		docModel.processNewFile(text, false, false);
		// The document text begins with a newline ahead of the file's contents, so the whole text
		// from 0 to the end must equal "\n" followed by what was written.
		assertEquals("\n" + written, docModel.getDoc().getText(0, docModel.getEndOfDoc()));
	}
}
