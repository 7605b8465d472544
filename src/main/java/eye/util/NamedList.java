/*
 * ArrayList that carries a name, which also serves as its label; parseList resolves delimited text
 * through a NamedMap into a list of distinct items.
 */
package eye.util;

import java.util.ArrayList;

/**
 * used to wrap or create a list of something
 * <p>
 *
 *
 */
public class NamedList<V> extends ArrayList<V> implements Namable {

	private String name;

	public NamedList(V... args)
	{
		super();
		if (args != null) {
			ensureCapacity(args.length);
			for (V arg : args) {
				add(arg);
			}
		}
	}

	/**

	 @throws UserException
	 @return null if throwOnNotMatch = false, and nothing is found.
	 */
	public static <N extends Namable> NamedList<N> parseList(String list, NamedMap<N> codex, boolean throwOnNonMatch)
	{
		// The whole string is tried first, so a single item whose name contains a separator still
		// resolves.
		N obj = codex.getAnyMatch(list);
		if (obj != null) return new NamedList<>(obj);

		list = list.trim();
		// Splits on tab, newline, comma, colon, hash and semicolon; "a,b;a" yields [a, b] because
		// repeats are skipped. Only the whole string is trimmed, so each piece is passed as it is.
		String splitter = "[\\t\\n,:#;]";
		NamedList<N> accum = new NamedList<>();
		for (String maybe : list.split(splitter))
		{
			if (StringUtil.isEmpty(maybe)) continue;

			N answer = codex.getAnyMatch(maybe);
			if (answer == null)
			{
				// Any unknown piece either throws or returns null for the whole list, discarding
				// earlier matches.
				if (throwOnNonMatch)
					throw new UserException("'" + maybe + "' must be a known item.", true);
				else
					return null;
			}
			if (accum.contains(answer)) continue;

			accum.add(answer);

		}
		return accum;
	}

	@Override
	public String getLabel() {
		return name;
	}

	public String getName() {
		return name;
	}

	public boolean isNamed(String name) {
		return this.name.equals(name);
	}

	public void setName(String name) {
		this.name = name;
	}
}
