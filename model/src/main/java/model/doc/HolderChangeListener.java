package model.doc;

/**
 * Receives changes to instance holders. Each callback carries the instances' int type code along
 * with the holder or instance involved.
 */
public interface HolderChangeListener {
	public void listChanged(InstanceHolder<? extends Instance> holderChanged, int type);
	public void instanceAboutToChange(Instance changing, int type);
	public void instanceChanged(Instance instance, int type);
	public void holderEmptied(InstanceHolder<? extends Instance> emptied, Instance lastRemoved, int type);
	public void holderFilled(InstanceHolder<? extends Instance> filled, Instance lastAdded, int type);
    public void suppressChanges();
    public void unSuppressChanges();
}
