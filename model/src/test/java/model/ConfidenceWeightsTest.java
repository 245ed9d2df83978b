/*
 * Drives LookUpDictionary, ConfidenceWeights and DocumentModel together against a setup read from
 * a temporary folder. Suggestions are checked for order and score range, and a
 * NormaliseVariantInstanceEdit must add the chosen suggestion's score updates to the weights and
 * take them away on undo. Saved weights must read back equal, and tagged XML must change the
 * weights only when read for training.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.doc.DocumentModel;
import model.doc.NormaliseVariantInstanceEdit;
import model.doc.VariantInstance;
import model.lookup.LookUpDictionary;

/**
 * The suggestions' scores and order, and the confidence weights learning from the user's choices.
 */
class ConfidenceWeightsTest {

	@TempDir
	Path temp;

	private Setup setup;
	private LookUpDictionary lud;
	private ConfidenceWeights cw;

	/**
	 * Runs before each test, so every test starts with its own Setup, dictionary and weights, and
	 * nothing learned in one test reaches another.
	 */
	@BeforeEach
	void load() throws Exception {
		setup = new Setup();
		setup.readFromFolder(temp.resolve("setup").toFile());
		lud = new LookUpDictionary(setup);
		cw = new ConfidenceWeights(setup);
	}

	@Test
	void suggestionsAreScoredFromTheWeightsAndSortedBestFirst() {
		List<SuggestedReplacement> reps = lud.findReplacements("loue", 0, cw);
		assertEquals("love", reps.get(0).getReplacementStringWithoutChangingCapitalisation());
		assertTrue(reps.size() > 1);
		for (int i = 1; i < reps.size(); i++) {
			assertTrue(reps.get(i - 1).getScore() >= reps.get(i).getScore());
		}
		double best = reps.get(0).getScore();
		// Scores are percentages, so the best lies above 0 and at most 100, and the menu string
		// shows it with two decimals after the capitalised word.
		assertTrue(best > 0 && best <= 100);
		assertEquals("Love (" + String.format("%.2f%%", best) + ")",
				reps.get(0).toMenuString(Capitalisation.CapType.capitalised));

		// A weight favouring recall changes the weights, and so the scores worked out from them.
		cw.setFWeight(ConfidenceWeights.calculateFWeight(3));
		assertEquals(4.0, cw.getFWeight());
		reps.get(0).reCalculateScore(cw);
		assertTrue(Math.abs(best - reps.get(0).getScore()) > 0.01);
		assertEquals(0.25, ConfidenceWeights.calculateFWeight(-3));
	}

	@Test
	void aNormalisationTeachesTheWeightsUntilItIsUndoneAndSavedWeightsAreReadBack() throws Exception {
		File text = temp.resolve("text.txt").toFile();
		Files.write(text.toPath(), "It fell vpon them.".getBytes(StandardCharsets.UTF_8));
		DocumentModel docModel = new DocumentModel(setup, cw, lud);
		docModel.processNewFile(text, false, false);
		VariantInstance vpon = (VariantInstance) docModel.getInstances(101).first();
		SuggestedReplacement upon = lud.findReplacements("vpon", 0, cw).get(0);
		double kvUpdate = upon.getScoreUpdate("KV").getUpdate().tp();
		// A positive KV update is needed, or the check after execute could pass with no learning
		// at all.
		assertTrue(kvUpdate > 0);

		List<Boolean> heard = new ArrayList<Boolean>();
		cw.addChangeListener(changed -> heard.add(changed));
		double kvBefore = cw.getKV().tp();
		double edBefore = cw.getED().fp();
		NormaliseVariantInstanceEdit edit = new NormaliseVariantInstanceEdit(vpon, upon, docModel, lud);
		edit.execute();
		// Execute must add exactly the suggestion's updates, checked for both the KV true
		// positives and the ED false positives.
		assertEquals(kvBefore + kvUpdate, cw.getKV().tp(), 1e-9);
		assertEquals(edBefore + upon.getScoreUpdate("ED").getUpdate().fp(), cw.getED().fp(), 1e-9);
		assertTrue(cw.hasChanged());
		assertTrue(heard.contains(true));

		// Undo takes the update away again and redo puts it back, so the weights follow the edit
		// history.
		edit.undo();
		assertEquals(kvBefore, cw.getKV().tp(), 1e-9);
		edit.redo();
		assertEquals(kvBefore + kvUpdate, cw.getKV().tp(), 1e-9);

		cw.save(setup);
		assertFalse(cw.hasChanged());
		ConfidenceWeights reread = new ConfidenceWeights(setup);
		assertEquals(cw.getKV().tp(), reread.getKV().tp(), 1e-9);
		assertEquals(cw.getKV().getWeight(1), reread.getKV().getWeight(1), 1e-9);
	}

	@Test
	void normalisedTagsTeachTheWeightsOnlyWhenTrainingFromXML() throws Exception {
		File tagged = temp.resolve("tagged.xml").toFile();
		Files.write(tagged.toPath(), "It fell <normalised orig=\"vpon\" auto=\"false\">upon</normalised> them."
				.getBytes(StandardCharsets.UTF_8));
		DocumentModel docModel = new DocumentModel(setup, cw, lud);
		double kvBefore = cw.getKV().tp();

		// With the second argument false the tag still gives one token under 102 but leaves the
		// weights as they were; the second read passes true and must raise them.
		docModel.processNewFile(tagged, false, false);
		assertEquals(1, docModel.getTokenCount(102));
		assertEquals(kvBefore, cw.getKV().tp(), 1e-9);

		docModel.processNewFile(tagged, true, false);
		assertTrue(cw.getKV().tp() > kvBefore);
	}
}
