/*
 * Wraps a TermButton as an item whose toString is the button followed by " wrapper".
 */
package eye.swing.term.widget;

class TermWrapper extends ItemWrapper<TermButton> {

	public TermWrapper(TermButton content) {
		super(content);
	}

	@Override
	public String toString() {
		return content + " wrapper";
	}
}
