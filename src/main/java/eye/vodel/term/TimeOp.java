package eye.vodel.term;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.swing.Styles;
import eye.util.EyeMap;
import eye.util.HtmlUtil;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.regex.Pattern;

/**
 * Represents time series.
 */
public class TimeOp extends MinionOp {

	/**
	 * selects the last X periods, where a period is a trading day, month,
	 * quarter or year
	 */
	public static TimeOp DAYS;
	public static TimeOp QUARTERS;
	public static TimeOp YEARS;
	public static TimeOp MONTHS;

	/**
	 * selects the first trading day of each of the last X periods
	 */
	public static TimeOp QUARTER_STARTS;
	public static TimeOp YEAR_STARTS;
	public static TimeOp MONTH_STARTS;
	public static TimeOp WEEK_STARTS;

	/**
	 * selects the trading day closest to the middle of each of the last X
	 * periods
	 */
	public static TimeOp QUARTER_MIDPOINTS;
	public static TimeOp YEAR_MIDPOINTS;
	public static TimeOp MONTH_MIDPOINTS;

	/**
	 * selects the last X times when a precondition held true. Precondition is a
	 * boolean term
	 */
	public static TimeOp SELECT_WHEN;

	/**
	 * selects all times when a precondition held true within the given
	 * interval. Precondition is a boolean term
	 */
	public static TimeOp SELECT_WITHIN;

	public static Pattern TIME_PATTERN;
	public static Pattern TIME_PATTERN_WITH_CODE;
	public static NamedMap<TimeOp> OPS;
	public static EyeMap<TimeOp> SHORT_CODES;

	/**
	 * The raw HTML label is kept for display, while the superclass receives its plain-text form.
	 */
	public TimeOp(String name, String template, String htmlLabel) {
		super(name, OpType.timeOp, template, HtmlUtil.convertToText(htmlLabel));
		this.htmlLabel = htmlLabel;
	}

	/**
	 * create a days series vodel and set its amount from the given token
	 */
	public static TermVodel createTimeVodel(String token) {

		// This relies on initTimeOps having already run, since DAYS is null before then. Child 0
		// is the value arg, which holds a TimeFormatter because DAYS is not custom.
		TermVodel parent = new TermVodel(DAYS);
		ValueTermVodel child = (ValueTermVodel) parent.getChild(0);

		assert (child.codedFormatter instanceof TimeFormatter) : child.toHandle() //
				+ " should have a coded formateer";
		return child.codedFormatter.setValue(child, token);
	}

	/**
	 * return the ammount (heretofore X) of the Term's date range, or null if it
	 * is not a number
	 */
	public static Integer getAmmountFor(TermVodel term) {
		TermVodel child = term.getChild(0);
		if (child != null && child.getValue() instanceof Number) {
			// Fractional amounts are truncated, so 2.7 gives 2.
			Integer value = ((Number) child.getValue()).intValue();
			return value;
		}
		return null;
	}

	public static void initTimeOps() {

		// No time op is ever skipped by this map.
		OPS = new NamedMap<TimeOp>() {
			@Override
			protected boolean isSkipped(TimeOp item) {
				return false;
			}
		};

		SHORT_CODES = new EyeMap<TimeOp>();

		/** very important and always used */
		DAYS = createTimeSeries("days", "days", "D,d,days,Days,day,Day",//
				"the last X trading days");
		DAYS.frequency = Prop.Frequency.important;

		MONTHS = createTimeSeries("months", "months", "mo,MO,Mo,month,months",//
				"Approx. X months ago. <br>(1 month is 21 trading days)");

		QUARTERS = createTimeSeries("quarters", "quarters", "q,Q,quarter,quarters,Quarter,Quarters",//
				"Approx. X quarters ago");

		YEARS = createTimeSeries("years", "years", "y,Y,year,years,Year,Years",//
				"the last X trading days");

		/** work on a weekly basis */
		WEEK_STARTS = createTimely("week", "weekly start", //
				"the first trading day of the week." //
		);

		/** work on A monthly basis, i.e. the monthly stock series */
		MONTH_STARTS = createTimely("month", "monthly start,monthly starts,ms",//
				"the first trading day of the last X months");

		/** work on A quarterly basis, i.e. the quarterly stock series */
		QUARTER_STARTS = createTimely("quarter", "quarterly start,quarterly starts,qs",//
				"the first trading day of the last X quarters");

		YEAR_STARTS = createTimely("year", "yearly start,yearly starts, ys",//
				"the first trading day of the last X years");

		// This op is registered in OPS and points to select-when through replacedWith, but no
		// field keeps it.
		TimeOp op = createTimeSeries("custom", "custom periods where is_included:bool", null,//
				"the last X times is_included is true");
		op.replacedWith = "select-when";

		SELECT_WHEN = createCustomTimeSeries("select-when", //
				"select-when last val:num times when is_included:bool was true", //
				null,//
				"the last X times when is_included was true");
		SELECT_WHEN.setLabel("select when");
		SELECT_WHEN.htmlLabel = "select";

		SELECT_WITHIN = createCustomTimeSeries("select-within", //
				"select-within all is_included:bool within interval:num days", //
				null,//
				"all times when is_included was true within the given interal");
		SELECT_WITHIN.setLabel("select within");
		SELECT_WITHIN.htmlLabel = "select";

		QUARTER_MIDPOINTS = createTimely("mid-month", "monthly midpoint",
				"the trading day closest to the middle of the last X months");
		YEAR_MIDPOINTS = createTimely("mid-year", "yearly midpoints",//
				"the trading day closest to the middle of the last X years");
		MONTH_MIDPOINTS = createTimely("mid-quarter", "quarterly midpoints",//
				"the trading day closest to the middle of the last X quarters");

		/**
		 * matches an amount followed by any of the registered short codes
		 */
		StringBuilder timePattern = new StringBuilder("([0-9]+)[ ]?(");
		// Alternatives are joined in the key-set order of SHORT_CODES, and the regex takes the
		// first alternative that matches.
		boolean first = true;
		for (String key : SHORT_CODES.keySet()) {
			if (first) {
				first = false;
			} else {
				timePattern.append("|");
			}
			timePattern.append(key);
		}
		timePattern.append(")");
		// The trailing "?" makes the unit optional. "12 mo" gives group 1 "12" and group 2 "mo",
		// while a bare "12" still matches with group 2 null.
		TIME_PATTERN = Pattern.compile(timePattern.toString() + "?");
		// Here the unit is required, or the text must be one of the select-within or select-when
		// forms.
		TIME_PATTERN_WITH_CODE = Pattern.compile(timePattern.toString() //
				+ "|(select[- ]?within)|(select[- ]?when)");
	}

	public static TimeOp requirebyShortCode(String key) {
		return SHORT_CODES.require(key);
	}

	private static TimeOp createCustomTimeSeries(String key, String template,
			String shortCodes, String toolTip) {
		TimeOp op = doCreateTimeSeries(key, template, key, shortCodes, toolTip);
		op.frequency = Prop.Frequency.rare;
		OPS.put(op);
		return op;
	}

	private static TimeOp createTimely(String name, String shortCodes,
			String toolTip) {
		// For "month" this yields the key "monthly-starts", the label "monthly starts", the syn
		// "monthly start" and the op name "monthly-starts-series".
		String base = name;
		String target = "starts";
		if (name.contains("mid")) {
			base = StringUtil.substring(name, "-", null);
			target = "midpoints";
		}
		base += "ly";

		String key = base + "-" + target;

		String color = "#bd850b";

		String label = "<HTML>"//
				+ Styles.Fonts.emitHtml(7, base + "<br/>" + Styles.Fonts.emitHtml(target, color));
		TimeOp op = doCreateTimeSeries(key, "value:num " + key, label, shortCodes, toolTip);
		op.setLabel(base + " " + target);
		op.syn = base + " " + target.substring(0, target.length() - 1);
		op.frequency = Prop.Frequency.irregular;
		OPS.put(op);
		return op;
	}

	private static TimeOp createTimeSeries(String key, String template,
			String shortCodes, String toolTip) {
		TimeOp op = doCreateTimeSeries(key, "value:num " + template, key,
				shortCodes, toolTip);
		op.frequency = Prop.Frequency.standard;
		OPS.put(op);
		return op;
	}

	private static TimeOp doCreateTimeSeries(String key, String template,
			String label, String shortCodes, String toolTip) {
		// Every op name ends in "-series", for example "days-series". isCustom matches "select-"
		// and "custom" against these names.
		TimeOp op = new TimeOp(key + "-series", template, label);
		// Each create method overwrites this default frequency after the call.
		op.frequency = Prop.Frequency.irregular;
		op.opType = OpType.timeOp;
		op.setDescription("applies to " + toolTip);
		op.syn = key;
		if (shortCodes != null) {
			// Spaces after a comma are absorbed, so "yearly starts, ys" registers "ys".
			for (String shortCode : shortCodes.split(", *")) {
				SHORT_CODES.put(shortCode, op);
			}
		}
		return op;
	}

	@Override
	public boolean canWorkFor(Operator boss) {
		return true;
	}

	public String getToolTip(TermVodel timeVodel) {
		try {
			TermVodel parent = (TermVodel) timeVodel.getParent();
			// Custom ops, and terms without a TemplateOp parent, fall back to the default tooltip.
			if (parent != null && parent.op instanceof TemplateOp && !isCustom()) {
				TemplateOp parentOp = (TemplateOp) parent.op;

				StringBuilder text = new StringBuilder();
				text.append(parentOp.getLabel()).append(" ")//
						.append(timeVodel.op.getDescription());

				Integer value = getAmmountFor(timeVodel);
				if (value != null) {
					/** remove s at end to look more normal and natural */
					if (value == 1 && !timeVodel.op.getLabel().contains("custom")) {
						text = new StringBuilder(text.substring(0,
								text.length() - 1));
						text = new StringBuilder(text.toString().replace(" X", ""));
					} else {

						text = new StringBuilder(text.toString().replace("X", value + ""));
					}
				}

				return text.toString();
			}
		} catch (Throwable e) {
			Log.severe(e);
		}

		return super.getToolTip();
	}

	public boolean isCustom() {
		return getName().contains("select-") || getName().contains("custom");
	}

	@Override
	public boolean verify(final TermVodel termVodel) {
		// These checks run only with assertions enabled; otherwise verify always returns true.
		assert (termVodel.op instanceof TimeOp);
		assert (termVodel.getChildCount() > 0);
		return true;
	}

	@Override
	protected ValueArg createValueArg(String name, String defaultValue,
			OpType type) {
		ValueArg arg = super.createValueArg(name, defaultValue, type);
		/**
		 * most time period ops can extract their magnitude; ones like custom
		 * series cannot
		 */
		if (!isCustom()) {
			arg.formatter = new TimeFormatter();
		}
		return arg;
	}

	@Override
	protected String getTypesForPrettyString() {
		return "time";
	}
}
