package eye;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Reads the names of variables and columns. A plotted name has a prefix with
 * optional dash separated modifiers before the first underscore:
 * <ul>
 * <li>plot_gain, p-detail_gain (p- is short for plot-), assert_x, affirm_x</li>
 * <li>modifiers: detail (tear sheet), summary (one value for the whole backtest),
 * a layer number with an optional label (plot-2Volume_obv), color-NAME, ...</li>
 * <li>suffixes: % (a percent), !, and the server's -score / -filter</li>
 * </ul>
 * The base name is what is left without prefix and % or ! suffix.
 */
public class NameInfo {

	private static final Pattern PREFIX = Pattern.compile("^(plot|assert|affirm|p(?=-))((?:-[A-Za-z0-9]+)*)_");
	private static final Pattern PREFIXED_NAME = Pattern
			.compile("\\b(?:plot|assert|affirm|p(?=-))(?:-[A-Za-z0-9]+)*_[A-Za-z0-9_]+[%!]?");
	private static final Pattern VAR = Pattern.compile("[a-z][A-Za-z0-9_]*");
	private static final Pattern VAR_BODY = Pattern.compile("[A-Za-z0-9_]*");
	private static final Pattern LAYER = Pattern.compile("(\\d+)([A-Za-z]\\w*)?");

	private static final Map<String, String> labels = new ConcurrentHashMap<>();

	public static String getBaseName(String name) {
		String base = stripPrefix(name);
		if (base.endsWith("%") || base.endsWith("!"))
			base = base.substring(0, base.length() - 1);
		return base;
	}

	/** the label inside html, with the prefix greyed out */
	public static String getHTMLLabel(String name) {
		Matcher m = PREFIX.matcher(name);
		if (!m.find())
			return "<HTML>" + StringEscapeUtils.escapeHtml4(name);
		return "<HTML><font color=gray>" + m.group() + "</font>" + StringEscapeUtils.escapeHtml4(name.substring(m.end()));
	}

	/** the human label: no prefix, no -score/-filter or ! suffix, spaces for underscores */
	public static String getLabel(String name) {
		String label = labels.get(name);
		if (label == null) {
			label = stripPrefix(name);
			if (label.endsWith("-score"))
				label = label.substring(0, label.length() - "-score".length());
			else if (label.endsWith("-filter"))
				label = label.substring(0, label.length() - "-filter".length());
			if (label.endsWith("!"))
				label = label.substring(0, label.length() - 1);
			label = label.replace('_', ' ');
			labels.put(name, label);
		}
		return label;
	}

	public static int getLayer(String name) {
		Matcher m = getLayerModifier(name);
		if (m == null)
			throw new IllegalArgumentException(name + " is not on a layer");
		return Integer.parseInt(m.group(1));
	}

	/** the label given to the layer in the name, or null */
	public static String getLayerLabel(String name) {
		Matcher m = getLayerModifier(name);
		return m == null ? null : m.group(2);
	}

	/** starts over the labels worked out so far */
	public static void init() {
		labels.clear();
	}

	public static boolean isDetail(String name) {
		return getModifiers(name).contains("detail");
	}

	public static boolean isLayer(String name) {
		return getLayerModifier(name) != null;
	}

	public static boolean isPercent(String name) {
		return name.endsWith("%");
	}

	public static boolean isPlotted(String name) {
		Matcher m = PREFIX.matcher(name);
		return m.find() && !m.group(1).startsWith("a");
	}

	public static boolean isSummary(String name) {
		return getModifiers(name).contains("summary");
	}

	/** a legal variable name: a lower case letter, then letters, digits or underscores, maybe after a prefix */
	public static boolean isVar(String name) {
		if (VAR.matcher(name).matches())
			return true;
		Matcher m = PREFIX.matcher(name);
		return m.find() && VAR.matcher(name.substring(m.end())).matches();
	}

	/** legal text after the first letter of a variable name */
	public static boolean isVarBody(String text) {
		return VAR_BODY.matcher(text).matches();
	}

	/** replaces the prefixed names in the text by their labels */
	public static String replaceNamesWithLabels(String text) {
		Matcher m = PREFIXED_NAME.matcher(text);
		StringBuffer accum = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(accum, Matcher.quoteReplacement(getLabel(m.group())));
		}
		m.appendTail(accum);
		return accum.toString();
	}

	/** the name without its plot prefix; suffixes stay */
	public static String stripPlot(String name) {
		return isPlotted(name) ? stripPrefix(name) : name;
	}

	private static Matcher getLayerModifier(String name) {
		List<String> modifiers = getModifiers(name);
		for (int i = 0; i < modifiers.size(); i++) {
			if (modifiers.get(i).equals("color")) {
				i++; // the colour name may start with a digit
				continue;
			}
			Matcher m = LAYER.matcher(modifiers.get(i));
			if (m.matches())
				return m;
		}
		return null;
	}

	private static List<String> getModifiers(String name) {
		Matcher m = PREFIX.matcher(name);
		if (!m.find() || m.group(2).isEmpty())
			return List.of();
		return Arrays.asList(m.group(2).substring(1).split("-"));
	}

	private static String stripPrefix(String name) {
		Matcher m = PREFIX.matcher(name);
		return m.find() ? name.substring(m.end()) : name;
	}
}
