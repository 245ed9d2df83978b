package model.doc;

/**
 * Receives changes to instance holders. Each callback carries an int type or spelling code along
 * with the holder or instance involved.
 */
public interface HolderChangeListener {
	public void listChanged(InstanceHolder<? extends Instance> holderChanged, int type);
	public void instanceAboutToChange(Instance changing, int type);
	public void instanceChanged(Instance movedFrom, int newSpelling);
	public void holderEmptied(InstanceHolder<? extends Instance> emptied, Instance movedFrom, int newSpelling);
	public void holderFilled(InstanceHolder<? extends Instance> filled, Instance fromInstance, int newSpelling);
    public void suppressChanges();
    public void unSuppressChanges();
}
