/*
 * Visits the current strategy's terms in traversal order and stops at the first one that matches a
 * search key. When a start term is given, matching starts only after that term is reached, and the
 * start term itself is never matched, which allows a "find next" step. The match is left in the
 * public found field.
 */
package eye.vodel.term;

import eye.util.StringUtil;
import eye.vodel.VodelVisitor;

public final class TermSearcher  extends VodelVisitor<TermVodel> {

	private final String key;
	private boolean active;
	private final TermVodel start;

	/**
	 * A null start makes the searcher active at once, so the search begins at the first term.
	 */
	TermSearcher(String key, TermVodel start) {
		super(TermVodel.class);
		this.key = key;
		this.start = start;
		if (start == null) {
			active = true;
		}

	}

	public static TermSearcher search(String key, TermVodel start)
	{
		TermSearcher searcher = new TermSearcher(key, start);
		StrategyVodel.get().getChildren().visit (
				searcher);
		return searcher;
	}

	@Override
	public boolean beginVisit(TermVodel vodel) {
		if (active)
		{
			if (isMatch(vodel)) {
				found = vodel;
				stop();
				return false;
			}
		}
		else if (vodel == start)
		{
			// From here on the following terms are candidates; returning true still descends into
			// the start term's children.
			active = true;
		}

		return true;
	}

	public TermVodel found;

	@Override
	public void endVisit(TermVodel vodel) {
		
	}

	/**
	 * Root terms never match. Names use StringUtil's lower-case-sensitive rule; value terms are
	 * then tried by formatted value, and other terms by operator handle or by name with a plain
	 * case-sensitive contains.
	 */
	private boolean isMatch(TermVodel vodel) {
		if (vodel instanceof RootTermVodel) {
			return false;
		}
		if (vodel instanceof TermVodel ) {
			if (StringUtil.containsIgnoreCaseIfSearchLowerCase(vodel.getName(), key)) {
				return true;
			}
		}

		// For value terms the operator-handle and plain-name tests below are skipped.
		if (vodel instanceof ValueTermVodel) {
			String f = ((ValueTermVodel) vodel).getFormattedValue();

			if (f!= null && StringUtil.containsIgnoreCaseIfSearchLowerCase(f, key)) {
				return true;
			}
		}
		else if (vodel.op.toHandle().contains(key)) {
			return true;
		}
		else if (vodel.getName() != null && vodel.getName().contains(key)) {
			return true;
		}


		return false;
	}	

}
