/*
 * Insertion-ordered string-keyed map whose require fails with suggested keys, and which
 * pretty-prints its values in order.
 */
package eye.util;

import java.util.LinkedHashMap;

public class LinkedEyeMap<N> extends LinkedHashMap<String, N> implements PrettyPrintable
{

	public N require(String name)
	{
		N value = get(name);
		if (value == null) {
			String errorMsg = "There is no value with the name of '" + name + "'\n Did you mean: \n\t'";
			String accum = "";
			for (String s : keySet()) {
				// Case-insensitive substring match: "price" suggests both "Price" and "unitPrice".
				if (s.toLowerCase().indexOf(name.toLowerCase()) != -1) {
					accum += s + "' ";
				}
			}
			// With no match, the accumulator is still empty, so the message lists every key
			// instead.
			if (accum.length() < 2) accum = "all keys:" + keySet().toString();

			errorMsg += accum;
			throw new IllegalStateException(errorMsg);
		}
		return value;
	}

	public Double requireDouble(String name)
	{
		return NumberUtil.toDouble(require(name));
	}

	public void toPrettyString(String prefix, StringBuilder buf)
	{
		for (Object object : values())
		{
			if (object instanceof PrettyPrintable)
			{
				PrettyPrintable pretty = (PrettyPrintable) object;
				pretty.toPrettyString(prefix, buf);
			}
			else
				buf.append(prefix).append(ObjectUtil.format(object));
		}
	}

}
