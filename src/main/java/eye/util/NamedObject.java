/*
 * Gives items a mutable name that serves as both label and display text, and builds pretty strings
 * that degrade to an error text instead of throwing. The constructor assigns the name through
 * setName, which subclasses may override, while setRawName writes the field directly.
 */
package eye.util;

import eye.util.logging.Log;

import java.io.Serializable;

public abstract class NamedObject extends TypedObject implements Namable, PrettyPrintable, Serializable {
	public static String defaultPrettyString(PrettyPrintable p) {
		try {
			StringBuilder builder = new StringBuilder();
			p.toPrettyString("\n", builder);
			return builder.toString();
		} catch (Throwable e) {
			Log.severe(e);
			try {
				return "ERROR on "+p.toString();
			} catch (Throwable t) {
				return "ERROR";
			}
		}
	}
	private String name;
	public NamedObject() {}
	public NamedObject(String name) {
		setName(name);
	}
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		// A String equal to the name counts as equal, so callers can compare an object with a
		// plain name.
		if (other instanceof String) {
			return other.equals(name);
		}
		return super.equals(other);
	}
	@Override
	public String getLabel() {
		return name;
	}
	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		setRawName(name);
	}
	public final void setRawName(String name) {
		this.name = name;
	}
	@Override
	public final String toPrettyString() {
		try {
			return defaultPrettyString(this);
		} catch (Throwable e) {
			Log.warning(e);
			return toString();
		}
	}
	@Override
	public void toPrettyString(String prefix, StringBuilder buf) {
		buf.append(prefix).append(toString());
	}
	@Override
	public String toString() {
		return name;
	}
}
