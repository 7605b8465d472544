package eye.vodel.term;

import eye.util.Labelable;

/**
 * TimeOp attaches a TimeFormatter to non-custom value args. Callers must keep the vodel that
 * setValue returns, as createTimeVodel does.
 */
public interface ValueFormatter<C> extends Labelable {

	/**
	 * adds any appropriate suggestions to the suggestor; return true if any
	 * suggestions were added
	 */
	boolean addSuggestions(TermSuggestor suggestor, String untrimmedText);

	/**
	 * return a formatted representation of the given value according to this
	 * rendering format
	 */
	String getFormattedValue(Object value);

	/**
	 * true if this formatter understands and is able to render the value.
	 * Mostly this just checks if the arg is of the correct type such as
	 * Number vs Boolean
	 * 
	 * @param myValue
	 * @return true iff this can render myValue
	 */
	boolean handles(Object myValue);

	/**
	 * set the value on the given value vodel and return the resulting vodel,
	 * which may be a replacement for it
	 */
	TermVodel setValue(ValueTermVodel what, Object value);
}
