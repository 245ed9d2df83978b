/*
 * Exercises the undoable edits on a model read from one short text per test: one normalisation and
 * one of every instance of a variant, marking one or all of a holder's instances as another type,
 * and normalising every variant whose best score reaches a threshold. Several tests chain edits,
 * so undos run in the reverse order of the executes to get back to the read text. Instances are
 * compared by identity to show that undo restores the same objects.
 */
package model.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.Capitalisation;
import model.ConfidenceWeights;
import model.Setup;
import model.SuggestedReplacement;
import model.lookup.LookUpDictionary;

/**
 * The normalising and marking edits run on a model read from a small text, with the document
 * text and the instances checked after each execute, undo and redo.
 */
class EditsTest {

	@TempDir
	Path temp;

	private LookUpDictionary lud;
	private ConfidenceWeights cw;
	private DocumentModel docModel;

	/**
	 * Each test builds its setup, dictionary, weights and model afresh in its own temporary
	 * folder.
	 */
	@BeforeEach
	void joinTheModel() throws Exception {
		Setup setup = new Setup();
		setup.readFromFolder(temp.resolve("setup").toFile());
		lud = new LookUpDictionary(setup);
		cw = new ConfidenceWeights(setup);
		docModel = new DocumentModel(setup, cw, lud);
	}

	@Test
	void oneInstanceAndThenAllAreNormalisedKeepingCapitalisationAndUndone() throws Exception {
		// One capitalised and two lowercase vpon, all under one holder.
		read("Vpon the hill, vpon the vale, vpon the sea.");
		String original = text();
		VariantInstance first = (VariantInstance) docModel.getInstanceAt(offsetOf("Vpon"));
		WordHolder vpon = first.getHolder();
		SuggestedReplacement upon = best(vpon);
		// The suggestion itself is lowercase; the instance's capitalisation is applied when it is
		// normalised, giving Upon.
		assertEquals("upon", upon.getReplacementStringWithoutChangingCapitalisation());

		NormaliseVariantInstanceEdit one = new NormaliseVariantInstanceEdit(first, upon, docModel, lud);
		one.execute();
		String oneDone = "\nUpon the hill, vpon the vale, vpon the sea.";
		assertEquals(oneDone, text());
		// Offset 1 is the first word, after the newline the read puts at the start.
		ReplacedInstance upper = (ReplacedInstance) docModel.getInstanceAt(1);
		assertEquals("Upon", upper.getDisplayString());
		assertEquals("Vpon", upper.getOriginalDisplayText());
		assertEquals(List.of("vpon", "vpon"), words(101, "vpon"));

		one.undo();
		assertEquals(original, text());
		assertSame(first, docModel.getInstanceAt(1));
		assertEquals(0, docModel.getTokenCount(102));
		// Undo also drops the replaced holder the edit made for upon.
		assertNull(vpon.getAsReplaced("upon"));

		one.redo();
		assertEquals(oneDone, text());

		NormaliseAllInstancesOfVariantEdit all =
			new NormaliseAllInstancesOfVariantEdit(vpon, upon, false, docModel, lud);
		all.execute();
		String allDone = "\nUpon the hill, upon the vale, upon the sea.";
		assertEquals(allDone, text());
		assertEquals(List.of("Upon", "upon", "upon"), words(102));
		assertTrue(words(101, "vpon").isEmpty());
		// The three share the holder the single normalisation made.
		assertEquals(3, vpon.getAsReplaced("upon").size());

		all.undo();
		// Undoing all returns to the state after the single edit, not to the read text, because
		// the first Upon was not changed by it.
		assertEquals(oneDone, text());
		assertEquals(List.of("Upon"), words(102));
		assertEquals(List.of("vpon", "vpon"), words(101, "vpon"));

		all.redo();
		assertEquals(allDone, text());
		all.undo();
		// The undos run in the reverse order of the executes.
		one.undo();
		assertEquals(original, text());
		assertEquals(List.of("Vpon", "vpon", "vpon"), words(101, "vpon"));
		assertEquals(0, docModel.getTokenCount(102));
	}

	@Test
	void normalisingAllOfOneCapitalisationGivesTheNewHolderThatCapitalisation() throws Exception {
		read("VPON the hill, VPON the vale.");
		WordHolder vpon = docModel.getInstanceAt(offsetOf("VPON")).getHolder();
		new NormaliseAllInstancesOfVariantEdit(vpon, best(vpon), false, docModel, lud).execute();
		// Every instance is in capitals, so the new replaced holder records uppercase.
		assertEquals(Capitalisation.CapType.uppercase, vpon.getAsReplaced("upon").getCapitalisation());
	}

	@Test
	void normalisingAllToAShorterWordMovesTheWordsAfterAndUndoMovesThemBack() throws Exception {
		read("The MUSICKE and musicke of the hill.");
		int hill = offsetOf("hill");
		Instance hillInstance = docModel.getInstanceAt(hill);
		WordHolder musicke = docModel.getInstanceAt(offsetOf("musicke")).getHolder();

		NormaliseAllInstancesOfVariantEdit all =
			new NormaliseAllInstancesOfVariantEdit(musicke, best(musicke), false, docModel, lud);
		all.execute();
		assertEquals("\nThe MUSIC and music of the hill.", text());
		assertEquals(List.of("MUSIC", "music"), words(102));
		assertEquals("music", docModel.getInstanceAt(offsetOf("music ")).getDisplayString());
		assertEquals("and", docModel.getInstanceAt(offsetOf("and")).getDisplayString());
		// Each of the two replacements is two characters shorter, so hill moves from its first
		// offset to four places earlier and keeps the same instance object.
		assertSame(hillInstance, docModel.getInstanceAt(hill - 4));
		assertEquals(hill - 4, hillInstance.getStartOffset());

		all.undo();
		assertEquals("\nThe MUSICKE and musicke of the hill.", text());
		assertEquals(List.of("MUSICKE", "musicke"), words(101, "musicke"));
		assertEquals("musicke", docModel.getInstanceAt(offsetOf("musicke")).getDisplayString());
		assertEquals("and", docModel.getInstanceAt(offsetOf("and")).getDisplayString());
		// Undo puts the two characters back in each word, so hill returns to its first offset.
		assertSame(hillInstance, docModel.getInstanceAt(hill));
	}

	@Test
	void oneAndAllInstancesAreMarkedNonVariantAndBackWithUndo() throws Exception {
		read("The hill and the hill, the vale.");
		int firstHill = offsetOf("hill");
		// lastIndexOf finds the second hill, since offsetOf only finds the first.
		int secondHill = text().lastIndexOf("hill");
		VariantInstance hill = (VariantInstance) docModel.getInstanceAt(firstHill);
		WordHolder wh = hill.getHolder();

		// The type parameters name the instance's present class and the class it becomes; 103 is
		// the target type.
		MarkFInstanceAsTEdit<VariantInstance, CorrectInstance> one = new MarkFInstanceAsTEdit<>(hill, 103);
		one.execute();
		assertEquals(103, docModel.getInstanceAt(firstHill).getType());
		assertEquals(101, docModel.getInstanceAt(secondHill).getType());
		assertTrue(docModel.getHolderList(103).contains(wh.getAsCorrect()));
		// The holder sits in both lists while it has instances of both types.
		assertTrue(docModel.getHolderList(101).contains(wh.getAsVariant()));

		// Marking the new non-variant back as a variant brings back the first variant itself.
		CorrectInstance marked = (CorrectInstance) docModel.getInstanceAt(firstHill);
		MarkFInstanceAsTEdit<CorrectInstance, VariantInstance> back = new MarkFInstanceAsTEdit<>(marked, 101);
		back.execute();
		// Marking back restores the original VariantInstance, not a new one, and the correct
		// holder leaves the 103 list once it has no instances.
		assertSame(hill, docModel.getInstanceAt(firstHill));
		assertFalse(docModel.getHolderList(103).contains(wh.getAsCorrect()));
		back.undo();
		// back is undone first because it ran last.
		one.undo();
		assertSame(hill, docModel.getInstanceAt(firstHill));
		assertEquals(List.of("hill", "hill"), words(101, "hill"));
		assertFalse(docModel.getHolderList(103).contains(wh.getAsCorrect()));

		// Every instance of the holder moves from type 101 to type 103.
		MarkAllFInstancesAsTEdit<VariantInstance, CorrectInstance> all =
			new MarkAllFInstancesAsTEdit<>(wh, 101, 103);
		all.execute();
		assertTrue(words(101, "hill").isEmpty());
		assertEquals(List.of("The", "hill", "and", "the", "hill", "the"), words(103));
		assertFalse(docModel.getHolderList(101).contains(wh.getAsVariant()));
		assertEquals(2, wh.getAsCorrect().size());

		all.undo();
		assertEquals(List.of("hill", "hill"), words(101, "hill"));
		assertSame(hill, docModel.getInstanceAt(firstHill));
		// Undo returns both hills to type 101, leaving the other non-variants in text order.
		assertEquals(List.of("The", "and", "the", "the"), words(103));
		all.redo();
		assertEquals(103, docModel.getInstanceAt(secondHill).getType());
		assertEquals("\nThe hill and the hill, the vale.", text());

		// A normalised instance is reverted, not marked.
		read("Vpon the hill.");
		VariantInstance vi = (VariantInstance) docModel.getInstanceAt(1);
		new NormaliseVariantInstanceEdit(vi, best(vi.getHolder()), docModel, lud).execute();
		Instance ri = docModel.getInstanceAt(1);
		// The constructor itself throws for a normalised instance, before any execute.
		assertThrows(InvalidInstanceChangeException.class, () -> new MarkFInstanceAsTEdit<>(ri, 103));
		// Marking all of the holder's normalised instances back as variants is refused in the same
		// way.
		assertThrows(InvalidInstanceChangeException.class,
			() -> new MarkAllFInstancesAsTEdit<>(ri.getHolder(), 102, 101));
	}

	@Test
	void processingAllVariantsNormalisesOnlyWordsScoringAtLeastTheThreshold() throws Exception {
		read("Vpon the hill I haue it, vpon it.");
		// A limit of 1 returns only the best suggestion, whose score is taken.
		double vponScore = lud.findReplacements("vpon", 1, cw).get(0).getScore();
		double haueScore = lud.findReplacements("haue", 1, cw).get(0).getScore();
		assertTrue(vponScore > haueScore);
		// "hill" has no suggestion at all, so it is passed over whatever the threshold.
		assertTrue(lud.findReplacements("hill", 1, cw).isEmpty());
		// The threshold is vpon's own best score: above haue's, and "at least" lets vpon through.
		// With the weights not updated the scores stay put while the edit runs.
		ProcessAllVariantsEdit process = new ProcessAllVariantsEdit(vponScore, false, docModel, cw, lud);
		process.execute();
		String processed = "\nUpon the hill I haue it, upon it.";
		assertEquals(processed, text());
		assertEquals(List.of("Upon", "upon"), words(102));
		assertEquals(List.of("hill", "haue"), words(101));
		// Normalisations made by processing all variants are marked automatic, unlike a single
		// normalisation through its own edit.
		for (Instance instance : docModel.getInstances(102)) {
			assertTrue(((ReplacedInstance) instance).isAuto());
		}

		// Undo restores every variant the process changed, in text order with the ones it left.
		process.undo();
		assertEquals("\nVpon the hill I haue it, vpon it.", text());
		assertEquals(List.of("Vpon", "hill", "haue", "vpon"), words(101));
		assertEquals(0, docModel.getTokenCount(102));

		process.redo();
		assertEquals(processed, text());
		assertEquals(List.of("hill", "haue"), words(101));
	}

	private SuggestedReplacement best(WordHolder wh) {
		// The holder's replacement list is filled before it is read, and its first entry is taken
		// as the best.
		docModel.findReplacementsForWord(wh, 25);
		return wh.getReplacements().get(0);
	}

	private void read(String content) throws Exception {
		// Each read writes a new file named by nanoTime and replaces the model's text and
		// instances.
		File file = temp.resolve("text" + System.nanoTime() + ".txt").toFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		docModel.processNewFile(file, false, false);
	}

	private String text() throws BadLocationException {
		// The text includes the leading newline the read adds.
		return docModel.getDoc().getText(0, docModel.getDoc().getLength());
	}

	private int offsetOf(String s) throws BadLocationException {
		// indexOf returns the first exact match; later occurrences need lastIndexOf, as for the
		// second hill.
		int offset = text().indexOf(s);
		assertTrue(offset >= 0, s + " not in the text");
		return offset;
	}

	private List<String> words(int type) {
		// No word means no filtering by holder.
		return words(type, null);
	}

	/**
	 * The display strings of the instances of the type, in text order; with a word, only those
	 * of that word's holder.
	 */
	private List<String> words(int type, String word) {
		List<String> words = new ArrayList<>();
		for (Instance instance : docModel.getInstances(type)) {
			// The word is compared ignoring case, so Vpon and vpon both pass a vpon filter.
			if (word == null || instance.getHolder().getWord().equalsIgnoreCase(word)) {
				words.add(instance.getDisplayString());
			}
		}
		return words;
	}
}
