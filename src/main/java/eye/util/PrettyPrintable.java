package eye.util;

/**
 * Indented pretty-printing; the no-argument form delegates to NamedObject.
 */
public interface PrettyPrintable {
	default String toPrettyString() {
		return NamedObject.defaultPrettyString(this);
	}
	void toPrettyString(String tab, StringBuilder output);
}
