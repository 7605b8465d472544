/*
 * Turns text a user typed into a typed value: a Boolean, a fraction, a number, a date, a Prop, a
 * classify term, a referenced term or the raw text. parseValue is the entry point. It returns the
 * text unchanged for string-returning ops. Otherwise it tries parse, which checks fixed formats in
 * a set order, then an Env variable of that name, then hailMaryParse. hailMaryParse tries an exact
 * prop name, the first suggestion, classify codes and a prop phrase. The shared static patterns
 * are compiled in init, so parse relies on the service being ready, and callers reach the single
 * global instance through get().
 */
package eye.vodel.term.userparser;

import eye.NameInfo;
import eye.prop.FredProp;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DataEntryException;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.ClassifyCode;
import eye.vodel.term.ClassifyService;
import eye.vodel.term.Ops;
import eye.vodel.term.TermSuggestor;
import eye.vodel.term.TermVodel;
import eye.vodel.term.UserParseException;
import eye.vodel.term.ValueTermVodel;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.CharUtils;

public class ValueParserService extends EyeService {
	/**
	 * Captures the leading count, e.g. "5years" gives group(1) "5".
	 */
	private static Pattern numberYear = Pattern.compile("([0-9]+)(year|years|y)");
	private static Pattern numberDay = Pattern.compile("([0-9]+)(day|days)");

	/**
	 * Assigned only in init(), so they are unset until the service has been initialised.
	 */
	private static Pattern number, bool, date, percent, basePoints;

	public ValueParserService() {
		setGlobalService(true);
	}

	/**
	 * Builds one CLASSIFY term with a ValueTermVodel child per code ClassifyService finds, or
	 * returns null when it finds none.
	 */
	public static TermVodel checkForClassify(String text) {
		List<ClassifyCode> answers = ClassifyService.get().parse(text, false);
		if (ListUtil.hasContent(answers)) {
			TermVodel classify = new TermVodel();
			classify.op = Ops.CLASSIFY;
			for (ClassifyCode value : answers) {
				ValueTermVodel vodel = new ValueTermVodel();
				vodel.codedFormatter = Ops.CLASSIFY;
				vodel.setValue(value, true);
				classify.add(vodel);
			}
			return classify;
		}
		return null;
	}
	
	public static ValueParserService get() {
		return ServiceUtil.requireService(ValueParserService.class);
	}

	public Object hailMaryParse(TermVodel term, String text, boolean useSuggestions) {
		Prop prop = PropLookupService.get().guessProp(text);
		// Returns only on a case-insensitive exact name match; a looser guess falls through to the
		// later steps.
		if (prop != null && prop.getName().equalsIgnoreCase(text)) {
			return prop;
		}
		// Text starting with ":" gets null before any suggestion, classify or phrase lookup is
		// tried.
		if (text.startsWith(":")) {
			return null; // give up
		}

		if (useSuggestions) {
			// The empty addClassify override keeps classify entries out of the suggestions;
			// classification is tried separately below.
			List<Object> suggestions = new TermSuggestor(text, term, 1) {
				@Override
				protected void addClassify(String text) {}
			};
			if (suggestions.size() > 0) {
				Object suggest = suggestions.get(0);
				// A string suggestion is parsed again, so a suggested "10%" would come back as
				// 0.1, while other suggestion objects are returned as they are.
				if (suggest instanceof String) {
					return parseValue(term, (String) suggest);
				} else {
					return suggest;
				}
			}
		}
		
		TermVodel classifyAs = checkForClassify(text);
		if (classifyAs != null) return classifyAs;
		
		// still here - probably a prop
	    if (PropLookupService.isProbablyProp(text)) {
			Prop maybeProp = PropLookupService.get().getByPhrase(text);
			if (maybeProp != null) {
				return maybeProp;
			}
		}
		return null;
	}

	
	/**
	 * The checks run in order and the first match wins, so e.g. "10%" is never offered to the
	 * number pattern.
	 */
	public Object parse(String text, OpType opType) {
		assert isReady();
		// Date ops skip every other check, including the empty-text check below.
		if (opType == OpType.dateOp) {
			return DateUtil.parseUserDate(text);
		}

		// nothing to parse
		if (text.length() == 0) {
			return null;
		}
		// Only the lowercase words match, so "True" falls through.
		if (bool.matcher(text).matches()) {
			Boolean b = Boolean.parseBoolean(text);
			return b;
		}
		if (percent.matcher(text).matches()) { // 10%
			// Drops the "%" and thousands commas: "1,250%" becomes 1250 and returns 12.5.
			text = text.substring(0, text.length() - 1).replace(",", "");
			double num = Double.parseDouble(text);
			num = num / 100;
			return num;
		}
		if (basePoints.matcher(text).matches()) { // 10bp
			// Drops "bp": "25bp" returns 25 / 10000 = 0.0025.
			text = text.substring(0, text.length() - 2).replace(",", "");
			double num = Double.parseDouble(text);
			num = num / 10000;
			return num;
		}
		// The pattern accepts loose forms like "1..2" or "-,", so parseWithUnits may reject them,
		// and that failure becomes a UserParseException.
		if (number.matcher(text).matches()) { // 2500 2.4k 2.4m
			try {
				Double num = NumberUtil.parseWithUnits(text);
				return num.doubleValue();
			} catch (NumberFormatException e) {
				throw new UserParseException(text + " cannot be parsed as a number");
			}
		}
		
		// prop
		if (Prop.isProp(text)) {
			Prop prop = PropLookupService.get().guessProp(text);
			if (prop != null) {
				// a retired prop may point to its replacement, or give a reason after a leading '#'
				if (prop.isRetired() && prop.replacedWith != null) {
					// A replacement starting with "#" is a reason rather than a prop name: it is
					// reported and the retired prop itself is returned.
					if (prop.replacedWith.startsWith("#")) {
						ServiceEnv.report(prop.getName() + " was retired due to: " + prop.replacedWith.substring(1));
						return prop;
					} else {
						// If the named replacement is unknown, an admin report is sent and the
						// retired prop is returned below.
						Prop replaced = PropLookupService.get().getProp(prop.replacedWith);

						if (replaced != null) {
							return replaced;
						} else {
							ServiceEnv.adminReport(prop.replacedWith + " should be a known prop, as it's listed as the replacement for " + prop);
						}
					}
				}
				return prop;
			} else {
				// An empty prop map means a failed load rather than a bad entry, so the user is
				// asked to restart; with props loaded, an unknown name falls through.
				if (PropLookupService.get().getThisEntity().allProps.getMap().size() == 0) {
					Log.warning("No properties loaded");
					throw new DataEntryException("Sorry, we had a problem. Can you restart me?");
				}
			}
		} else if (date.matcher(text).matches()) { // 5/09/1964 8-14-2009
			try {
				return DateUtil.parseUserDate(text);
			} catch (Exception e) {
				throw new DataEntryException(text + " cannot be parsed as a valid date:" + e.getMessage());
			}
		} else if (text.startsWith("https://www.quandl.com")) {
			Prop replaced = PropLookupService.get().getQuandlFromPermalink(text);
			if (replaced != null) {
				return replaced;
			} else {
				throw new DataEntryException("Could not parse the quandl code you provided");
			}
		} else if (text.startsWith("https://fred.stlouisfed.org/series/") ||
				text.startsWith("https://alfred.stlouisfed.org")) {
			Prop replaced = FredProp.getFromPermalink(text);
			if (replaced != null) {
				return replaced;
			} else {
				throw new DataEntryException("Could not parse the quandl code you provided");
			}
		} 
		
		// "3years" is passed on as "3y" and measured in trading days; "10days" returns the integer
		// 10 without its unit.
		if (CharUtils.isAsciiNumeric(text.charAt(0))) {
			Matcher numYears = numberYear.matcher(text);
			if (numYears.matches()) {
				return NumberUtil.parseWithTradingDays(numYears.group(1) + "y");
			}
			
			Matcher numDays = numberDay.matcher(text);
			if (numDays.matches()) {
				return NumberUtil.parseInt(numDays.group(1)); // just a number, for now
			}
		}

		return null; // give up

	}

	/*
	 * given a text, will return the "best" value - if it's a number, will return a double, if a quandl code a
	 * prop etc
	 */
	public Object parseValue(TermVodel termVodel, String text) {
		// Empty text and the literal word "null" both mean no value.
		if (text.length() == 0 || text.equals("null")) {
			return null;
		}
		// String-returning ops keep the raw text, so "10%" stays "10%".
		if (termVodel.op.getReturnType() == OpType.stringOp) {
			return text;
		}

		// Passes the op's type so a date op goes straight to date parsing.
		Object value = parse(text, termVodel.op.opType);
		if (value != null) {
			return value;
		} else if (NameInfo.isVar(text)) {
			Vodel ref = Env.get(text);
			if (ref instanceof TermVodel) {
				TermVodel term = (TermVodel) ref;
				return term;
			}
		}

		Object result = get().hailMaryParse(termVodel, text, true);
		return result;

	}

	@Override
	protected void init() {
		// Matches e.g. "-2,500", "2.4k" or "3m"; at most one unit letter is allowed at the end.
		number = Pattern.compile("[-]?([.]|[0-9]|[,])+[kmbtq]?");
		percent = Pattern.compile("[0-9,]+[%]");
		basePoints = Pattern.compile("[0-9,]+bp");
		bool = Pattern.compile("(true)|(false)");
		date = Pattern.compile("[0-9]{1,2}[/-][0-9]{1,2}[/-](19|20)\\d\\d");

		// Recompiles the same patterns given in their declarations.
		numberYear = Pattern.compile("([0-9]+)(year|years|y)");
		numberDay = Pattern.compile("([0-9]+)(day|days)");
	}

}
