package model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.doc.HolderChangeListener;
import model.doc.Instance;
import model.doc.InstanceHolder;
import model.doc.ReplacedInstance;

/**
 * The weights of the four replacement methods: known variants (KV), letter replacement rules (LR),
 * phonetic matching (PM) and edit distance (ED). Listening to the normalised instances, it learns
 * from each replacement chosen while update is on, and forgets it when the choice is undone.
 */
public class ConfidenceWeights implements HolderChangeListener {

	public interface ChangeListener {
		public void weightsChanged(boolean changed);
	}

	private static final String WEIGHTS_FILE = "confidence_weights.txt";

	private final LinkedHashMap<String, MethodScores> scores = new LinkedHashMap<String, MethodScores>();
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	/**
	 * The instances whose evidence is in the weights, so that none is counted twice or taken off
	 * without having been added.
	 */
	private final Set<Instance> counted = Collections.newSetFromMap(new IdentityHashMap<Instance, Boolean>());
	private double fWeight = 1;
	private boolean update = true;
	private boolean changed = false;
	private Globals global = Globals.getInstance();

	public ConfidenceWeights(Setup setup) {
		changeSetup(setup);
	}

	/**
	 * Loads the weights of the setup's training folder, or the defaults where it has none.
	 */
	public void changeSetup(Setup setup) {
		scores.clear();
		// Defaults before any training: tp, fp and the number of choices.
		scores.put("KV", new MethodScores(5, 0.5, 10));
		scores.put("LR", new MethodScores(4, 2, 10));
		scores.put("PM", new MethodScores(3, 6, 10));
		scores.put("ED", new MethodScores(2, 8, 10));
		counted.clear();
		File weightsFile = new File(setup.getTrainingFolder(), WEIGHTS_FILE);
		if (weightsFile.exists()) {
			try {
				LineNumberReader in = new LineNumberReader(new InputStreamReader(
						new FileInputStream(weightsFile), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						String[] columns = line.split("\t");
						if (columns.length == 4 && scores.containsKey(columns[0])) {
							scores.put(columns[0], new MethodScores(Double.parseDouble(columns[1]),
									Double.parseDouble(columns[2]), Integer.parseInt(columns[3])));
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				global.showException("Error occurred reading the confidence weights, using the defaults.", e);
			} catch (NumberFormatException e) {
				global.showException("Error occurred reading the confidence weights, using the defaults.", e);
			}
		}
		changed = false;
		fireChange();
	}

	/**
	 * Writes the weights to the setup's training folder.
	 */
	public void save(Setup setup) throws IOException {
		File trainingFolder = setup.getTrainingFolder();
		trainingFolder.mkdirs();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(new File(trainingFolder, WEIGHTS_FILE)), "UTF-8"));
		try {
			for (Map.Entry<String, MethodScores> entry : scores.entrySet()) {
				MethodScores ms = entry.getValue();
				out.println(entry.getKey() + "\t" + ms.tp() + "\t" + ms.fp() + "\t" + ms.count());
			}
		} finally {
			out.close();
		}
		changed = false;
		fireChange();
	}

	public LinkedHashMap<String, MethodScores> getScores() {
		return scores;
	}

	public MethodScores getKV() {
		return scores.get("KV");
	}

	public MethodScores getLR() {
		return scores.get("LR");
	}

	/**
	 * The Soundex (phonetic matching) scores, kept under the key PM.
	 */
	public MethodScores getSE() {
		return scores.get("PM");
	}

	public MethodScores getED() {
		return scores.get("ED");
	}

	public double getFWeight() {
		return fWeight;
	}

	public void setFWeight(double fWeight) {
		this.fWeight = fWeight;
		fireChange();
	}

	/**
	 * The F-score weight of a slider tick: a tick v >= 0 gives v+1, v < 0 gives 1/(1-v).
	 */
	public static double calculateFWeight(int tick) {
		if (tick >= 0) {
			return tick + 1;
		}
		return 1.0 / (1 - tick);
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	/**
	 * Update is on by default, so the user's normalisations teach the weights.
	 */
	public void setUpdateToDefault() {
		this.update = true;
	}

	public boolean hasChanged() {
		return changed;
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	private void fireChange() {
		for (ChangeListener listener : changeListeners) {
			listener.weightsChanged(changed);
		}
	}

	/**
	 * Adds (or, with add false, takes off) the evidence of the instance's suggestion.
	 */
	private void applyEvidence(Instance instance, boolean add) {
		SuggestedReplacement sr = ((ReplacedInstance) instance).getReplacement();
		if (sr == null) {
			return;
		}
		for (MethodScoresUpdate msu : sr.getMethodScoresUpdates().values()) {
			if (add) {
				msu.getToUpdate().add(msu.getUpdate());
			} else {
				msu.getToUpdate().remove(msu.getUpdate());
			}
		}
		changed = true;
		fireChange();
	}

	@Override
	public void instanceChanged(Instance instance, int type) {
		if (update && instance instanceof ReplacedInstance && counted.add(instance)) {
			applyEvidence(instance, true);
		}
	}

	@Override
	public void instanceAboutToChange(Instance instance, int type) {
		if (update && counted.remove(instance)) {
			applyEvidence(instance, false);
		}
	}

	@Override
	public void listChanged(InstanceHolder<? extends Instance> holder, int type) {
	}

	@Override
	public void holderEmptied(InstanceHolder<? extends Instance> holder, Instance lastRemoved, int type) {
	}

	@Override
	public void holderFilled(InstanceHolder<? extends Instance> holder, Instance lastAdded, int type) {
	}

	@Override
	public void suppressChanges() {
	}

	@Override
	public void unSuppressChanges() {
	}
}
