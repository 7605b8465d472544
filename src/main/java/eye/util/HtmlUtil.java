/*
 * Builds HTML fragments by appending to a caller's StringBuilder: table rows, info tables,
 * headers, headings, fieldsets and links, plus helpers that strip HTML to text, pick a split point
 * in long HTML, and probe whether a URL answers. The emitRow overloads share the same label
 * cleanup and format each value through ObjectUtil.format. The overload without a colour argument
 * stripes rows through a per-thread flag, so successive calls on one thread alternate backgrounds.
 */
package eye.util;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlUtil
{
	public static DecimalFormat format = new DecimalFormat("###,###,###,###,###.##");

	/**
	 * Per-thread stripe state; it starts null and the first striped row on a thread sets it to
	 * TRUE.
	 */
	public static ThreadLocal<Boolean> toggle = new ThreadLocal();

	/**
	 * Searched in this order, so an earlier marker found in range wins even when a later one would
	 * split closer to the middle; "." is the last resort.
	 */
	private static String[] CUT_POINT_STRINGS = new String[] { "<div></div>","</div>", "<h", "<br>", "<table>", "." };

	public static void appendSchema(LabeledObject obj, StringBuilder accum)
	{
		accum.append("<div itemscope itemtype='http://schema.org/Property'>");
		accum.append("<title>" + obj.getLabel() + "</title>");
		accum.append("<h1 itemprop='name'>" + obj.getName() + "</h1>");
	}

	public static String convertToText(String o)
	{
		Document doc = Jsoup.parse(o);
		return doc.text();
	}

	/**
	 * Labels and values are paired by index, so values needs at least labels.size() entries;
	 * striping starts with the TRUE colour.
	 */
	public static String createInfoTable(List<String> labels, List values)
	{
		StringBuilder buff = new StringBuilder();
		boolean rowColorToggle = true;
		buff.append(" ");
		buff.append("<div><table cellspacing=0 cellpadding=5 border=0 width='100%''>");

		for (int i = 0; i < labels.size(); i++)
		{
			String label = (String) labels.get(i);
			emitRow(label, buff, rowColorToggle, values.get(i));
			rowColorToggle = !rowColorToggle;
		}

		buff.append("</div></table>");
		buff.append("<p>&nbsp;</p>");
		buff.append("</html");
		return buff.toString();
	}

	public static void emitField(String label, Object value, StringBuilder accum)

	{
		accum.append("<fieldset class='field'> <legend>" + label + "</legend>" + ObjectUtil.format(value) + "</fieldset>");
	}

	public static void emitFieldsetLabel(String label, StringBuilder accum)
	{
		accum.append("<fieldset><legend>" + label + "</legend>");

	}

	/**
	 * Each cell is the formatted value followed directly by numSuffix; a null color gives a row
	 * with no bgcolor.
	 */
	public static void emitRow(String label, String numSuffix, String color, StringBuilder accum, Object... values)
	{
		if (label != null)
			label = label.replace("plot_", "").replace("_", " ");
		if (color == null)
			accum.append("<tr><td>" + label + "</td>");
		else
			accum.append("<tr bgcolor=" + color + "><td>" + label + "</td>");

		for (Object value : values)
		{
			String formattedValue = ObjectUtil.format(value);
			accum.append(" <td>" + formattedValue + numSuffix + "</td>");
		}
		accum.append("</tr>");
	}

	public static void emitRow(String label, StringBuilder accum, Boolean rowColorToggle, Object... values)
	{
		if (label != null)
		{
			label = label.replace("plot_", "");
			// Underscores are kept when the label holds an anchor, so the href inside it is not
			// altered.
			if (!label.contains("<a ")) label = label.replace("_", " ");
		}
		// A null toggle gives an unstriped row; TRUE and FALSE pick one of two fixed backgrounds.
		if (rowColorToggle == null)
			accum.append("<tr><td>" + label + "</td>");
		else if (rowColorToggle.booleanValue())
			accum.append("<tr bgcolor=#DEF0DA><td>" + label + "</td>");
		else
			accum.append("<tr bgcolor=#D5E8E8><td>" + label + "</td>");
		if (values != null)
		{
			for (Object value : values)
			{
				String formattedValue = ObjectUtil.format(value);
				accum.append(" <td>" + formattedValue + "</td>");
			}
		}
		accum.append("</tr>");
	}

	/**
	 * The first call on a thread draws with TRUE and stores FALSE, and the next call draws with
	 * FALSE and stores TRUE.
	 */
	public static void emitRow(String label, StringBuilder accum, Object... values)
	{
		Boolean b = toggle.get();
		if (b == null)
		{
			b = Boolean.TRUE;
			toggle.set(b);
		}
		emitRow(label, accum, b, values);
		toggle.set(!b);
	}

	/**
	 * much easier way to fill in data
	 */

	public static void emitTableHeader(StringBuilder accum, Object... titles)
	{
		// The empty leading cell sits above the label column that emitRow writes; null titles are
		// skipped, so they produce no cell at all.
		accum.append("<table width=100%><tr><td/>");
		for (Object title : titles)
		{
			if (title != null)
			{
				String val = ObjectUtil.format(title);
				accum.append("<td><b>").append(val).append("</b></td>");
			}
		}
		accum.append("</tr>");
	}

	public static String emitUrl(String url)
	{
		return "<a href='" + url + "'>" + url + "</a>";
	}

	public static boolean exists(String address)// check to make sure we can connection to the web site
	{
		try
		{
			URL page = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) page.openConnection();
			// Any response code except 404 counts as existing; a malformed URL or a failed
			// connection lands in the catch and gives false.
			return !(conn.getResponseCode() == 404);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static int getWidthEstimate(String colLabel, FontMetrics metric, Graphics g)
	{
		// Multi-line labels are measured line by line with the tags stripped, and the widest line
		// is the result.
		String[] lines = colLabel.split("<br>|<br/>");
		int max = 0;
		for (String line : lines)
		{
			String text = JSoupUtil.toText(line);
			max = Math.max(metric.stringWidth(text), max);
		}

		return max;
	}

	public static void h1(String html, StringBuilder accum)
	{
		accum.append("<h1>");
		accum.append(html);
		accum.append("</h1>");
	}

	public static void h2(String html, StringBuilder accum)
	{
		accum.append("<h2>");
		accum.append(html);
		accum.append("</h2>");
	}

	/**
	 finds the ideal cutting between a bigger index and smaller index
	 */
	public static int indexOfCutPoint(String html, int startFrom, int end)
	{
		// Takes the first key that occurs in [startFrom, end) and moves forward to its last
		// occurrence at or before mid. Example: "</div>" at 10, 40 and 70 with startFrom 0 and end
		// 100 gives mid 50, so the result is 40. If the first hit already lies beyond mid, it is
		// returned unchanged. The result is -1 when no key falls in range.
		int mid = (startFrom + end) / 2;
		int find = -1;

		for (String key : CUT_POINT_STRINGS)
		{
			find = html.indexOf(key, startFrom);
			if ((find != -1) && (find < end))
			{
				while (true)
				{
					int cand = html.indexOf(key, find + 1);
					if ((cand != -1) && (cand <= mid)) find = cand;
					else
						break;
				}
				return find; // we have the best cutting point
			}
		}
		return -1;
	}

	public static boolean isProbablyHTML(String label)
	{
		// A '<' followed later by a '>' is enough: "<b>x" counts as HTML, while "a < b" does not.
		if (label == null) return false;
		int open = label.indexOf("<");
		if (open == -1) return false;
		int close = label.indexOf(">", open);
		return close != -1;
	}

	public static String sanitizeId(String idCand)
	{
		// Each run of non-alphanumeric characters becomes one underscore, so "my id!" becomes
		// "my_id_".
		idCand = idCand.replaceAll("[^a-zA-Z0-9]+", "_");
		return idCand;
	}

	/**
	 * Java runtime uses a heuristic to render a label as HTML. This is more efficient if wrapped as HTML to save the HTML heuristic cost.
	 */
	public static Object wrapIfHtml(String label)
	{
		if (isProbablyHTML(label)) return ("<HTML>" + label);
		else
			return label;
	}
}
