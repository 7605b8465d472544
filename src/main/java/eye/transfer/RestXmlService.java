/*
 * Helpers that let subclasses read server XML or HTML with Jsoup. parse and the parseList methods
 * find elements by tag or class. The require methods read a child element's text and convert it to
 * a boolean, int, double, cash string or Date. Missing or empty children throw UserException
 * instead of returning defaults.
 */
package eye.transfer;

import eye.service.EyeService;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.text.ParseException;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class RestXmlService extends EyeService {

	protected RestXmlService() {
		this.setGlobalService(true);
	}

	/**
	 * Jsoup's tag search covers e itself and all its descendants, not just direct children.
	 */
	protected boolean contains(Element e, String childTag) {
		Elements elements = e.getElementsByTag(childTag);
		return elements != null && elements.size() > 0;
	}

	/**
	 * Exactly one match is required; zero or several throw IllegalStateException with the count.
	 */
	protected Element getByTag(Element parent, String tag) {
		Elements e = parent.getElementsByTag(tag);
		if (e.size() != 1) {
			throw new IllegalStateException(parent.tagName() + " should have only one " + tag + " not " + e.size());
		}
		return e.first();
	}

	/**
	 * Reads the first match. A missing tag throws UserException, empty text returns null, and
	 * errors while reading include the source element in the message.
	 */
	protected String getText(Element e, String childTag) {
		Elements elements = e.getElementsByTag(childTag);
		if (elements == null || elements.size() == 0) {
			Log.warning("Could not find " + childTag + " in " + e);

			throw new UserException("Could not find " + childTag, false);
		}
		try {
			Element target = elements.get(0);
			String txt = target.text();
			if (!StringUtil.isEmpty(txt)) {
				return txt;
			}
		} catch (Throwable ex) {
			Log.warning(ex);
			throw new UserException(
					"Trouble parsing, when searching for " + childTag + "\n\n------source-------\n" + e, false);

		}
		return null;
	}

	@Override
	protected void init() {
	}

	/**
	 * Returns the first element with the tag; if none exists, elements.get(0) throws.
	 */
	protected Element parse(String content, String tag) {
		Document root = null;
		try {
			root = Jsoup.parse(content);
		} catch (Throwable e) {
			Log.warning(content + " could not be parsed");
			throw ExceptionUtil.wrap(e);
		}
		Elements elements = root.getElementsByTag(tag);
		Element e = elements.get(0);
		return e;
	}

	protected Elements parseList(String content, String tag) {
		Document root = Jsoup.parse(content);
		Elements elements = root.getElementsByTag(tag);
		return elements;
	}

	protected Elements parseListWithClass(String content, String className) {
		Document root = Jsoup.parse(content);
		Elements elements = root.getElementsByClass(className);
		return elements;
	}

	/**
	 * Boolean.parseBoolean gives false for any text other than "true" in any case.
	 */
	protected boolean requireBoolean(Element e, String childTag) {
		String txt = requireText(e, childTag);
		return Boolean.parseBoolean(txt);
	}

	/**
	 * Formats the parsed double with NumberUtil.formatCash.
	 */
	protected String requireCash(Element e, String childTag) {
		Double cash = requireDouble(e, childTag);
		return NumberUtil.formatCash(cash);
	}

	/** convert a server XML date rep to our standard format */
	protected Date requireDate(Element e, String childTag) {
		String txt = requireText(e, childTag);
		assert txt != null;
		txt = StringUtil.substring(txt, null, "T");
		Date date;
		try {
			date = DateUtil.serverFormat.parse(txt);
		} catch (ParseException e1) {
			throw ExceptionUtil.wrap(e1);
		}
		DateUtil.makePure(date);
		// we should not have time of day blowing up
		return date;
	}

	/**
	 * Unparseable text throws NumberFormatException unwrapped.
	 */
	protected double requireDouble(Element e, String childTag) {
		String txt = requireText(e, childTag);
		return Double.parseDouble(txt);
	}

	protected int requireInt(Element e, String childTag) {
		String txt = requireText(e, childTag);
		return Integer.parseInt(txt);
	}

	/**
	 * Turns getText's null for empty text into UserException, so the result is never null.
	 */
	protected String requireText(Element e, String childTag) {
		String text = getText(e, childTag);
		if (text == null) {
			throw new UserException("Could not find " + childTag, false);
		}
		return text;
	}

}
