package eye.client.service.stock;

import eye.NameInfo;
import eye.page.stock.EyeRef;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the tear sheet of a ticker as html. A tear sheet is a formula whose detail variables
 * (p-detail_x, see NameInfo) the server computes into the ticker's row; its description, if any,
 * is the html layout, naming the variables where their values go.
 */
public final class TearSheetService {

	private static final Pattern NAME = Pattern.compile("\\b(?:plot|p(?=-))(?:-[A-Za-z0-9]+)*_[A-Za-z0-9_]+[%!]?");

	/** suffix (may be null) is added to the variable names to find their values in the row */
	public static void emitTearSheet(EyeMap map, StringBuilder accum, EyeRef ref, String suffix) {
		String end = suffix == null ? "" : suffix;
		accum.append("<h3>").append(ref.recordLabel).append("</h3>");
		String layout = ref.recordDescription;
		if (layout != null && NAME.matcher(layout).find()) {
			Matcher m = NAME.matcher(layout);
			StringBuffer filled = new StringBuffer();
			while (m.find()) {
				Object value = map.get(m.group() + end);
				String text = value == null ? "missing " + NameInfo.getLabel(m.group()) : format(m.group(), value);
				m.appendReplacement(filled, Matcher.quoteReplacement(text));
			}
			m.appendTail(filled);
			if (filled.indexOf("<table") == -1) {
				accum.append("<table><tr><td>").append(filled).append("</td></tr></table>");
			} else {
				accum.append(filled);
			}
			return;
		}
		accum.append("<table>");
		for (Object entry : map.entrySet()) {
			Map.Entry<String, Object> e = (Map.Entry<String, Object>) entry;
			String name = e.getKey();
			if (name.endsWith(end) && NameInfo.isDetail(name)) {
				String base = name.substring(0, name.length() - end.length());
				accum.append("<tr><td>").append(NameInfo.getLabel(base)).append("</td><td align=right>")
						.append(format(base, e.getValue())).append("</td></tr>");
			}
		}
		accum.append("</table>");
	}

	private static String format(String name, Object value) {
		if (NameInfo.isPercent(name)) {
			return NumberUtil.formatAsPercent(value);
		}
		return ObjectUtil.format(value);
	}
}
