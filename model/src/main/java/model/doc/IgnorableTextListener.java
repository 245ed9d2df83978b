package model.doc;

/**
 * Told when a span of text is marked as ignored, or stops being ignored.
 */
public interface IgnorableTextListener {
	public void ignore(IgnorableText ignorableText);
	public void unIgnore(IgnorableText ignorableText);
}
