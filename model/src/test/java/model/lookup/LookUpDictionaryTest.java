package model.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.ConfidenceWeights;
import model.Globals;
import model.Setup;
import model.SuggestedReplacement;

class LookUpDictionaryTest {

	@TempDir
	Path temp;

	/**
	 * A setup in the temporary folder, with the given lines added to its default options.
	 */
	private Setup setup(String... optionLines) throws IOException {
		File folder = temp.toFile();
		new Setup().readFromFolder(folder);
		Files.write(new File(folder, "options.txt").toPath(),
				("\n" + String.join("\n", optionLines) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		Setup setup = new Setup();
		setup.readFromFolder(folder);
		return setup;
	}

	private static SuggestedReplacement find(List<SuggestedReplacement> suggestions, String replacement) {
		for (SuggestedReplacement sr : suggestions) {
			if (sr.getReplacementStringWithoutChangingCapitalisation().equals(replacement)) {
				return sr;
			}
		}
		return null;
	}

	private static double tp(SuggestedReplacement sr, String method) {
		return sr.getScoreUpdate(method).getUpdate().tp();
	}

	private static String read(Setup setup, String path) throws IOException {
		return new String(Files.readAllBytes(new File(setup.getTrainingFolder(), path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void newSetupTakesTheScowlListsBesideTheStartFolder() throws Exception {
		// The tests start beside scowl/, which holds english-words.10 and a README to pass over.
		Setup setup = setup();
		LookUpDictionary lud = new LookUpDictionary(setup);
		assertEquals(90, lud.checkWords("zephyr").getFreq());
		// a word of the common words list keeps the higher of its two frequencies
		assertEquals(62000, lud.checkWords("the").getFreq());
		assertNull(lud.checkWords("zzyzx"));
		assertTrue(read(setup, "words.txt").contains("zephyrs\t90"));
	}

	@Test
	void eachReplacementMethodFindsItsCandidate() throws Exception {
		Setup setup = setup();
		LookUpDictionary lud = new LookUpDictionary(setup);
		ConfidenceWeights cw = new ConfidenceWeights(setup);

		// known variant from the predef list
		SuggestedReplacement upon = lud.findReplacements("vpon", 0, cw).get(0);
		assertEquals("upon", upon.getReplacementStringWithoutChangingCapitalisation());
		assertTrue(tp(upon, "KV") > 0);

		// not a known variant: the rule ^v -> u rewrites it to a word
		SuggestedReplacement unless = lud.findReplacements("vnless", 0, cw).get(0);
		assertEquals("unless", unless.getReplacementStringWithoutChangingCapitalisation());
		assertEquals(0, tp(unless, "KV"));
		assertTrue(tp(unless, "LR") > 0);

		// no variant and no rule reach "there", only its Soundex code T600; the closer word is first
		List<SuggestedReplacement> thare = lud.findReplacements("thare", 0, cw);
		SuggestedReplacement there = thare.get(0);
		assertEquals("there", there.getReplacementStringWithoutChangingCapitalisation());
		assertEquals(0, tp(there, "KV"));
		assertEquals(0, tp(there, "LR"));
		assertTrue(tp(there, "PM") > 0);
		assertNotNull(find(thare, "their"));
	}

	@Test
	void soundexScoreOfAPairIsTheOneTheSoundexSearchGives() throws Exception {
		LookUpDictionary lud = new LookUpDictionary(setup());
		double score = 0;
		for (ReplacementWord rw : lud.findWordWithSoundex("vpon", WordUtilities.getSoundexCode("vpon"))) {
			if (rw.getWord().toString().equals("upon")) {
				score = rw.getScore();
			}
		}
		assertTrue(score > 0);
		assertEquals(score, lud.getSEScore("vpon", "upon"));
	}

	@Test
	void alwaysApplyRuleOfTheSetupWinsAloneWithLimitOne() throws Exception {
		Setup setup = setup("always apply\t^ye$\tthe");
		// weights trained so that only known variants count: a sole known variant scores 100
		setup.getTrainingFolder().mkdirs();
		Files.write(new File(setup.getTrainingFolder(), "confidence_weights.txt").toPath(),
				"KV\t1\t0\t1\nLR\t0\t1\t1\nPM\t0\t1\t1\nED\t0\t1\t1\n".getBytes(StandardCharsets.UTF_8));
		LookUpDictionary lud = new LookUpDictionary(setup);
		ConfidenceWeights cw = new ConfidenceWeights(setup);
		lud.addUserVariant("the", "thee");

		List<SuggestedReplacement> one = lud.findReplacements("ye", 1, cw);
		assertEquals(1, one.size());
		assertEquals("the", one.get(0).getReplacementStringWithoutChangingCapitalisation());
		assertEquals(99, one.get(0).getScore());

		// without a limit the other methods still run on the rewritten "the", and their
		// candidates are ranked with it
		List<SuggestedReplacement> all = lud.findReplacements("ye", 0, cw);
		assertEquals("thee", all.get(0).getReplacementStringWithoutChangingCapitalisation());
		assertEquals(99, find(all, "the").getScore());
	}

	@Test
	void userWordVariantAndRuleAreSavedAndFoundOnSecondLoad() throws Exception {
		Setup setup = setup();
		LookUpDictionary lud = new LookUpDictionary(setup);
		// a new dictionary has written its training files, so nothing is pending
		assertFalse(lud.isWordsChanged() || lud.isVariantsChanged() || lud.isRulesChanged());

		// the program marks a user word changed itself after adding it
		lud.addUserWord("frobnicate");
		lud.setWordsChanged(true, Globals.NEW_LINE + "added: frobnicate");
		lud.addUserVariant("frobnicait", "frobnicate");
		lud.addRule(new Rule("ph", "f", Rule.Position.Start, true));
		assertTrue(lud.isVariantsChanged() && lud.isRulesChanged());

		lud.writeWordsToFile();
		lud.writeVariantsToFile();
		lud.writeRulesToFile();
		assertFalse(lud.isWordsChanged() || lud.isVariantsChanged() || lud.isRulesChanged());
		assertTrue(read(setup, "logs/words_change_log.txt").contains("added: frobnicate"));
		assertTrue(read(setup, "logs/variants_change_log.txt").contains("added: frobnicait -> frobnicate"));
		assertTrue(read(setup, "logs/rules_change_log.txt").contains("added: ^ph -> f"));

		LookUpDictionary reloaded = new LookUpDictionary(setup);
		ConfidenceWeights cw = new ConfidenceWeights(setup);
		assertTrue(reloaded.checkWords("frobnicate").isUserAdded());
		assertFalse(reloaded.checkWords("upon").isUserAdded());

		SuggestedReplacement variant = find(reloaded.findReplacements("frobnicait", 0, cw), "frobnicate");
		assertTrue(tp(variant, "KV") > 0);
		assertTrue(variant.isUserAdded());

		Rule rule = reloaded.getRules().ceiling(new Rule("ph", "f", Rule.Position.Start, false));
		assertEquals("^ph -> f", rule.toString());
		assertTrue(rule.isUserAdded());
		assertFalse(reloaded.getRules().ceiling(new Rule("e", "", Rule.Position.End, false)).isUserAdded());
		assertTrue(tp(find(reloaded.findReplacements("phor", 0, cw), "for"), "LR") > 0);

		// the pair keeps its user-added mark through the second load
		reloaded.writeVariantsToFile();
		assertTrue(read(setup, "variants.txt").contains("frobnicait" + Globals.NEW_LINE + "*\tfrobnicate\t1\t#"));
	}

	@Test
	void oldFormatVariantsFileIsReadOnLoad() throws Exception {
		Setup setup = setup();
		// first loaded from the predef list, then again through a setup change
		LookUpDictionary lud = new LookUpDictionary(setup);
		Files.write(new File(setup.getTrainingFolder(), "variants.txt").toPath(),
				"vnlesse\tunless\t#\nvpon\tupon\n1\tVB\tloue\tlove\tfalse\t0.9\n".getBytes(StandardCharsets.UTF_8));
		lud.changeSetup(setup);
		ConfidenceWeights cw = new ConfidenceWeights(setup);

		assertTrue(tp(find(lud.findReplacements("vpon", 0, cw), "upon"), "KV") > 0);
		assertTrue(tp(find(lud.findReplacements("vnlesse", 0, cw), "unless"), "KV") > 0);
		// a six-column line holds its pair in columns 2 and 3
		assertTrue(tp(find(lud.findReplacements("loue", 0, cw), "love"), "KV") > 0);
		// only the file's pairs were loaded, not the predef list
		assertTrue(lud.findKVMatches("haue").isEmpty());
		// rules are still loaded after the variants
		assertFalse(lud.getRules().isEmpty());
	}

	@Test
	void removedWordLeavesWordsSharingItsPrefixAndItsSoundexCode() throws Exception {
		Setup setup = setup();
		LookUpDictionary lud = new LookUpDictionary(setup);
		ConfidenceWeights cw = new ConfidenceWeights(setup);
		// longest first, so the shorter words take over nodes that already have children
		lud.addUserWord("frobnicate");
		lud.addUserWord("frobnic");
		lud.addUserWord("frob");
		// "frobnik", "frobnic" and "frobnicate" share the Soundex code F615
		assertNotNull(find(lud.findReplacements("frobnik", 0, cw), "frobnic"));

		assertTrue(lud.removeWord("frobnic"));
		assertNull(lud.checkWords("frobnic"));
		assertNotNull(lud.checkWords("frob"));
		assertNotNull(lud.checkWords("frobnicate"));
		assertFalse(lud.removeWord("frobnic"));
		List<SuggestedReplacement> left = lud.findReplacements("frobnik", 0, cw);
		assertNull(find(left, "frobnic"));
		assertNotNull(find(left, "frobnicate"));

		// the last word under the prefix and under the code: both paths are pruned
		assertTrue(lud.removeWord("frobnicate"));
		assertNull(lud.checkWords("frobnicate"));
		assertNotNull(lud.checkWords("frob"));
		assertTrue(lud.findReplacements("frobnik", 0, cw).isEmpty());

		// and can be built again
		lud.addUserWord("frobnic");
		assertNotNull(find(lud.findReplacements("frobnik", 0, cw), "frobnic"));
	}

	@Test
	void removedRuleNoLongerRewrites() throws Exception {
		Setup setup = setup();
		LookUpDictionary lud = new LookUpDictionary(setup);
		ConfidenceWeights cw = new ConfidenceWeights(setup);
		lud.addRule(new Rule("ph", "f", Rule.Position.Start, true));
		assertNotNull(find(lud.findReplacements("phor", 0, cw), "for"));
		lud.writeRulesToFile();

		// rules are equal whoever added them
		lud.removeRule(new Rule("ph", "f", Rule.Position.Start, false));
		assertNull(find(lud.findReplacements("phor", 0, cw), "for"));
		assertTrue(lud.isRulesChanged());
		assertTrue(lud.getRulesLog().contains("removed: ^ph -> f"));
	}
}
