/*
 * Shows the per-method scores of a ConfidenceWeights object as a four-column Swing table, with one
 * row for each key of its scores map. Every cell is worked out again on each request from the
 * current map, so the table holds no copy of the data. The model registers itself as a listener
 * when it is built. On each change it redraws the whole table on the event thread.
 */
package gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import model.ConfidenceWeights;
import model.MethodScores;

/**
 * The confidence weights as a table: a row a replacement method with its precision, recall and
 * weight in percent, the weight as the F-score weight sets it.
 */
public class ConfidenceWeightsTableModel extends AbstractTableModel implements ConfidenceWeights.ChangeListener {

	private static final long serialVersionUID = -4839205583947210845L;

	private static final String[] COLUMNS = { "Method", "Prec.", "Recall", "Weight" };

	/**
	 * Maps short method keys to display names; a key missing here is shown as it stands (see
	 * column 0).
	 */
	private static final Map<String, String> METHOD_NAMES = new HashMap<String, String>();
	static {
		METHOD_NAMES.put("KV", "Known Variants");
		METHOD_NAMES.put("LR", "Letter Rules");
		METHOD_NAMES.put("PM", "Phonetic Matching");
		METHOD_NAMES.put("ED", "Edit Distance");
	}

	private final ConfidenceWeights confidenceWeights;

	public ConfidenceWeightsTableModel(ConfidenceWeights confidenceWeights) {
		this.confidenceWeights = confidenceWeights;
		confidenceWeights.addChangeListener(this);
	}

	@Override
	public int getRowCount() {
		return confidenceWeights.getScores().size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Rows follow the key order of the map from getScores, so a row only means the same method
		// between calls if that order is stable. With keys KV then LR, row 1 is LR. The keys are
		// copied for every cell, so each lookup costs time in proportion to the number of methods.
		List<String> methods = new ArrayList<String>(confidenceWeights.getScores().keySet());
		String method = methods.get(row);
		MethodScores scores = confidenceWeights.getScores().get(method);
		switch (column) {
		case 0:
			return METHOD_NAMES.containsKey(method) ? METHOD_NAMES.get(method) : method;
		case 1:
			// A precision of 0.8765 becomes "87.65%".
			return String.format("%.2f%%", scores.getPrecision() * 100);
		case 2:
			return String.format("%.2f%%", scores.getRecall() * 100);
		default:
			// Any column past 2 lands here, so column 3 shows the weight text for the current
			// F-weight.
			return scores.toMenuString(confidenceWeights.getFWeight());
		}
	}

	@Override
	public void weightsChanged(boolean changed) {
		// The listener may be called off the event thread, so the refresh is queued onto it; the
		// changed flag is ignored and every call redraws all rows.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				fireTableDataChanged();
			}
		});
	}
}
