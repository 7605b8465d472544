/*
 * Collects report values and then turns an HTML template into a finished report. Subclasses call
 * emitGlobal and emitSection to fill the lookup map and the human-readable key listing in accum.
 * generateReport then fetches the template, replaces ${key} placeholders with those values, and
 * drops or reports any that remain. reportType must be set before init() and generateReport(), and
 * templateUrl before generateReport(). The URL used is saved as a per-type system key, which
 * getDefaultUrl reads back next time.
 */
package eye.service.stock.report;

import eye.service.ConnectionService;
import eye.transfer.FetchService;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.service.RenderingService;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** Helper for "publishing" a report to some doc format report, e.g. HTML table to go in a webpage */

public class EyePublisher {
	/**
	 * Selects which system key holds the last template URL, and which lower-cased export subfolder
	 * init() uses.
	 */
	public enum ReportType {
		Backtest, Screener
	}

	public static final String SCREENER_LAST_KEY = "last-used-screener-type";
	public static final String BACKTEST_LAST_KEY = "last-used-backtest-type";



	/**
	 * Registers only tables whose id starts with "table-", mapping each id to the table's full
	 * HTML. Each one also gets a padded "${id}" line tagged ".eq-table" in accum. A table with no
	 * id attribute yields an empty id and is skipped.
	 */
	public void addTablesToMapping(String html, StringBuilder accum, HashMap<String, String> mapping) {
		Document doc = Jsoup.parse(html);
		Elements tables = doc.select("table");

		tables.forEach(table -> {
			String tableId = table.attr("id");
			if (tableId != null && !tableId.isEmpty() && tableId.startsWith("table-")) {
				mapping.put(tableId, table.outerHtml());
				accum.append(StringUtils.rightPad("\n\t${" + tableId + "}", 30) + ".eq-table");
			}
		});
	}


	/**
	 * The template URL is stored before any substitution, so a template that later fails to
	 * resolve still becomes the default for its type.
	 */
	public String generateReport() {
		assert templateUrl != null : "URL must be set before generating report";
		String template = FetchService.get().get(templateUrl);

		// todo - put this elsewhere.
		if (reportType == ReportType.Backtest) {
			setSystemKey(BACKTEST_LAST_KEY, templateUrl);
		} else if (reportType == ReportType.Screener) {
			setSystemKey(SCREENER_LAST_KEY, templateUrl);
		} else {
			throw new IllegalArgumentException("Unknown report type: " + reportType);
		}

		// first replace all \<p\>${column-name}\</p\> with a \<div\> holding the variable
		template = template.replaceAll("[<][p][>] *([$][^<]+) *[<][/]p[>]", "<div>$1</div>");

		// merge only selected keys, so that we can find only missing keys
		for (String key : lookup.keySet()) {
			// The match is a literal text search for the full "${key}" form, so a key only counts
			// as used when it appears exactly in that form.
			if (template.contains("${" + key + "}")) {
				used.put(key, lookup.get(key));
			}
		}

		// StringSubstitutor leaves unresolved ${name} text in place, and the scan below relies on
		// that to find missing variables.
		StringSubstitutor substitutor = new StringSubstitutor(used);
		String replacedText = substitutor.replace(template);

		// ${'s are only allowed  in 'eq-report-optional' elements
		Document doc = Jsoup.parse(replacedText);
		// containsOwn checks only an element's own text, so each leftover placeholder is found at
		// the innermost element that holds it.
		Elements es = doc.select("*:containsOwn(${)");
		for (Element e : es) {
			// Walks up from the element. The first ancestor (or the element itself) with class
			// eq-report-optional is removed whole. If body is reached first, the user is told and
			// the text stays. An element outside body walks to null and is left as is.
			for (Element parent = e; parent != null; parent = parent.parent()) {
				if (parent.hasClass("eq-report-optional")) {
					parent.remove();
					break;
				}
				if (parent.tagName().equals("body")) {
					RenderingService.get().report(
						"You have unresolved variables in your report: " + e.text() + ". Please fix the template at " + templateUrl);
					break;
				}
			}
		}

		return doc.html();
	}

	public String getDefaultDir() {
		return exportDir.getPath();
	}

	/**
	 * The export directory is home/StockWorkbench/<report type in lower case>/<label made
	 * file-safe>, for example …/StockWorkbench/screener/… for a Screener.
	 */
	public void init(String fullLabel) {
		assert reportType != null : "Report type must be set before init() is called";
		String label = StringUtil.substring(fullLabel, ":", null);
		exportDir = new File(FileUtil.getHome().getAbsolutePath() + File.separator + "StockWorkbench" + File.separator + reportType.name().toLowerCase()
			+ File.separator + StringUtil.toFileName(label));
	}

	public void setLogLevel(Level level) {
		Log.setLevel("report", level);
	}

	/**
	 * Holds every emitted value, while used holds only the ones the current template references.
	 */
	protected HashMap<String, String> lookup = new HashMap<String, String>();

	protected HashMap<String, String> used = new HashMap<String, String>();

	protected File exportDir;
	protected String templateUrl;

	protected ReportType reportType;

	/**
	 * A plain-text listing of the available placeholders with shortened values, separated by the
	 * section headers.
	 */
	protected StringBuilder accum = new StringBuilder();

	protected void config(Callable<String> callable) {
		Log.config(callable, "report");
	}

	/**
	 * A null date becomes an empty string, so its placeholder still resolves, to blank text.
	 */
	protected void emitGlobal(String key, Date value) {
		emitGlobal(key, value == null ? "" : DateUtil.displayFormat.format(value));
	}

	protected void emitGlobal(String key, String value) {
		lookup.put(key, value);

		// Only the listing is cut to 50 characters; lookup keeps the full value for substitution.
		accum.append("\n" + getWrapped(key) + "\t" + StringUtil.cutOff(value, 50));
	}

	protected void emitSection(String section, String comment) {
		accum.append("\n\n<!--------------" + section + "---------------->");
		if (comment != null) {
			accum.append("\n<!--" + comment + "-->");
		}
	}

	/**
	 * Reads back the URL that generateReport stored for this report type, falling back to a fixed
	 * default when none has been saved yet.
	 */
	protected String getDefaultUrl() {
		String lastUsed;
		if (reportType == ReportType.Backtest) {
			lastUsed = getSystemKey(BACKTEST_LAST_KEY);
			return lastUsed != null ? lastUsed : "https://www.stock-reports.example/report/backtest";
		} else if (reportType == ReportType.Screener) {
			lastUsed = getSystemKey(SCREENER_LAST_KEY);

			return lastUsed != null ? lastUsed : "https://www.stock-reports.example/report/screener";
		} else {
			throw new IllegalArgumentException("Unknown report type: " + reportType);
		}
	}

	protected String getSystemKey(String key) {
		return ConnectionService.get().getSystemKey(key);
	}

	/**
	 * Padding to 30 characters keeps the values aligned in a column in the listing.
	 */
	protected String getWrapped(String key) {
		return StringUtils.rightPad("${" + key + "}", 30);
	}

	protected void setSystemKey(String key, String value) {
		ConnectionService.get().setSystemKey(key, value);
	}
}
