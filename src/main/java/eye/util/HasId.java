package eye.util;

/** An object that is stored by its id (see HasListDatum) */
public interface HasId {
	public Object getId();
}
