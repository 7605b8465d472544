/*
 * Turns an HTML export of a document into an ordered list of wizard pages and tracks the current
 * one. setupData fetches the export, strips inline styles, unwraps redirect links and reads term
 * and URL tables. It then splits each h2 section and its ordered lists into numbered steps and
 * sub-steps, and each page's final html comes from computeHtml plus the replacements map. init
 * must run before setupData, because it creates the map that term tables add to.
 */
package eye.client.service.wizard;

import eye.data.stock.StockData;
import eye.service.EyeService;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.transfer.FetchService;
import eye.util.BooleanUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class WizardBase extends EyeService {
	public static final boolean SAVE_OFF_HTML_DEBUG = false;
	/**
	 * Shared by all instances and rebuilt on each setupData call. It ends with an open body that
	 * each step prefix continues.
	 */
	private static String HTML_STYLE;

	public String url;
	public int index = 0;
	/**
	 * Pages in display order. setupData only appends to this list, including pages from documents
	 * linked in URL tables.
	 */
	protected List<WizardData> data = new ArrayList<>();
	protected WizardDialog curDialog;
	public String sourceUrl;
	/**
	 * Substitutions that normalize applies in insertion order: the init defaults first, then term
	 * entries from tables.
	 */
	public HashMap<String, String> replacements;

	String style = "";

	/**
	 * Can be overriden IF you need a more advanced way to compute
	 */
	public String computeHtml(WizardData data) {
		return data.prefix + data.ownHtml;
	}

	// return false if last index
	public boolean hasNext() {
		// With five pages, index 3 gives true and index 4 gives false.
		return index + 1 < data.size();
	}

	protected void setIndex(int index) {
		this.index = index;
	}

	public void setupData(String url) {
		url = toExportUrl(url);
		assert url.contains("export?format") : url
				+ " should end with export?format=html";
		String doc = FetchService.get().get(url);

		Document d = Jsoup.parse(doc);
		HTML_STYLE = Sizes.getScaledHTMLHeadPrefix() + style + createScript()
				+ "</head><body style='padding-right:20px'>";

		// Images get a bottom margin scaled to the display, and every other element loses its
		// inline style, so the head styles govern it.
		for (Element e : d.getAllElements()) {
			if (e.tagName().contentEquals("img")) {
				double pix = Sizes.scale(11) / 3;
				String currentStyle = e.attr("style");
				currentStyle = currentStyle == null ? "" : currentStyle;
				e.attr("style", "margin-bottom:-" + pix + "px;" + currentStyle);
			} else {
				e.removeAttr("style");
			}
			if (e.tagName().equals("a")) {
				String link = e.attr("href");
				// see if we can get the real link...
				if (link.startsWith("https://www.google.com/url?q=")) {
					String replace = link
							.substring("https://www.google.com/url?q=".length());
					replace = URLDecoder.decode(replace);
					int end = replace.indexOf("&sa=D&source=editors");
					assert end > 0 : replace + " has unexpected format";
					e.attr("href", replace.substring(0, end));
				} else {
					Log.config(()->"Untouched link" + link, "browser");
				}
			}
		}

		// True when a URL table marked a row Only. includeTables has already loaded that document,
		// so this document's own sections are skipped.
		boolean skipMainTests = includeTables(d);
		if (skipMainTests) {
			return;
		}

		// a section is like "Compute", "Slice", etc
		for (Element section : d.getElementsByTag("h2")) {
			Element ol = section.nextElementSibling();

			// step here refers to major heading like "Step 1" vs "Step 1.a" or
			// "Step 1.b", which is subitem
			// we skip over some items, like "VERIFY" if they just contain text.
			String prefix = HTML_STYLE + "<h2>" + section.text();

			WizardData last; // keep track of last item captured, for appending
								// VERIFY onto it.

			int step = 0;
			WizardData item = null;
			// Walks the siblings after the h2 up to the next h2 or the end of the body, and step
			// numbering restarts for each section.
			while (ol != null && !ol.tagName().contentEquals("h2")) {

				if (ol.tagName().contentEquals("ol")) {
					// this is a list of steps within the section, like
					// keypoint peaks/quality controls/etc
					for (Element li : ol.children()) {

						// VERIFY and # items join the previous page's HTML instead of becoming a
						// step. The data.size() check lets the first item of all become a page.
						if (isItemConsumed(li)) {
							// this happens when the step is supposed to be verify only
							data.get(data.size() - 1).ownHtml += li.html();
						} else {
							StringBuilder accum = new StringBuilder();
							accum.append(prefix);

							step++;
							accum.append(emitStep(step));

							item = new WizardData();
							item.section = section.text();
							// For the third item of section Compute, the name is Compute 3:
							// followed by the item text. Names must be unique, which is checked at
							// the end.
							item.name = item.section + " " + step + ":"
									+ li.text();
							item.ownHtml = li.html();
							item.prefix = accum.toString();
							data.add(item);
							accum.setLength(0);
						}
					}

					//we've added a step, but before we proceed, see if some UL's, like "detail a, detail b" are present after the stop, and
					//if so, append them to the ownHtml
					String embed = null;
					// Siblings after the list that are not an ol, h2, li or metadata table are
					// appended to the last step.
					Element checkNext = ol.nextElementSibling();
					if (item != null) {
						while (checkNext != null
								&& !StringUtil.containsAny(
										checkNext.tagName(), new String[] {
												"ol", "h2", "li" })
								&& !isMetaData(checkNext)) {
							item.ownHtml += checkNext.outerHtml();
							checkNext = checkNext.nextElementSibling();
						}
					}

					int subcount = 0;

					// Nested lists are sibling ol elements whose class name carries their depth.
					// Level 0 means no depth was found and ends the scan.
					while (checkNext != null  && checkNext.tagName().contentEquals("ol")) {
						int level = getLevel(checkNext);
						if (level == 0) break;
						switch (level) {
						// Level 1: each item becomes its own page. On the first item, the parent
						// step page is removed, and its HTML plus a rule is embedded in every
						// sub-step prefix. Step 2 with two items thus becomes pages 2.1 and 2.2,
						// both showing step 2 above.
						case 1:
							for (Element li : checkNext.children()) {
								
								if (isItemConsumed(li)) {
									getLastData().ownHtml += "<br>" + li.html().toString();
								} else {
									if (embed == null) {
										last = data.remove(data.size() - 1);
										embed = "<br>" + last.ownHtml + "<br/><hr style='border-top:2px solid grey'>";

									}

									StringBuilder accum = new StringBuilder();
									accum.append(prefix);
									String item_num = step + "." + ++subcount;
									accum.append(emitStep(item_num));

									accum.append(embed);
									item = new WizardData();
									item.section = section.text();
									item.name = item.section + " " + item_num
											+ ":" + li.text();
									item.prefix = accum.toString();
									item.ownHtml = li.html().toString();
									accum.setLength(0);
									data.add(item);
								}
							}

							break;
						// Deeper levels stay one list appended to the last page. A VERIFY or #
						// item closes the list, adds its own HTML, then reopens the list.
						default:
							StringBuilder format = new StringBuilder();
							format.append("<ol>");
							for (Element li : checkNext.children()) {
								if (isItemConsumed(li)) {
									format.append("</ol>");
									format.append(li.html());
									format.append("<ol>");

								} else {
									format.append(li.outerHtml());
								}
							}
							format.append("</ol>");

							getLastData().ownHtml += format.toString();
							break;

						}
						// Moving ol past the consumed lists keeps the outer walk from reading them
						// again as new steps.
						ol = checkNext;
						checkNext = checkNext.nextElementSibling();
					}
				}
				ol = ol.nextElementSibling();
			}

		}
		// normalize skips pages already normalized by a nested setupData call for a linked
		// document.
		ListUtil.assertNoDuplicates("data list", data);
		for (WizardData item : data) {
			item.normalize();
		}
	}

	private String getFirstColumn(Element table) {
		Elements contents = table.getElementsByTag("tr");
		String columnName = contents.get(0).getElementsByTag("td").get(0)
				.text();
		return columnName;
	}

	protected void addUrl(List<String> extraUrls, Elements tds) {
		// Keeps the first link's href from the last https onward, which drops a redirect wrapper.
		// An edit? link is turned into an export?format=html link.
		Element link = tds.get(0).getElementsByTag("a").first();
		String ref = link.attr("href");
		ref = ref.substring(ref.lastIndexOf("https"));
		if (ref.contains("edit?")) {
			ref = StringUtil.getPrefix(ref, "edit?") + "export?format=html";
		}
		extraUrls.add(ref);
	}

	protected String getHtmlUrlFromSource(final String newUrl) {
		// Only links ending in /edit are accepted: .../d/X/edit becomes
		// .../d/X/export?format=html.
		if (!newUrl.endsWith("/edit")) {
			throw new UserException(
					"Walkthrough links must end with /edit. \n Current link is:"
							+ newUrl, true);
		}
		return newUrl.replace("/edit", "/export?format=html");
	}

	protected boolean includeTables(Document d) {

		Elements tables = d.getElementsByTag("table");
		boolean only = false;
		// tables hold either terms or extra URLs to include
		if (tables.size() > 0) {
			List<String> extraUrls = new ArrayList<>();
			for (Element table : tables) {
				String columnName = getFirstColumn(table);

				// it is terms
				if (columnName.contains("Term")) {

					Elements comps = table.getElementsByTag("tr");
					int id = 100;
					for (int i = 1; i < comps.size(); i++) {
						Elements tds = comps.get(i).getElementsByTag("td");
						Element name = tds.get(0);
						name = tds.first().getElementsByTag("span").first();
						String item = name.html();
						String desc = tds.get(1).html();
						String full = item
								.replace(
										"{",
										"<span style='cursor: pointer;color:green' onclick=\"toggle('"
												+ (id) + "')\">"
								)
								.replace(
										"}",
										"</span><div id='" + (id)
												+ "' class='toggle-contents'>"
												+ desc + "</div>"
								);
						id++;
						replacements.put(item, full);
					}
				} else if (columnName.contains("URL")) {
					// this is a table of extra document URLs to fetch
					Elements contents = table.getElementsByTag("tr");
					// A row whose second cell BooleanUtil.isTrue accepts adds its link. An Only
					// row drops the links gathered so far, keeps its own, and stops reading that
					// table.
					for (int i = 1; i < contents.size(); i++) {
						Elements tds = contents.get(i).getElementsByTag("td");
						String isIncluded = tds.get(1).text().trim();
						if (BooleanUtil.isTrue(isIncluded)) {
							addUrl(extraUrls, tds);
						} else if (isIncluded.contentEquals("Only")) {
							extraUrls.clear();
							addUrl(extraUrls, tds);
							only = true;
							break;
						}
					}

				}
			}
			// Each linked document is loaded into the same list by a recursive setupData call. A
			// failure is reported, and the rest still load.
			for (String extraUrl : extraUrls) {
				try {
					setupData(extraUrl);
				} catch (Throwable e) {
					SwingRenderingService.get().report(e);
				}
			}
		}

		return only;
	}

	/**
	 * Depth is the number after the last dash of the first class name that has one, so list-2
	 * gives 2. With none it returns 0, and the assertion fails if assertions are enabled.
	 */
	private int getLevel(Element checkNext) {
		for (String name : checkNext.classNames()) {
			int findLastDash = name.lastIndexOf("-");
			if (findLastDash == -1) {
				continue;
			}
			String subset = name.substring(findLastDash + 1);
			if (StringUtil.isNumeric(subset)) {
				return NumberUtil.parseInt(subset);
			}

		}
		assert false : checkNext + "i missing expected class name on a ul";
		return 0;
	}

	/**
	 * Must run before setupData. The LinkedHashMap keeps these defaults ahead of term entries
	 * added later.
	 */
	@Override
	protected void init() {
		replacements = new LinkedHashMap<>();
		replacements
				.put("VERIFY",
						"<h3 style='width:100%; color:darkblue;border-bottom:1px solid darkblue;padding-bottom:10px;'> Verify </h3>");
		replacements.put("HINT ", "<br/><br/><b>Hint</b><br/> <i>");
		replacements.put("“", "<b>");
		replacements.put("”", "</b>");
		replacements.put("##", "<br/><br/><p style='color:#008000'>");
	}

	protected boolean isMetaData(Element table) {
		// Term and Include tables end the collection of trailing siblings in setupData.
		if (table.tagName().equals("table")) {
			String columnName = getFirstColumn(table);
			return columnName.contains("Term") || columnName.contains("Include");
		}
		return false;
	}

	protected void logIndex(String prefix) {
		Log.info("######################################################################\n## "
				+ prefix
				+ data.get(index).name
				+ "\n######################################################################");
	}

	protected void openDialog() {
		// Cancelling the open dialog keeps at most one per service. The new dialog is placed near
		// the frame, packed, then placed against the docker's bottom.
		if (curDialog != null) {
			curDialog.callCancel();
		}
		curDialog = new WizardDialog(this);
		curDialog.setLocationRelativeTo(S.frame);
		curDialog.pack();
		curDialog.setLocationRelativeTo(S.docker.bottom);
		curDialog.setVisible(true);
	}

	/**
	 * Closes the h2 opened by the prefix, giving <h2>Section<span>Step 3</span></h2> with the span
	 * at the right.
	 */
	String emitStep(Object count) {
		return "<span style='position:absolute;right:20px;'>Step " + count
				+ "</span></h2>";
	}

	private String createScript() {
		return StockData.wizardScript();
	}

	private WizardData getLastData() {
		return data.get(data.size() - 1);
	}

	private boolean isItemConsumed(Element li) {
		String check = li.text().trim();
		return (check.startsWith("VERIFY") || check.startsWith("#"))
				&& data.size() > 0;
	}

	private String toExportUrl(String url) {
		// Unlike getHtmlUrlFromSource, this never throws. URLs without /edit, such as export links
		// from addUrl, pass through unchanged.
		if (url.contains("/edit")) {
			return StringUtil.getPrefix(url, "/edit") + "/export?format=html";
		} else {
			return url;
		}
	}

	public class WizardData {
		public String ownHtml;
		public String section;
		public String name;
		public String prefix;
		public String html = null;

		public void normalize() {
			if (html != null) {
				return;
			}
			html = computeHtml(this);
			html = html.replace("<p ", "<div ").replace("</p>", "</div>");

			for (Map.Entry<String, String> entry : replacements.entrySet()) {
				// Each key is replaced everywhere, in map order, so text inserted by an earlier
				// entry can be matched by a later one.
				if (html.contains(entry.getKey())) {
					html = html.replace(entry.getKey(), entry.getValue());
				}
			}
			// Reparsing with Jsoup wraps the fragment in a full document and closes open tags,
			// such as the <i> added for HINT.
			Document parse = Jsoup.parse(html);
			html = parse.html();

		}

		@Override
		public String toString() {
			return name;
		}
	}
}
