/*
 * Checks that Setup, read from a folder, writes a default options file there, serves its defaults,
 * and picks up edited option lines on a fresh read. It also checks that every read moves its
 * folder to the head of the shared list of previous setups, and that list strings map back to
 * their folders.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupTest {

	@TempDir
	Path temp;

	@Test
	void newFolderGetsDefaultOptionsAndEditedOptionsAreReadBack() throws Exception {
		// The folder does not exist yet; reading it creates options.txt holding the defaults
		// asserted below.
		File folder = temp.resolve("first").toFile();
		Setup setup = new Setup();
		setup.readFromFolder(folder);

		File options = new File(folder, "options.txt");
		assertTrue(options.exists());
		assertEquals("detect", setup.getEncoding());
		assertEquals("normalised", setup.getNormalisedTag());
		assertEquals("[lb]", setup.getJoinLineBreakMarker());
		assertTrue(setup.isLanguageToProcess("english"));
		// Latin is a known language, but not one whose words are processed.
		assertFalse(setup.isLanguageToProcess("Latin"));
		assertTrue(setup.getLanguages().contains("Latin"));
		assertTrue(setup.isVARDXMLTag("foreign"));
		assertFalse(setup.isVARDXMLTag("p"));
		assertEquals("&", setup.getEntities().get("&amp;"));
		// The word pattern takes a single inner apostrophe or hyphen, but not two hyphens
		// together.
		assertTrue(setup.getWordPattern().matcher("o'er").matches());
		assertTrue(setup.getWordPattern().matcher("to-day").matches());
		assertFalse(setup.getWordPattern().matcher("to--day").matches());
		assertFalse(setup.isAnnotatorIDSet());
		assertEquals(new File(folder.getCanonicalFile(), "training"), setup.getTrainingFolder());

		// Options are key, tab, value lines: the default encoding value is swapped, three lines
		// are added, and a new Setup reads the file.
		String text = new String(Files.readAllBytes(options.toPath()), "UTF-8")
				.replace("encoding\tdetect", "encoding\tUTF-8")
				+ "always apply\tvv\tw\nannotator id\tme\nannotator id attribute\tby\n";
		Files.write(options.toPath(), text.getBytes("UTF-8"));
		Setup reread = new Setup();
		reread.readFromFolder(folder);
		assertEquals("UTF-8", reread.getEncoding());
		assertEquals("w", reread.getAlwaysApplyRules().get("vv"));
		assertTrue(reread.isAnnotatorIDSet() && reread.isAnnotatorIDAttributeSet());
		assertEquals("me", reread.getAnnotatorID());
	}

	@Test
	void eachReadPutsItsFolderFirstInThePreviousSetupsList() throws Exception {
		Setup first = new Setup();
		first.readFromFolder(temp.resolve("one").toFile());
		Setup second = new Setup();
		second.readFromFolder(temp.resolve("two").toFile());
		// Reading the first folder again moves it back ahead of the second without adding a second
		// entry.
		first.readFromFolder(temp.resolve("one").toFile());

		// The list is read through a static call, so it belongs to no single Setup; only its first
		// two places are checked.
		Vector<String> list = Setup.getPreviousSetupsList();
		assertEquals(first.getListString(), list.get(0));
		assertEquals(second.getListString(), list.get(1));
		assertEquals(1, list.stream().filter(s -> s.equals(first.getListString())).count());

		String folder = Setup.getFolderFromListString(list.get(1));
		assertEquals(temp.resolve("two").toFile().getCanonicalPath(), folder);
		assertEquals(second.getListString(), Setup.getListStringFromFolder(new File(folder)));
		// A string holding no folder gives null rather than throwing.
		assertNull(Setup.getFolderFromListString("no folder here"));
	}
}
