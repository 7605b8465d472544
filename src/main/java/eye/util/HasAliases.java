package eye.util;

/** An object that can also be found under other names (see NamedMap) */
public interface HasAliases {
	/**
	 * The extra names, besides its own, under which a NamedMap finds it.
	 */
	public String[] getAliases();
}
