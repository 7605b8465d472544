/*
 * Builds the whole operator set once, inside init(), and stores each operator in a public static
 * field so other code can refer to it by constant. init() runs the base setup first, then builds
 * the operators in a fixed sequence. That sequence is: value ops, the placeholder and the six
 * roots, time ops, template functions, sequence ops, classify and ticker, infix arithmetic and
 * comparisons, not, and/or, and finally the conditional grid ops. The private helpers wrap each
 * constructor and attach a user-facing description. Every field stays null until init() has run.
 */
package eye.vodel.term;

import eye.prop.OpType;

/**
 * The operator catalogue. Operators are created (and so registered) in rank
 * order, which is the order the parser binds them in: time series first, then
 * functions, arithmetic, comparisons, and the logical operators last.
 */
public class Ops extends OpService {

	/**
	 * Nothing in this class assigns VALUE, so getValueFor throws a NullPointerException until
	 * something else sets it.
	 */
	public static ValueOp VALUE;
	public static PlaceholderOp PLACEHOLDER;

	/**
	 * Each root is built by createRoot, which also passes it to globalRegister.
	 */
	public static RootOp VAR_ROOT;
	public static RootOp FILTER_ROOT;
	public static RootOp BUY_ROOT;
	public static RootOp SELL_ROOT;
	public static RootOp WATCHLIST_ROOT;
	public static RootOp CUZ_ROOT;

	public static TemplateOp CHANGE;
	public static TemplateOp EMA;
	public static TemplateOp GROWTH_YEARLY;
	public static TemplateOp AVERAGE_YEARLY;
	public static TemplateOp AS_OF;
	public static TemplateOp AT;
	public static TemplateOp HAS_VALUE;
	public static TemplateOp ABS;
	public static TemplateOp ROUND_MULT;
	public static TemplateOp ROUND_POWER;
	public static TemplateOp RANK;
	public static TemplateOp RANK_ACROSS;
	public static TemplateOp RANK_TOP;
	public static TemplateOp RANK_BOTTOM;
	public static TemplateOp NOT;
	public static TemplateOp ONLYIF;

	public static SeqOp AVG;
	public static SeqOp COUNT;
	public static SeqOp MAX;
	public static SeqOp MIN;
	public static SeqOp STDDEV;
	public static SeqOp LIST;

	public static ClassifyOp CLASSIFY;

	public static InfixOp MULT;
	public static InfixOp DIV;
	public static InfixOp PLUS;
	public static InfixOp MINUS;
	public static InfixOp GREATER_THAN;
	public static InfixOp LESS_THAN;
	public static InfixOp EQUALS;
	public static InfixOp NOT_EQUALS;
	public static InfixOp AND;
	public static InfixOp OR;

	public static IfElseOp IF_ELSE;
	public static GridOp ELSE_IF;
	public static MultiItemGridOp SWITCH;
	public static WeightedGridOp WEIGHTED_GRID;

	/**
	 * The constructor does no setup of its own; all operators come from init().
	 */
	public Ops() {
	}

	/** the value (leaf) operator for the given type */
	public static ValueOp getValueFor(OpType type) {
		// Looks up the value operator matching the type through VALUE's cousins, so one ValueOp
		// stands for the whole family of value types.
		return VALUE.getCousin(type);
	}

	@Override
	protected void init() {
		// The base initialisation and the value ops come before every other operator, so later
		// constructors can rely on both.
		super.init();
		ValueOp.createValueOps();

		PLACEHOLDER = new PlaceholderOp();
		PLACEHOLDER.setName("placeholder");
		PLACEHOLDER.setLabel("placeholder");
		// The wildcard type lets the placeholder stand in any slot, whatever type the parent asks
		// for.
		PLACEHOLDER.opType = OpType.wildcardOp;
		// Unlike the other operators built here, the placeholder is registered by an explicit
		// call.
		register(PLACEHOLDER);

		// the type picks the renderer: VarRootOpJ, PickFilterRootOpJ, RootOpJ (buy/sell), WatchRootOpJ
		VAR_ROOT = createRoot("var-root", OpType.wildcardOp, "Variable", "VarRoot");
		// Filter, buy and sell roots are boolean, so their formulas must end in a condition, while
		// the variable, watchlist and customize roots accept any type.
		FILTER_ROOT = createRoot("filter-root", OpType.boolOp, "Filter", "PickFilterRoot");
		BUY_ROOT = createRoot("buy-root", OpType.boolOp, "Buy", "Root");
		SELL_ROOT = createRoot("sell-root", OpType.boolOp, "Sell", "Root");
		WATCHLIST_ROOT = createRoot("watchlist-root", OpType.wildcardOp, "Watchlist", "WatchRoot");
		CUZ_ROOT = createRoot("cuz-root", OpType.wildcardOp, "Customize", "Root");

		// Creating the time ops here, before the functions, gives them the earliest rank.
		TimeOp.initTimeOps();

		// functions: the op word is the name up to its last '-', the rest is
		// printed as a trailing word that the parser merges back
		CHANGE = template("change", OpType.numOp, "change x:num over period:num", "change of X over N days",
				"rate of change", "The rate of change of X over the last N trading days");
		// In a template, plain words are printed text and each name:type pair is an argument slot
		// of that type.
		EMA = template("ema", OpType.numOp, "ema x:num period:num days", "ema X N days",
				"exponential moving average", "The exponential moving average of X over the last N days");
		GROWTH_YEARLY = template("growth-yearly", OpType.numOp, "growth x:num yearly", "growth X yearly",
				"annual growth", "The average yearly growth rate of X");
		AVERAGE_YEARLY = template("average-yearly", OpType.numOp, "average x:num yearly", "average X yearly",
				null, "The average of X over the last year");
		AS_OF = template("as-of", OpType.wildcardOp, "x:wildcard as of date:date", "X as of date",
				null, "The value of X on the given date");
		AT = template("at", OpType.numOp, "x:num at date:date", "X at date", null,
				"The value of X on the given date");
		HAS_VALUE = template("has-value", OpType.boolOp, "has x:wildcard value", "has X value",
				null, "True when X is known");
		ABS = template("abs", OpType.numOp, "abs x:num", "abs X", "absolute value", "The absolute value of X");
		// Both round templates share the op word "round" and differ only by the trailing word,
		// "mult" or "power".
		ROUND_MULT = template("round-mult", OpType.numOp, "round x:num mult multiple:num",
				"round X mult N", null, "X rounded to the nearest multiple of N");
		ROUND_POWER = template("round-power", OpType.numOp, "round x:num power digits:num",
				"round X power N", null, "X rounded to N significant digits");
		// RANK, RANK_ACROSS, RANK_TOP and RANK_BOTTOM all share the op word "rank", so the parser
		// tells them apart by their trailing words. The top and bottom forms return a boolean, not
		// a number.
		RANK = template("rank", OpType.numOp, "rank x:num", "rank X", "percentile",
				"The percentile (0 to 100) of X across all stocks");
		// This is the only template slot with a third field after its type.
		RANK_ACROSS = template("rank-across", OpType.numOp, "rank x:num across group:wildcard:All",
				"rank X across group", null, "The percentile of X within the stock's group");
		RANK_TOP = template("rank-top", OpType.boolOp, "rank x:num top percent:num", "rank X top N%",
				null, "True when X is in the top N percent of all stocks");
		RANK_BOTTOM = template("rank-bottom", OpType.boolOp, "rank x:num bottom percent:num",
				"rank X bottom N%", null, "True when X is in the bottom N percent of all stocks");

		ONLYIF = template("onlyif", OpType.wildcardOp, "onlyif cond:bool a:wildcard b:wildcard",
				"onlyif X A B", null, "A when X is true, otherwise B");
		// ONLYIF, ELSE_IF and SWITCH all have replacedWith set to "if-else".
		ONLYIF.replacedWith = "if-else";

		// The seq arguments are the return type followed by the argument type.
		AVG = seq("avg", OpType.numOp, OpType.numOp, "average", "average of", "The average of the values");
		// COUNT returns a number from boolean arguments.
		COUNT = seq("count", OpType.numOp, OpType.boolOp, null, "count of", "How many of the conditions are true");
		MAX = seq("max", OpType.numOp, OpType.numOp, "maximum", "maximum of", "The largest of the values");
		MIN = seq("min", OpType.numOp, OpType.numOp, "minimum", "minimum of", "The smallest of the values");
		STDDEV = seq("stddev", OpType.numOp, OpType.numOp, "standard deviation", "standard deviation of",
				"The standard deviation of the values");
		LIST = seq("list", OpType.wildcardOp, OpType.wildcardOp, null, "list of", "A list of values");

		// Classify is built directly rather than through a helper: it returns a boolean from
		// string arguments, and its label is set afterwards.
		CLASSIFY = new ClassifyOp("classify-as", OpType.boolOp, OpType.stringOp, "classified",
				"classified as one of");
		CLASSIFY.setLabel("classified");
		CLASSIFY.setDescription("True when the stock is in one of the given sectors or industries");
		// The ticker operator is constructed but not kept in any field.
		new TickerOp();

		// The second argument is the printed symbol, and the types are the result followed by the
		// arguments.
		MULT = infix("times", "*", OpType.numOp, OpType.numOp, "X * Y", "product of", "X times Y");
		DIV = infix("divide", "/", OpType.numOp, OpType.numOp, "X / Y", "ratio of", "X divided by Y");
		PLUS = infix("plus", "+", OpType.numOp, OpType.numOp, "X + Y", "sum of", "X plus Y");
		MINUS = infix("minus", "-", OpType.numOp, OpType.numOp, "X - Y", "difference of", "X minus Y");
		// The comparisons return a boolean from numeric arguments, while EQUALS and NOT_EQUALS
		// accept any argument type.
		GREATER_THAN = infix("greater-than", ">", OpType.boolOp, OpType.numOp, "X > Y", "greater than",
				"True when X is greater than Y");
		LESS_THAN = infix("less-than", "<", OpType.boolOp, OpType.numOp, "X < Y", "less than",
				"True when X is less than Y");
		EQUALS = infix("equals", "=", OpType.boolOp, OpType.wildcardOp, "X = Y", "equal",
				"True when X equals Y");
		NOT_EQUALS = infix("not-equal", "!=", OpType.boolOp, OpType.wildcardOp, "X != Y", "not equal",
				"True when X differs from Y");
		// binds after the comparisons: "not x > 1" is not (x > 1)
		NOT = template("not", OpType.boolOp, "not x:bool", "not X", null, "True when X is false");
		// The and/or labels equal their names, so infix gives them no synonym.
		AND = infix("and", "and", OpType.boolOp, OpType.boolOp, "X and Y", "all of",
				"True when all of the conditions are true");
		OR = infix("or", "or", OpType.boolOp, OpType.boolOp, "X or Y", "any of",
				"True when any of the conditions is true");

		IF_ELSE = new IfElseOp();

		// Each minion item defines the row template of a grid op; else-if rows pair a condition
		// with a value.
		MinionItemOp elseIfItem = new MinionItemOp("else-if-item", OpType.wildcardOp,
				"else-if cond:bool then a:wildcard");
		ELSE_IF = new GridOp("else-if", "else if", OpType.wildcardOp, elseIfItem, null, "else if X then A");
		ELSE_IF.replacedWith = "if-else";

		MinionItemOp caseItem = new MinionItemOp("case-item-for-switch", OpType.wildcardOp,
				"case cond:bool then a:wildcard");
		MinionItemOp defaultItem = new MinionItemOp("default-item-for-switch", OpType.wildcardOp,
				"default a:wildcard");
		// A switch has two kinds of rows: case rows, built from a condition and a value, and a
		// default row holding just a value.
		SWITCH = new MultiItemGridOp("switch", "choice", OpType.wildcardOp, null, caseItem, defaultItem);
		SWITCH.replacedWith = "if-else";

		WEIGHTED_GRID = new WeightedGridOp();
		// Unlike the other grid ops, only the weighted grid gets a description.
		WEIGHTED_GRID.setDescription("Adds up the weights of the columns reached by each row's value");
	}

	/**
	 * The renderer type passed to setType is what picks how the root is displayed.
	 */
	private static RootOp createRoot(String name, OpType type, String label, String rendererType) {
		RootOp op = new RootOp(name, type, label);
		op.setType(rendererType);
		// Global registration is applied to the roots only, through this helper.
		globalRegister(op);
		return op;
	}

	private static TemplateOp template(String name, OpType type, String template, String signature,
			String syn, String description) {
		// The synonym may be null, as it is for many of the templates.
		TemplateOp op = new TemplateOp(name, type, template, signature, syn);
		op.setDescription(description);
		return op;
	}

	private static SeqOp seq(String name, OpType type, OpType argType, String syn, String verticalLabel,
			String description) {
		// The vertical label is the text used when the arguments are laid out one per line, as in
		// "average of".
		SeqOp op = new SeqOp(name, type, argType, syn, verticalLabel);
		op.setDescription(description);
		return op;
	}

	private static InfixOp infix(String name, String label, OpType type, OpType argType, String signature,
			String verticalLabel, String description) {
		// The label becomes the synonym only when it differs from the name. For example, "times"
		// with "*" gets the synonym "*", while "and" with "and" gets null.
		String syn = label.equals(name) ? null : label;
		// Every infix operator receives the same constant 3 here.
		InfixOp op = new InfixOp(name, type, argType, signature, syn, 3, verticalLabel);
		// The label is also set as the display label, so each operator prints its symbol, such as
		// "*" or ">".
		op.setLabel(label);
		op.setDescription(description);
		return op;
	}
}
