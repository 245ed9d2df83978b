/*
 * Runs DocumentModel over small texts written to temporary files and read with processNewFile,
 * then checks the Swing document text and the instances by type: 101 for variants, 102 for
 * normalised words and 103 for non-variants, as the assertions show. The read text begins with a
 * newline, so the first word starts at offset 1, and end offsets are exclusive. Edits are run
 * directly with execute, undo and redo, and the helpers at the end find offsets, instance lists
 * and holders for the assertions.
 */
package model.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.undo.CannotUndoException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.ConfidenceWeights;
import model.Setup;
import model.SuggestedReplacement;
import model.lookup.LookUpDictionary;

/**
 * Reading, saving, joining, foreign spans and dictionary changes, through DocumentModel joined to
 * the setup, dictionary and weights the way the main screen joins them.
 */
class DocumentModelTest {

	/**
	 * Each test gets a fresh folder, so the setup's options and training files do not carry over
	 * between tests.
	 */
	@TempDir
	Path temp;

	private Setup setup;
	private LookUpDictionary lud;
	private ConfidenceWeights cw;
	private DocumentModel docModel;

	/**
	 * The model is built from this setup, dictionary and weights and keeps using them, so later
	 * changes to the setup or dictionary show in how it reads.
	 */
	@BeforeEach
	void joinTheModel() throws Exception {
		setup = new Setup();
		setup.readFromFolder(temp.resolve("setup").toFile());
		lud = new LookUpDictionary(setup);
		cw = new ConfidenceWeights(setup);
		docModel = new DocumentModel(setup, cw, lud);
	}

	@Test
	void plainTextIsReadIntoVariantsAndNonVariantsSkippingMarkupEntitiesAndLatin() throws Exception {
		read("<p>Vpon the hill &amp; vpon the 2nd vale, "
			+ "<foreign lang=\"Latin\">deus vult</foreign> I haue loue.</p>");

		// The foreign tags are taken out, the entity decoded and <p> left in place.
		assertEquals("\n<p>Vpon the hill & vpon the 2nd vale, deus vult I haue loue.</p>", text());
		// Variants are listed in text order, so the capitalised Vpon comes before vpon.
		assertEquals(List.of("Vpon", "hill", "vpon", "vale", "haue", "loue"), words(101));
		assertEquals(List.of("the", "the", "I"), words(103));
		// A plain read normalises nothing, so there are no type 102 instances.
		assertEquals(0, docModel.getTokenCount(102));

		// Ignored markup, a word touching a digit and Latin words are not instances.
		assertNull(docModel.getInstanceAt(offsetOf("p>")));
		assertNull(docModel.getInstanceAt(offsetOf("nd ")));
		assertNull(docModel.getInstanceAt(offsetOf("deus")));
		assertNull(docModel.getInstanceAt(offsetOf("vult")));
		ForeignText latin = docModel.getForeignAt(offsetOf("vult"));
		assertEquals("Latin", latin.getLanguage());
		assertEquals(offsetOf("deus"), latin.getStartOffset());
		// The span ends at the space after vult, one past its last character.
		assertEquals(offsetOf(" I haue"), latin.getEndOffset());

		// "Vpon" and "vpon" share one holder; the instances sit where their words are.
		InstanceHolder<? extends Instance> vpon = holder(101, "vpon");
		assertEquals(2, vpon.size());
		// offsetOf finds the first exact match, which is the lowercase vpon rather than Vpon, so
		// this is the holder's second instance.
		assertEquals(offsetOf("vpon"), vpon.lastInstance().getStartOffset());
		assertSame(vpon.getWordHolder(), docModel.getInstanceAt(offsetOf("Vpon")).getHolder());
		assertEquals("7\t5\t0\t2\t9\t6\t0\t3", docModel.getStats());
	}

	@Test
	void textPastedIntoAnOpenTextFollowsItAndIsRead() throws Exception {
		read("The hill.");
		// Each pasted text goes after the open one, separated by a blank line, and is read into
		// instances like the file.
		docModel.processNewText("Vpon the vale", null);
		// after a text that ends in a word
		docModel.processNewText("Vpon the hill.", null);
		assertEquals("\nThe hill.\n\nVpon the vale\n\nVpon the hill.", text());
		assertEquals(List.of("hill", "Vpon", "vale", "Vpon", "hill"), words(101));
		// End offsets are exclusive: vale's instance ends four characters after its start.
		assertEquals(offsetOf("vale") + 4, docModel.getInstanceAt(offsetOf("vale")).getEndOffset());
	}

	@Test
	void plainSaveWritesTheNormalisedTextWithSourceEntitiesAndLeavesTheModelAsItWas()
		throws Exception {
		read("&quot;Vpon&quot; the hill &amp; the vale.");
		// The document holds the decoded quote, so Vpon starts at offset 2, after the leading
		// newline and the quote.
		ReplacedInstance upon = normalise(offsetOf("Vpon"));
		String edited = "\n\"Upon\" the hill & the vale.";
		assertEquals(edited, text());

		File plain = temp.resolve("plain.txt").toFile();
		// The file gets the edited words with the quotes and the ampersand encoded again, as in
		// the source.
		docModel.saveToFile(plain);
		assertEquals("&quot;Upon&quot; the hill &amp; the vale.", contents(plain));
		// The entities are decoded again and the word between them keeps its span.
		assertEquals(edited, text());
		assertSame(upon, docModel.getInstanceAt(2));
		// The document starts with a newline, a quote, then U, p, o, n at offsets 2 to 5, so the
		// word's exclusive end is 6, where the closing quote sits.
		assertEquals(6, upon.getEndOffset());
		assertNull(docModel.getInstanceAt(6));
	}

	@Test
	void savedWithTagsIsReadBackIntoTheSameNormalisedJoinedAndForeignText() throws Exception {
		// hea uen is one word split by a space; the join below makes it heauen.
		read("Vpon the hea uen &amp; the vale, <foreign lang=\"Latin\">deus vult</foreign> end.");
		normalise(offsetOf("Vpon"));
		// The range runs from the start of hea to just before the space and ampersand, so it
		// covers both parts.
		docModel.getJoinEdit(offsetOf("hea"), offsetOf(" &")).execute();
		// The joined word is a variant of its own, normalised like any other.
		normalise(offsetOf("heauen"));
		String edited = "\nUpon the heaven & the vale, deus vult end.";
		assertEquals(edited, text());

		File xml = temp.resolve("tagged.xml").toFile();
		// Normalised words carry their original and whether they were automatic; the join keeps
		// the spaced original and wraps the normalised word inside it.
		docModel.exportToXML(xml);
		String tagged = contents(xml);
		assertEquals("<normalised orig=\"Vpon\" auto=\"false\">Upon</normalised> the "
			+ "<join orig=\"hea uen\"><normalised orig=\"heauen\" auto=\"false\">heaven</normalised></join> "
			+ "&amp; the vale, <foreign lang=\"Latin\">deus vult</foreign> end.", tagged);
		// The tags go again once written, leaving the edited model.
		assertEquals(edited, text());
		assertEquals(102, docModel.getInstanceAt(offsetOf("Upon")).getType());

		// Reading the exported file turns the tags back into normalised instances, the join and
		// the foreign span.
		docModel.processNewFile(xml, false, false);
		assertEquals(edited, text());
		ReplacedInstance upon = (ReplacedInstance) docModel.getInstanceAt(offsetOf("Upon"));
		assertEquals("Upon", upon.getDisplayString());
		assertEquals("Vpon", upon.getOriginalDisplayText());
		assertFalse(upon.isAuto());
		ReplacedInstance heaven = (ReplacedInstance) docModel.getInstanceAt(offsetOf("heaven"));
		assertEquals("heaven", heaven.getDisplayString());
		assertEquals("heauen", heaven.getOriginalDisplayText());
		// The normalised word spans the whole join, ending just before the space and ampersand.
		assertEquals(offsetOf(" &"), heaven.getEndOffset());
		assertEquals("Latin", docModel.getForeignAt(offsetOf("deus")).getLanguage());
		assertNull(docModel.getInstanceAt(offsetOf("deus")));
		// Only vale is left as a variant: Upon and heaven are normalised, the Latin words are
		// foreign and the rest are not variants.
		assertEquals(List.of("vale"), words(101));

		// Writing the read-back model gives the same tags, so the join came back too.
		File again = temp.resolve("again.xml").toFile();
		docModel.exportToXML(again);
		assertEquals(tagged, contents(again));
	}

	@Test
	void tagOriginalWithANumericOrNamedDollarIsRead() throws Exception {
		// The entity line is appended to the options and the same Setup object is read again, so
		// the model built from it sees the named entity.
		Files.writeString(temp.resolve("setup/options.txt"), "entity\t&dollar;\t$\n", StandardOpenOption.APPEND);
		setup.readFromFolder(temp.resolve("setup").toFile());
		// The orig attribute uses a numeric entity for the first dollar and the named one for the
		// second; both become a dollar sign.
		read("<normalised orig=\"&#36;Vpon&dollar;\" auto=\"false\">Upon</normalised> the hill.");
		assertEquals("$Vpon$", ((ReplacedInstance) docModel.getInstanceAt(1)).getOriginalDisplayText());
	}

	@Test
	void joinAcrossAWindowsLineBreakMarksItOnce() throws Exception {
		read("It was.");
		// The pasted text breaks the word with a carriage return and a newline.
		docModel.processNewText("With\r\nout doubt.", null);
		docModel.getJoinEdit(offsetOf("With"), offsetOf("out") + 1).execute();
		File xml = temp.resolve("tagged.xml").toFile();
		docModel.exportToXML(xml);
		// The two-character break is written as one default line-break marker inside orig.
		assertTrue(contents(xml).endsWith("<join orig=\"With[lb]out\">Without</join> doubt."));
	}

	@Test
	void joinReplacesTheWordsAndItsUndoRestoresTextAndInstances() throws Exception {
		read("It was with out doubt the hill.");
		int with = offsetOf("with");
		// Both offsets are taken before the join; removing the space moves doubt one place left.
		int doubt = offsetOf("doubt");
		Instance withInstance = docModel.getInstanceAt(with);
		Instance outInstance = docModel.getInstanceAt(offsetOf("out"));

		// A selection from inside "with" to inside "out" joins the two whole words.
		DocumentModel.JoinEdit join = docModel.getJoinEdit(with + 1, offsetOf("out") + 1);
		assertTrue(join.isValid());
		join.execute();
		assertEquals("\nIt was without doubt the hill.", text());
		assertEquals(List.of("It", "was", "without", "doubt", "the"), words(103));
		assertEquals("without", docModel.getInstanceAt(with).getDisplayString());
		assertEquals("doubt", docModel.getInstanceAt(doubt - 1).getDisplayString());

		// Undo puts back the very instance objects the join removed, not new ones.
		join.undo();
		assertEquals("\nIt was with out doubt the hill.", text());
		assertEquals(List.of("It", "was", "with", "out", "doubt", "the"), words(103));
		assertSame(withInstance, docModel.getInstanceAt(with));
		assertSame(outInstance, docModel.getInstanceAt(offsetOf("out")));
		assertEquals("doubt", docModel.getInstanceAt(doubt).getDisplayString());

		join.redo();
		assertEquals("\nIt was without doubt the hill.", text());
		assertEquals("without", docModel.getInstanceAt(with).getDisplayString());

		// One word cannot be joined, nor can a normalised one.
		DocumentModel.JoinEdit single = docModel.getJoinEdit(offsetOf("hill"), offsetOf("."));
		assertFalse(single.isValid());
		// Executing an invalid edit throws rather than doing nothing.
		assertThrows(InvalidInstanceChangeException.class, single::execute);
		// Reading a new file replaces the model's text and instances.
		read("Vpon the hill.");
		normalise(offsetOf("Vpon"));
		assertFalse(docModel.getJoinEdit(offsetOf("Upon"), offsetOf(" hill")).isValid());
	}

	@Test
	void markingASpanForeignAndChangingItsLanguageHidesAndRestoresItsWords() throws Exception {
		read("The hill and the vale haue loue.");
		int hill = offsetOf("hill");
		int vale = offsetOf("vale");
		Instance hillInstance = docModel.getInstanceAt(hill);

		// A selection cutting into "hill" takes the whole word.
		DocumentModel.MarkSpanAsForeignEdit mark =
			docModel.getMarkAsForeignEdit(hill + 2, vale + 4, "Latin");
		assertTrue(mark.isValid());
		mark.execute();
		ForeignText foreign = docModel.getForeignAt(hill);
		assertEquals(hill, foreign.getStartOffset());
		// The span ends at the end of vale, vale + 4, because the selection ended exactly there.
		assertEquals(vale + 4, foreign.getEndOffset());
		assertEquals(List.of("haue", "loue"), words(101));
		assertEquals(List.of("The"), words(103));
		assertNull(docModel.getInstanceAt(hill));
		// A selection inside an existing foreign span cannot be marked again.
		assertFalse(docModel.getMarkAsForeignEdit(vale, vale + 2, "French").isValid());

		// Changing the span's language to English brings its words back as instances, the same
		// objects as before.
		DocumentModel.ChangeForeignTextLanguageEdit toEnglish =
			docModel.getChangeForeignTextLanguageEdit(foreign, "English");
		toEnglish.execute();
		assertEquals(List.of("hill", "vale", "haue", "loue"), words(101));
		assertEquals(List.of("The", "and", "the"), words(103));
		assertSame(hillInstance, docModel.getInstanceAt(hill));

		// Undo runs in the reverse order of execution: the language change first, then the
		// marking.
		toEnglish.undo();
		assertEquals("Latin", foreign.getLanguage());
		assertEquals(List.of("haue", "loue"), words(101));
		assertEquals(List.of("The"), words(103));

		mark.undo();
		assertNull(docModel.getForeignAt(hill));
		assertEquals(List.of("hill", "vale", "haue", "loue"), words(101));
		assertEquals(List.of("The", "and", "the"), words(103));
		assertEquals("\nThe hill and the vale haue loue.", text());
	}

	@Test
	void addingAndRemovingADictionaryWordDecidesHowTheWordIsReadAndIsUndone() throws Exception {
		// The file is kept so it can be read again after each dictionary change.
		File file = read("The vale and the hill.");
		WordHolder vale = docModel.getInstanceAt(offsetOf("vale")).getHolder();

		DocumentModel.AddWordToDictionaryEdit add = docModel.getAddWordToDictionaryEdit(vale, "vale");
		add.execute();
		assertTrue(vale.isInDictionary());
		assertNotNull(lud.checkWords("vale"));
		// Reading the file again is what shows the effect: vale is now a non-variant.
		docModel.processNewFile(file, false, false);
		assertEquals(List.of("hill"), words(101));
		assertEquals(List.of("The", "vale", "and", "the"), words(103));

		add.undo();
		assertFalse(vale.isInDictionary());
		assertNull(lud.checkWords("vale"));
		docModel.processNewFile(file, false, false);
		assertEquals(List.of("vale", "hill"), words(101));

		// A word already in the dictionary is left alone, so there is nothing to undo.
		WordHolder the = docModel.getInstanceAt(offsetOf("the")).getHolder();
		DocumentModel.AddWordToDictionaryEdit addKnown = docModel.getAddWordToDictionaryEdit(the, "the");
		addKnown.execute();
		// Undo on an edit that reports it cannot undo throws the Swing CannotUndoException.
		assertFalse(addKnown.canUndo());
		assertThrows(CannotUndoException.class, addKnown::undo);
		assertNotNull(lud.checkWords("the"));

		DocumentModel.RemoveWordFromDictionaryEdit remove =
			docModel.getRemoveWordFromDictionaryEdit(the, "the");
		remove.execute();
		assertFalse(the.isInDictionary());
		assertNull(lud.checkWords("the"));
		docModel.processNewFile(file, false, false);
		// With the word removed from the dictionary, both The and the are read as variants, since
		// they share one holder.
		assertEquals(List.of("The", "vale", "the", "hill"), words(101));

		remove.undo();
		assertTrue(the.isInDictionary());
		assertNotNull(lud.checkWords("the"));
		docModel.processNewFile(file, false, false);
		assertEquals(List.of("The", "and", "the"), words(103));
	}

	/**
	 * Normalises the variant at the offset to its best suggestion, as the word's pop-up menu does.
	 */
	private ReplacedInstance normalise(int offset) throws Exception {
		VariantInstance vi = (VariantInstance) docModel.getInstanceAt(offset);
		// findReplacementsForWord fills the holder's replacement list, which has to happen before
		// getReplacements is read; entry 0 is taken as the best.
		docModel.findReplacementsForWord(vi.getHolder(), 25);
		SuggestedReplacement best = vi.getHolder().getReplacements().get(0);
		new NormaliseVariantInstanceEdit(vi, best, docModel, lud).execute();
		// The same offset now holds the normalised instance that took the variant's place.
		return (ReplacedInstance) docModel.getInstanceAt(offset);
	}

	private File read(String content) throws Exception {
		// nanoTime gives each read its own file name, so a later read in the same test does not
		// overwrite a file kept for rereading.
		File file = temp.resolve("text" + System.nanoTime() + ".txt").toFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		docModel.processNewFile(file, false, false);
		return file;
	}

	private String text() throws BadLocationException {
		// The whole document text, including the leading newline the read adds.
		return docModel.getDoc().getText(0, docModel.getDoc().getLength());
	}

	private int offsetOf(String s) throws BadLocationException {
		// indexOf gives the first exact, case-sensitive match, so offsetOf("the") finds the
		// lowercase the after The.
		int offset = text().indexOf(s);
		assertTrue(offset >= 0, s + " not in the text");
		return offset;
	}

	private List<String> words(int type) {
		List<String> words = new ArrayList<>();
		// getInstances returns the instances in text order, which the list comparisons rely on.
		for (Instance instance : docModel.getInstances(type)) {
			words.add(instance.getDisplayString());
		}
		return words;
	}

	private InstanceHolder<? extends Instance> holder(int type, String word) {
		for (InstanceHolder<? extends Instance> holder : docModel.getHolderList(type)) {
			// Holders are matched ignoring case, since Vpon and vpon share one.
			if (holder.getWordHolder().getWord().equalsIgnoreCase(word)) {
				return holder;
			}
		}
		throw new AssertionError("no " + type + " holder for " + word);
	}

	private static String contents(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
