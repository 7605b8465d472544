package eye.util;

import java.util.HashMap;

/** HashMap by name; the unordered twin of LinkedEyeMap */
public class EyeMap<N> extends HashMap<String, N> {

	public N require(String name) {
		N value = get(name);
		if (value == null) {
			String accum = "";
			for (String s : keySet()) {
				if (s.toLowerCase().contains(name.toLowerCase()))
					accum += "'" + s + "' ";
			}
			if (accum.length() < 2)
				accum = "all keys:" + keySet();
			throw new IllegalStateException("There is no value with the name of '" + name + "'\n Did you mean: \n\t" + accum);
		}
		return value;
	}

	/** the value of the first of the names that has one, or null */
	public N getAny(String... names) {
		for (String name : names) {
			N value = get(name);
			if (value != null)
				return value;
		}
		return null;
	}
}
