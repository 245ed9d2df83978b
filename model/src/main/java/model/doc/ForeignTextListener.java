/*
 * Callbacks asking for a ForeignText to be shown as foreign or ignored.
 */
package model.doc;

public interface ForeignTextListener {
	public void showAsForeign(ForeignText foreignText);
	public void ignoreThatForeign(ForeignText foreignText);
}
