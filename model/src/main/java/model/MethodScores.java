package model;

/**
 * The evidence for one replacement method: tp is the share of the chosen replacements that the
 * method suggested, fp the share it gave to replacements not chosen, and count the number of
 * choices the evidence was gathered from. Precision (tp against fp) and recall (tp against the
 * number of choices) are combined by the F-score weight into the method's weight.
 */
public class MethodScores {
	private double tp;
	private double fp;
	private int count;

	/**
	 * The evidence of one choice.
	 */
	public MethodScores(double tp, double fp) {
		this(tp, fp, 1);
	}

	MethodScores(double tp, double fp, int count) {
		this.tp = tp;
		this.fp = fp;
		this.count = count;
	}

	public double tp() {
		return tp;
	}

	public double fp() {
		return fp;
	}

	int count() {
		return count;
	}

	public double getPrecision() {
		if (tp + fp <= 0) {
			return 0;
		}
		return tp / (tp + fp);
	}

	public double getRecall() {
		if (count <= 0) {
			return 0;
		}
		return Math.min(1, tp / count);
	}

	/**
	 * The F-score of precision and recall, where fWeight above 1 favours recall and below 1
	 * precision.
	 */
	public double getWeight(double fWeight) {
		double p = getPrecision();
		double r = getRecall();
		double b2 = fWeight * fWeight;
		if (b2 * p + r <= 0) {
			return 0;
		}
		return (1 + b2) * p * r / (b2 * p + r);
	}

	synchronized void add(MethodScores update) {
		tp += update.tp;
		fp += update.fp;
		count += update.count;
	}

	synchronized void remove(MethodScores update) {
		tp -= update.tp;
		fp -= update.fp;
		count -= update.count;
	}

	public String toMenuString(double fWeight) {
		return String.format("%.2f%%", getWeight(fWeight) * 100);
	}
}
