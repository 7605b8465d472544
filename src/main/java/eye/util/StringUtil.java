package eye.util;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;

/*
 * Null tolerant string helpers
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** not null and holds something besides white space */
	public static boolean hasContent(String s) {
		return !isBlank(s);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean safeContains(String s, String part) {
		return s != null && s.contains(part);
	}

	public static boolean containsAny(String s, String... parts) {
		if (s == null)
			return false;
		for (String part : parts) {
			if (s.contains(part))
				return true;
		}
		return false;
	}

	public static boolean startsWith(String s, String[] prefixes) {
		return s != null && StringUtils.startsWithAny(s, prefixes);
	}

	public static boolean endsWithAnyIgnoreCase(String s, String... suffixes) {
		if (s == null)
			return false;
		for (String suffix : suffixes) {
			if (StringUtils.endsWithIgnoreCase(s, suffix))
				return true;
		}
		return false;
	}

	public static boolean isIn(String s, String... candidates) {
		for (String cand : candidates) {
			if (cand.equals(s))
				return true;
		}
		return false;
	}

	public static boolean matchesAny(String s, String... regexes) {
		if (s == null)
			return false;
		for (String regex : regexes) {
			if (s.matches(regex))
				return true;
		}
		return false;
	}

	/** case insensitive unless the search has upper case letters in it */
	public static boolean containsIgnoreCaseIfSearchLowerCase(String s, String search) {
		if (s == null || search == null)
			return false;
		if (search.equals(search.toLowerCase()))
			return s.toLowerCase().contains(search);
		return s.contains(search);
	}

	public static int ignoreCaseIndexOf(List<String> list, String s) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) != null && list.get(i).equalsIgnoreCase(s))
				return i;
		}
		return -1;
	}

	public static int indexOf(String s, String search) {
		if (s == null || search == null)
			return -1;
		return s.indexOf(search);
	}

	/** true if one of the words of s starts with the given text (ignoring case) */
	public static boolean startsWord(String s, String text) {
		if (s == null || text == null)
			return false;
		String lowerText = text.toLowerCase();
		for (String word : s.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
			if (word.startsWith(lowerText))
				return true;
		}
		return false;
	}

	/** true if every word of the query starts one of the words of s */
	public static boolean startsWords(String s, String query) {
		if (s == null || isBlank(query))
			return false;
		for (String part : query.trim().split("\\s+")) {
			if (!startsWord(s, part))
				return false;
		}
		return true;
	}

	/** only digits, so it can go to Integer.parseInt */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("[0-9]+");
	}

	public static boolean isFirstLetterLowerCase(String s) {
		return !isEmpty(s) && Character.isLowerCase(s.charAt(0));
	}

	public static boolean isFirstLetterUpperCase(String s) {
		return !isEmpty(s) && Character.isUpperCase(s.charAt(0));
	}

	public static String lowerCaseFirstLetter(String s) {
		if (isEmpty(s))
			return s;
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	public static String upperCaseFirstLetter(String s) {
		if (isEmpty(s))
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** Every word gets an upper case first letter; words are joined by a space */
	public static String convertToTitleCase(String s) {
		return convertToTitleCase(s, " ");
	}

	public static String convertToTitleCase(String s, String joiner) {
		if (isBlank(s))
			return s;
		StringBuilder accum = new StringBuilder();
		for (String word : s.trim().split("\\s+")) {
			if (accum.length() > 0)
				accum.append(joiner);
			accum.append(upperCaseFirstLetter(word));
		}
		return accum.toString();
	}

	/** "my Macro name!" to "myMacroName" */
	public static String javaNormalForm(String s) {
		StringBuilder accum = new StringBuilder();
		for (String word : s.replace("'", "").trim().split("[^A-Za-z0-9]+")) {
			if (word.length() == 0)
				continue;
			accum.append(accum.length() == 0 ? lowerCaseFirstLetter(word) : upperCaseFirstLetter(word));
		}
		return accum.toString();
	}

	/** "myHTMLName" to "my" + sep + "HTML" + sep + "Name" */
	public static String addSepToJavaNormalFormName(String s, String sep) {
		StringBuilder accum = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (i > 0 && Character.isUpperCase(c)) {
				char prev = s.charAt(i - 1);
				boolean nextLower = i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1));
				if (Character.isLowerCase(prev) || Character.isDigit(prev)
						|| (Character.isUpperCase(prev) && nextLower))
					accum.append(sep);
			}
			accum.append(c);
		}
		return accum.toString();
	}

	public static String addSpacesToJavaNormalFormName(String s) {
		return addSepToJavaNormalFormName(s, " ");
	}

	/** text between the start and the end marker; a null or missing marker means the start or end of s */
	public static String substring(String s, String start, String end) {
		return substring(s, start, end, false);
	}

	/** @param fromEnd look for the markers from the end of s */
	public static String substring(String s, String start, String end, boolean fromEnd) {
		int begin = 0;
		if (start != null) {
			int index = fromEnd ? s.lastIndexOf(start) : s.indexOf(start);
			if (index != -1)
				begin = index + start.length();
		}
		int finish = s.length();
		if (end != null) {
			int index = fromEnd ? s.lastIndexOf(end) : s.indexOf(end, begin);
			if (index >= begin)
				finish = index;
		}
		return s.substring(begin, finish);
	}

	/** the part before the first separator, or all of s */
	public static String getPrefix(String s, String sep) {
		int index = s.indexOf(sep);
		return index == -1 ? s : s.substring(0, index);
	}

	/** the part before the first of the separators found */
	public static String getPrefix(String s, String... seps) {
		int first = s.length();
		for (String sep : seps) {
			int index = s.indexOf(sep);
			if (index != -1 && index < first)
				first = index;
		}
		return s.substring(0, first);
	}

	/** the first part of s, e.g. the date of "2014-01-02;09:30:00" or "2014-01-02, 09:30:00" */
	public static String getPrefix(String s) {
		return s.trim().split("[\\s,;]", 2)[0];
	}

	/** s without its last suffixLength characters */
	public static String getPrefix(String s, int suffixLength) {
		return s.substring(0, s.length() - suffixLength);
	}

	/** the part after the last separator, or all of s */
	public static String getSuffix(String s, String sep) {
		int index = s.lastIndexOf(sep);
		return index == -1 ? s : s.substring(index + sep.length());
	}

	public static String cutOff(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		return s.substring(0, max) + "...";
	}

	public static String pad(String s, int width) {
		return StringUtils.rightPad(s, width);
	}

	/** the number left padded with zeros to the given width */
	public static String prepend(int number, int width) {
		return StringUtils.leftPad(Integer.toString(number), width, '0');
	}

	/** value as a fixed width column, cut if too long */
	public static String column(int width, Object value) {
		String s = String.valueOf(value);
		if (s.length() >= width)
			s = s.substring(0, width - 1);
		return StringUtils.rightPad(s, width);
	}

	public static String columns(int width, Object[] values) {
		StringBuilder accum = new StringBuilder();
		for (Object value : values)
			accum.append(column(width, value));
		return accum.toString();
	}

	public static String columns(int width, Collection<?> values) {
		return columns(width, values.toArray());
	}

	public static String wordWrap(String s, int width) {
		return WordUtils.wrap(s, width);
	}

	/** plain text to html, keeping line breaks; html and blank text are left alone */
	public static String toHtml(String s) {
		if (isBlank(s) || s.trim().toLowerCase().startsWith("<html"))
			return s;
		return "<HTML>" + StringEscapeUtils.escapeHtml4(s).replace("\n", "<br>");
	}

	public static String stripQuotes(String s, String quote) {
		if (s.length() >= 2 * quote.length() && s.startsWith(quote) && s.endsWith(quote))
			return s.substring(quote.length(), s.length() - quote.length());
		return s;
	}

	/** undoes what a spreadsheet export does to a text cell: surrounding and doubled quotes, odd spaces */
	public static String removeExcelFormatting(String s) {
		s = s.trim();
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1, s.length() - 1).replace("\"\"", "\"");
		return s.replace('\u00A0', ' ').replace("_x000D_", "").trim();
	}

	/** a name that is safe as a file name on every platform; the folders given with / stay */
	public static String toFileName(String s) {
		return s.trim().replaceAll("[\\\\:*?\"<>|\\s]+", "_");
	}

	/** only the ascii letters and digits of s */
	public static String toRestrictedAscii(String s) {
		return s.replaceAll("[^A-Za-z0-9]", "");
	}
}
