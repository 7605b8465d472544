package eye.vodel.term.userparser;

import eye.EyeInfo;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.EditorPropService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeType;
import eye.util.BooleanUtil;
import eye.util.NamedObject;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ArrayUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.VodelVisitor;
import eye.vodel.page.Env;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.ClassifyOp;
import eye.vodel.term.CompoundOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.InfixOp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.SubRoutineOp;
import eye.vodel.term.TemplateOp;
import eye.vodel.term.TermVodel;
import eye.vodel.term.TimeOp;
import eye.vodel.term.UserParseException;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TermParserService extends EyeService {

	// characters that are split off as their own tokens
	public static String[] infixOps = "< > = / * + ( )".split(" ");

	public static String FILLER = "ago, of, by, days, day, to, of, where, periods";

	private static String[] BLOCKERS = { "\n", "\t", "{" };

	private Tokenizer tokenizer;

	private ArrayList<Operator> ops;

	private String current;

	private boolean hadTime;

	public TermParserService() {
		setGlobalService(true);
	}

	public static TermParserService get() {
		return ServiceUtil.requireService(TermParserService.class);
	}

	/**
	 * Whether the text looks like an expression rather than a single word.
	 * 
	 * @param text
	 * @return
	 */
	public static boolean isExpr(String text) {
		// "a+b" and "a b" count as expressions; "ab" and anything containing "//" do not.
		if (text.length() < 3 || text.contains("//")) {
			return false;
		}

		if (text.contains(" "))
			return true;

		for (String infixOp : infixOps) {
			if (text.contains(infixOp))
				return true;
		}

		return false;
	}

	public static boolean isPossiblyProp(String text) {
		text = StringUtil.addSepToJavaNormalFormName(text, " ");
		String[] parts = text.split(" ");

		// To be a possible prop, the text needs at least two words. All words must be letters
		// only, except the last, which may also have digits. None may be a boolean word or an
		// operator name.
		if (parts.length < 2)
			return false;

		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (i == parts.length - 1) {
				if (!StringUtils.isAlphanumeric(part))
					return false;
			} else {
				if (!StringUtils.isAlpha(part))
					return false;
			}

			if (BooleanUtil.toBooleanObject(part) != null)
				return false;

			if (OpService.get().allOperators.get(part) != null)
				return false;
		}

		return true;
	}

	/**
	 * @param text
	 * @throws UserParseException
	 * 
	 */
	public static TermVodel parse(String text) {
		if (StringUtil.isEmpty(text)) {
			throw new UserParseException("Cannot parse empty text!");
		}

		try {
			return get().doParse(text);
		} catch (Throwable e) {
			// Expected user errors pass through unchanged. Anything else is wrapped in a
			// UserParseException that keeps the cause.
			if (UserException.isExpected(e)) {
				throw (UserException) e;
			}
			// Only texts under 100 characters with no newline, tab or brace are logged, and never
			// while testing.
			if (text.length() < 100 && !StringUtil.containsAny(text, BLOCKERS)) {
				if (!EyeInfo.TESTING) {
					Log.warning("parseException='" + text + "'");
					Log.config("Parse exception throwable for " + text, e, "term.parser");
				}
			}
			throw new UserParseException("Could not understand " + text, e);
		}
	}

	public TermVodel doParse(String text) {
		// A phrase that guesses to a property skips tokenizing entirely.
		if (isPossiblyProp(text)) {
			Prop prop = PropLookupService.get().guessByAnyPhrase(text);
			if (prop != null) {
				Log.config("Using prop guessing, " + text + " became " + prop, "term.parser");
				return new ValueTermVodel(prop);
			}
		}

		// current is read only by the assertion message in collapse.
		current = text;

		LinkedList<String> tokens = tokenizer.tokenize(text);
		config("tokens:" + tokens);

		ParserNode root = new ParserNode();
		ops = new ArrayList<Operator>();
		addOps(tokens, root);
		if (hadTime) {
			checkIfTimeChangesOp(root);
		}
		assert ops != null;

		config("nodes:" + root.toPrettyString() + "\n");

		TermVodel result = root.collapse();
		new Cleanup(result);

		return result;
	}

	/**
	 * Set up the tokenizer used to find ops in text.
	 */
	@Override
	protected void init() {
		tokenizer = new Tokenizer();

	}

	/**
	 * Turns the tokens into parser nodes under the parent, recursing on
	 * parentheses. A token following a classify op is kept as raw text.
	 * 
	 */
	private void addOps(LinkedList<String> tokens, ParserNode parent) {
		boolean delayParseOfNextToken = false;

		while (!tokens.isEmpty()) {
			String token = tokens.pop();
			ParserNode toParse = new ParserNode();
			Operator op = null;

			// Tokens starting with an upper-case letter are never looked up as operators, so
			// capitalised words stay values.
			if (!StringUtil.isFirstLetterUpperCase(token)) {
				op = OpService.get().allOperators.get(token); // check at every
																// sep to handle
																// sma(IBM)
																// type
																// syntax
			}

			if (op instanceof CompoundOp) {
				toParse.op = op;
				if (op instanceof TimeOp)
					hadTime = true;
				ops.add(op);
				config("found " + op + " for " + token);
			} else if (token.equals("(")) {
				toParse.setParsingText("(");
				addOps(tokens, toParse);
			} else if (token.equals(")")) {
				// A closing parenthesis ends the current group. At the top level the tokens after
				// it are left unread.
				return;
			} else if (token.equals("?")) {
				toParse.result = new ValueTermVodel();
			} else if (token.equalsIgnoreCase("import") || token.equalsIgnoreCase("$")) {
				toParse.result = createImport(tokens);
			} else {
				if (delayParseOfNextToken) {
					toParse.setParsingText(token);
				} else {
					// "," and "over" are dropped, except right after a classify op, where the
					// token is kept as raw text.
					if (",".contentEquals(token) || "over".contentEquals(token)) {
						config("Skipping seperators");
						continue;
					}

					config("checking " + token + " for prop match");
					NamedObject prop = checkForExactPropertyLabelMatch(token, tokens);

					if (prop != null) {
						toParse.result = new ValueTermVodel(prop);
						config("Found " + prop);
					} else {
						Matcher timeOp = TimeOp.TIME_PATTERN_WITH_CODE.matcher(token);
						if (timeOp.matches()) {
							TermVodel vodel = TimeOp.createTimeVodel(token);
							config(() -> "time code parsed " + token + "->" + vodel.toPrettyString());
							toParse.result = vodel;
						}
					}

					// As a fallback, the token is parsed as a user value. If it resolves to a
					// SubRoutineOp, the node is also registered as an op so it gets bound later.
					if (toParse.result == null) {
						toParse.result = new ValueTermVodel().populateUserValue(token);
						config("Hail mary parse of " + token + "->" + toParse.result);
						op = toParse.result.op;
						if (op instanceof SubRoutineOp) {
							toParse.op = op;
							ops.add(op);
						}
					}
				}

			}

			assert (toParse.result != null || toParse.op != null || toParse.size() > 0 || delayParseOfNextToken);
			parent.add(toParse);

			// a classify op takes the next token as raw text
			delayParseOfNextToken = op instanceof ClassifyOp;
		}

		// ops is shared by every nesting level and sorted by ascending rank. scanForOps binds in
		// this order, so lower ranks bind first.
		ops.sort(Comparator.comparing((Operator o1) -> o1.rank));

	}

	/**
	 * Greedily joins the following alphanumeric tokens to the token as long as
	 * the phrase matches a property or the joined name matches a variable. It
	 * only returns non-null if it matches something, in which case the used
	 * tokens are consumed.
	 * 
	 * @param tokens
	 * @return
	 */
	private NamedObject checkForExactPropertyLabelMatch(String token, LinkedList<String> tokens) {
		int i = 0;
		String accum = token;
		String varName = token;
		EditorPropService propService = PropLookupService.get();

		NamedObject foundPropOrVar = null;

		// The token alone is never looked up; a match needs at least one following word. Each word
		// extends the phrase ("a b c") and the variable name ("a_b_c"). The longest leading run
		// that keeps matching wins, and i ends as the length of that run, so exactly those tokens
		// are popped.
		for (i = 0; i < tokens.size(); i++) {
			String label = tokens.get(i);
			if (!StringUtils.isAlphanumeric(label))
				break;
			accum += (" " + label);
			varName += "_" + label;

			// see if it's a shared or existing variable or an exact property
			NamedObject target = propService.getByPhrase(accum);
			if (target == null) {
				target = Env.get(varName);
			}
			if (target == null) {
				break;
			} else {
				foundPropOrVar = target;
			}
		}

		if (foundPropOrVar == null)
			return null;

		for (int count = 0; count < i; count++) {
			tokens.pop();
		}

		return foundPropOrVar;
	}

	/**
	 * Take some sort of op and change it to its 'within' sibling when a time
	 * op follows it. This walks the nodes top-down while the rest of the parser
	 * is bottom up.
	 * 
	 * @param root
	 */
	private void checkIfTimeChangesOp(ParserNode root) {
		// top down for op without time
		// 1) if sibling is template op, stop
		// 2) if sibling is TimeOp, change to within

		ParserNode target = null;

		// round one, switch out child term
		for (int i = 0; i < root.size(); i++) {
			ParserNode sibling = root.get(i);
			// The nearest preceding op that has a within sibling is the candidate. A later TimeOp
			// switches it; a TemplateOp ends the search.
			if (sibling.op != null && sibling.op.opWithin != null) {
				target = sibling;
			} else if (target != null) {
				if (sibling.op instanceof TimeOp) {
					Operator normal = target.op;
					target.op = normal.opWithin;
					// findLastOp matches nodes to ops by identity, so the swapped op must also
					// replace the old one in ops or the node would never be bound.
					ListUtil.replace(ops, normal, target.op);
					config("swapping to " + target.op);
					break;
				}

				if (sibling.op instanceof TemplateOp) {
					break;
				}
			}

		}

		// recurse to children
		for (int i = 0; i < root.size(); i++) {
			ParserNode child = root.get(i);
			// Only groups with more than three nodes are searched for further swaps.
			if (child.size() > 3) {
				checkIfTimeChangesOp(child);
			}
		}
	}

	private TermVodel createImport(LinkedList<String> tokens) {
		// The first token is taken unconditionally, so the name may begin with a number or a stop
		// token. Further words are added until a stop token.
		String formulaName = tokens.pop();

		// accumulate words into the name until a stop token
		while (tokens.size() > 0) {
			String next = tokens.getFirst();
			if (isStop(next)) {
				break;
			}
			formulaName += " " + tokens.pop();
		}

		config("Checking for import of " + formulaName);

		EyeRef ref;

		// A macro load node is preferred over the formula map; if neither matches, a user error is
		// raised.
		LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(formulaName, EyeType.macro);

		if (node == null) {
			ref = (EyeRef) NavService.get().ensureFormulaMap().getAnyMatch(formulaName);

			if (ref == null) {
				throw new UserException(
						"<HTML>Cannot find formula: <b>" + formulaName
								+ "</b>. <br>You can search in the tools menu for all current formulas and drag them into your term.",
						true);
			}

		} else {
			ref = NavService.get().ensureRef(node);
		}

		Prop formula = ImportProp.importRef(ref);

		return new ValueTermVodel(formula);

	}

	private boolean isStop(String token) {
		if (token.equals(")") || token.equals("(") || token.equals(",") || StringUtil.isNumeric(token)) {
			return true;
		}

		Operator op = OpService.get().allOperators.get(token);

		if (op != null)
			return true;

		return false;
	}

	/**
	 * Post-processes the parsed term: merges trailing nested infix terms with
	 * the same op and lets each term settle on its op.
	 *
	 */
	private static class Cleanup extends VodelVisitor<TermVodel> {

		public Cleanup(TermVodel term) {
			super(TermVodel.class);
			term.getChildren().visit(this);
		}

		@Override
		public boolean beginVisit(TermVodel vodel) {
			return true;
		}

		/**
		 * This runs after a term's children, so merges happen bottom-up. Example: +(a, +(b, c))
		 * becomes +(a, b, c).
		 */
		@Override
		public void endVisit(TermVodel vodel) {
			// handle trailing infixop
			cleanupInfix(vodel);
			vodel.becomeOp(vodel.op);
		}

		private void cleanupInfix(TermVodel v) {
			// (x+)
			if (v.op instanceof InfixOp && v.getChildCount() > 0) {
				TermVodel lastChild = (TermVodel) v.getLastChild();
				if (lastChild.op == v.op) {
					lastChild.removeFromParent();
					v.getChildren().addAll(lastChild);
				}
			}
		}
	}

	private class Tokenizer {
		/**
		 * patterns to replace in the text before tokenizing, applied in order
		 */
		List<Pattern> preFormat;

		// indexed same as preFormat
		List<String> preFormatReplacements;
		private final HashSet<String> suffixes;
		// words that get skipped entirely
		private HashSet<String> filler;
		private HashMap<String, String> singleWordReplacements;
		Pattern preservedSep;
		private final Pattern topX = Pattern
				.compile("rank (\\S+[ ]?\\S+[ ]?\\S+) is in the top ([0-9][0-9]?)[%]");

		private Tokenizer() {

			String accum = new String();

			// Each op character gets its own class, as in "[<]|[>]|...", so *, + and ( match
			// literally.
			for (String key : TermParserService.infixOps) {
				if (accum.length() > 0) {
					accum += "|";
				}
				accum += ("[" + key + "]");
			}
			preservedSep = Pattern.compile(accum.toString());

			preFormat = new ArrayList<Pattern>();
			preFormatReplacements = new ArrayList<String>();
			singleWordReplacements = new HashMap<String, String>();
			suffixes = new HashSet<String>();
			filler = new HashSet<String>();

			addMatch(Ops.CHANGE, "rate of change over");
			addMatch(TimeOp.SELECT_WHEN, "select when");
			addMatch(TimeOp.SELECT_WITHIN, "select within");

			for (Operator op : OpService.get().allOperators) {
				if (!(op instanceof CompoundOp)) {
					continue;
				}

				if (op.isUserOp()) {
					if (op.syn != null) {
						addMatch(op, StringUtil.substring(op.syn, null, ",", false));
					}
					if (op.getName().length() > 4 && !(op instanceof TimeOp)) {
						// match the op with spaces instead of dashes, or without
						// them, and remember its last part as a suffix
						String blankedName = op.getName().replaceAll("[-_]", " ");
						if (!op.getName().equals(blankedName)) {
							addMatch(op, blankedName);
							blankedName = blankedName.replace(" ", "");
							addMatch(op, blankedName);
							String suffix = StringUtils.substringAfterLast(op.getName(), "-");
							suffixes.add(suffix);
						}

						if (op instanceof TemplateOp) {
							TemplateOp template = (TemplateOp) op;
							for (Object arg : template.template) {
								if (arg instanceof String) {
									filler.add((String) arg);
								}
							}
						}
					}
				}
			}

			filler = new HashSet<String>(ArrayUtil.toList(FILLER.split(", *")));

			// some default replacements
			addToPreFormat("!=", Ops.NOT_EQUALS);
			// A double space becomes a comma separator.
			addToPreFormat("  ", ",");
			addToPreFormat("(?<!\\w)P/E", "PE"); // handle 'IBM, P/E' (the second
													// one)
			addToPreFormat("(?<!\\w)p/e", "PE");

			// "3 y" becomes "3y", for counts 1 to 10.
			for (int i = 1; i < 11; i++) {
				addToPreFormat(i + " y", i + "y");
				addToPreFormat(i + " q", i + "q");
			}

			for (TimeOp op : TimeOp.OPS) {

				if (op.isCustom()) {
					continue;
				}

				for (int i = 0; i < 9; i++) {
					// replaces the label with the op name
					addToPreFormat(i + " " + op.getLabel(), i + " " + op.getName());
					// now also replace the label without a trailing s
					if (op.getLabel().endsWith("s")) {
						addToPreFormat(i + " " + op.getLabel().substring(0, op.getLabel().length() - 1),
								i + " " + op.getName());
					}

				}
			}

		}

		/**
		 * put in fixes for stuff like converting 'top of list'
		 * 
		 * @param original
		 * @return
		 */
		String preFormat(String original) {

			if (original.contains("is in the top")) {
				original = preformatTop(original);
			}

			// In conditional text, then and else become commas so the branches tokenize as
			// separate arguments.
			if (original.contains("if ")) {
				original = original.replace("then", ",");
				original = original.replace("else", ",");
			}

			// Patterns apply in list order, each to the output of the previous one. Op phrases
			// added first are replaced before the default replacements.
			for (int i = 0; i < preFormat.size(); i++) {
				Matcher matcher = preFormat.get(i).matcher(original);
				if (matcher.find()) {
					String previous = original;
					String toReplace = preFormatReplacements.get(i);
					String newString = matcher.replaceAll(toReplace);
					TermParserService.this.config(() -> "Replacing " + previous + "->" + newString);
					original = newString;
				}
			}

			return original;
		}

		LinkedList<String> tokenize(String text) {
			config("original: ");
			text = preFormat(text);
			config("preformat: " + text);

			LinkedList<String> accum = new LinkedList<String>();

			StringBuilder word = new StringBuilder();

			// 1. split on white space
			for (int i = 0; i < text.length(); i++) {
				char nextChar = text.charAt(i);
				String next = Character.toString(nextChar);
				boolean blockingWhitespace = nextChar == ',';
				// 160 is the no-break space, which isWhitespace does not count.
				boolean whitespace = Character.isWhitespace(nextChar) || nextChar == 160;
				boolean preserveMatches = preservedSep.matcher(next).matches();

				// A comma or op character ends the current word. A comma becomes a "," token and
				// an op character becomes its own token.
				if (blockingWhitespace || whitespace || preserveMatches) {
					if (word.length() > 0) {
						accum.add(word.toString());
						word = new StringBuilder();
					}
					if (blockingWhitespace) {
						accum.add(",");
					}
				} else {
					word.append(next);
				}

				if (preserveMatches) {
					assert next.length() > 0;
					accum.add(next);
				}
			}

			if (word.length() > 0) {
				accum.add(word.toString());
			}

			// drop filler words and merge suffixes that appear as separate
			// words into the op before them
			for (int i = 1; i < accum.size(); i++) {
				String cand = accum.get(i);
				if (filler.contains(cand)) {
					accum.remove(cand);
					i--;
				} else if (suffixes.contains(cand)) {
					for (int j = i - 1; j >= 0; j--) {
						String maybeOp = accum.get(j);
						String candOp = maybeOp + "-" + cand;
						Operator op = OpService.get().allOperators.get(candOp);
						if (op != null) {
							accum.set(j, candOp);
							accum.remove(i);
							i--;
							break;
						}

					}
				}
			}

			// swap out single words
			for (int i = 0; i < accum.size(); i++) {
				String cand = accum.get(i);
				String replacement = singleWordReplacements.get(cand);
				if (replacement != null) {
					config(cand + "->" + replacement);
					accum.set(i, replacement);
				}
			}

			return accum;
		}

		/**
		 * add a match to this operator. it's automatically for single word or
		 * multiple word matches as necessary.
		 * 
		 * @param op
		 * @param match
		 */
		private void addMatch(Operator op, String match) {
			// Multi-word matches would not survive splitting on spaces, so they become preFormat
			// patterns run before tokenizing. Single words go to the token map applied after.
			if (match.contains(" ")) {
				preFormat.add(createPattern(match));
				preFormatReplacements.add(op.getName());
			} else {
				singleWordReplacements.put(match, op.getName());
			}
		}

		private void addToPreFormat(String word, Operator op) {
			addToPreFormat(word, op.getName());
		}

		private void addToPreFormat(String word, String replacement) {
			preFormat.add(createPattern(word));
			preFormatReplacements.add(replacement);
		}

		private Pattern createPattern(String match) {
			// The lookarounds match only where no letter or dash is adjacent. The match text is
			// used as a regex as given.
			String escaped = "(?<![A-Za-z-])" + match + "(?![A-Za-z-])";
			return Pattern.compile(escaped);
		}

		private String preformatTop(String original) {
			// map 'x is in the top n%' to the rank-top op
			original = original.replace("rank of", "rank");
			if (!original.contains("rank")) {
				original = "rank " + original;
			}

			// "pe is in the top 5%" becomes "rank pe is in the top 5%" and then "rank-top pe 5".
			// The prop may have up to three words and the percent one or two digits; with no match
			// the text is left unchanged.
			Matcher matcher = topX.matcher(original);

			if (matcher.find()) {
				String prop = matcher.group(1);
				String percent = matcher.group(2);
				String fullText = matcher.group(0);
				String replace = "rank-top " + prop + " " + percent;
				original = original.replace(fullText, replace);
			}

			return original;
		}

	}

	private class ParserNode extends LinkedList<ParserNode> implements PrettyPrintable {
		private String parsingText;
		public TermVodel result;
		public Operator op;

		boolean parsed;
		private String index;

		/**
		 * flip from op to vodel and correspond op to vodel
		 * 
		 * @return
		 */
		public TermVodel ensureTerm() {
			// The op moves into a new term and node.op is cleared, so afterwards the op is read
			// from result.
			assert op != null;
			if (result != null) {
				assert result.op == op;
			} else {
				assert result == null : result + " should not exist ";

				result = new TermVodel();
				result.op = op;
				op = null;
			}

			return result;
		}

		/**
		 * Equality is by identity because indexOf, remove and contains on the parent list go
		 * through equals. The inherited list equality would treat two empty nodes, or two nodes
		 * with equal children, as the same node.
		 */
		@Override
		public boolean equals(Object o) {
			return this == o;
		}

		public String getHandle() {
			if (op != null) {
				return op.getName();
			}
			if (result != null) {
				return result.getHandle();
			}
			if (getParsingText() != null) {
				return getParsingText();
			}
			if (size() > 0) {
				return super.toString();
			}

			if (size() == 0 && result == null && op == null) {
				return "empty node";
			}
			return "bad node";
		}

		public String getParsingText() {
			return parsingText;
		}

		public void setParsingText(String parsingText) {
			this.parsingText = parsingText;
		}

		@Override
		public void toPrettyString(String prefix, StringBuilder buf) {
			buf.append(prefix);
			prefix += "    ";

			if (result != null) {
				buf.append("{");
				result.toPrettyString(prefix, buf);
				buf.append("}");
			} else if (size() > 0 && result == null && op == null) {
				buf.append("()"); // group node
			} else {
				buf.append(getHandle());
			}

			for (ParserNode child : this) {
				child.toPrettyString(prefix, buf);
			}
		}

		@Override
		public String toString() {
			if (size() > 0) {
				return super.toString();
			}

			return getHandle();
		}

		public TermVodel toTerm() {
			// The result is cached once parsed, so repeated calls do no further binding.
			if (parsed) {
				return result;
			}

			if (size() > 0) {
				result = collapse();
			} else {
				assert result != null : "Cannot parse " + toPrettyString();
			}

			parsed = true;

			return result;
		}

		/**
		 * Turns the node into a term. An unparsed op node is bound to its
		 * siblings if canExpand is set, otherwise it becomes a bare term.
		 * 
		 * @param node
		 * @return
		 */
		protected TermVodel ensureTerm(ParserNode node, boolean canExpand) {
			// Without expansion, an unbound op node becomes a bare term with no operands.
			if (!node.parsed && node.op != null) {
				if (canExpand) {
					bindOp(node);
					assert (node.parsed);
				} else {
					TermVodel v = new TermVodel();
					v.op = node.op;
					node.result = v;
					node.parsed = true;
				}
			}
			return node.toTerm();
		}

		/**
		 * Binds the last unparsed occurrence of each op, in rank order.
		 * 
		 * @param delay
		 * @return whether anything was bound
		 * 
		 */
		protected boolean scanForOps(boolean delay) {
			boolean modified = false;
			int index = -1;

			for (Operator op : ops) {
				index = findLastOp(op, delay);
				if (index == -1) {
					continue;
				}

				ParserNode current = get(index);
				bindOp(current);
				modified = true;
			}

			return modified;
		}

		/**
		 * Whether this node's type accepts the given type; a node without result
		 * or op accepts anything.
		 * 
		 * @param returnType
		 * @return
		 */
		private boolean accepts(OpType returnType) {
			if (result != null) {
				return result.getCurrentType().accepts(returnType);
			} else if (op != null) {
				boolean answer = op.getReturnType().accepts(returnType);
				return answer;
			}

			return true;
		}

		/**
		 * 
		 * @param current
		 */
		private void bindAbstractSeq(ParserNode current) {
			// consume stuff to right
			current.ensureTerm();
			int childIndex = indexOf(current) + 1;

			// childIndex stays fixed because consumed siblings are removed; every following
			// sibling is taken until one is refused.
			while (childIndex < size()) {
				if (!consumeSibling(current, get(childIndex), true)) {
					return;
				}
			}

		}

		private ParserNode bindClassify(ParserNode current) {
			TermVodel result = current.ensureTerm();
			ClassifyOp classifyAs = (ClassifyOp) result.op;

			int childIndex = indexOf(current) + 1;

			// Following raw-text nodes become values formatted by the classify op. A node with any
			// other op ends the run, and a value that fails to set is logged and ends it without
			// an error. A following classify node's result is merged into this one.
			while (childIndex < size()) {
				ParserNode node = get(childIndex);
				if (node.op instanceof ClassifyOp) {
					if (node.result != null) {
						result.getChildren().addAll(node.result);
					}
					if (node.size() == 0) {
						remove(childIndex);
						continue;
					}
					
					node = node.removeFirst();
					
				} else if (node.op != null) {
					return current;
				}
				
				ValueTermVodel child = new ValueTermVodel();
				child.codedFormatter = classifyAs;
				try {
					child.callSetValue(node.getParsingText());
					result.add(child);
					remove(childIndex);
				} catch(Throwable e) {
					Log.info(e, "term.parser");
					return current;
				}
			}

			return current;
		}

		/**
		 * consume children left and right, fill in missing ones with empty
		 * nodes
		 * 
		 * @param target
		 */
		private void bindInfix(ParserNode target) {
			TermVodel result = target.ensureTerm();
			InfixOp op = (InfixOp) result.op;

			int currentIndex = indexOf(target);

			ParserNode left;
			// For boolean ops with two or more nodes before them, all preceding nodes are grouped
			// into one left operand, so the whole left expression sits under the op.
			if (currentIndex >= 2 && op.argType == OpType.boolOp) {
				left = new ParserNode();
				while (indexOf(target) != 0) {
					left.add(remove(0));
				}
				add(0, left);
			} else {
				left = previous(target);
			}

			consumeSibling(target, left, false);
			if (!contains(target)) {
				// target was consumed by the node on the left
				return;
			}

			// unwind preceding occurrences of the same op
			ParserNode previous = previous(target);
			// Earlier unbound nodes with the same op are folded into this one, since findLastOp
			// picks the last occurrence first. Example: a + b + c binds the second +, takes b,
			// removes the first + and puts a in front, giving +(a, b, c).
			while (previous != null && previous.op == op) {
				remove(previous);
				previous = previous(target);
				if (!consumeSibling(target, previous, false, true)) {
					result.add(0, new ValueTermVodel());
				}
				previous = previous(target);
			}

			// Missing operands are filled with empty values, so "a +" gives +(a, empty).
			if (result.getChildCount() == 0) {
				result.add(new ValueTermVodel());
			}

			if (!consumeSibling(target, next(target), true)) {
				result.add(new ValueTermVodel());
			}
		}

		/**
		 * Binds the op of the child to its siblings according to the op's
		 * kind.
		 * 
		 * @param child
		 * @return the child
		 */
		private ParserNode bindOp(ParserNode child) {
			assert !child.parsed;
			CompoundOp op = (CompoundOp) child.op;

			config(() -> "process " + op + " at " + child.index);

			assert (op != null) : child + " does not have an op";

			if (op instanceof InfixOp) {
				bindInfix(child);
			} else if (op instanceof TemplateOp) {
				bindTemplate(child);
			} else if (op instanceof ClassifyOp) {
				bindClassify(child);
			} else if (op instanceof AbstractSeqOp) {
				bindAbstractSeq(child);
			} else {
				// Compound ops of any other kind cannot be bound.
				throw new UserParseException("Could not parse " + this);
			}

			child.parsed = true;
			assert child.result != null;

			config(() -> child.toPrettyString());

			return child;
		}

		/**
		 * Consumes the template's leading args from the left and trailing args
		 * from the right.
		 * 
		 * @param child
		 */
		private void bindTemplate(ParserNode child) {
			TemplateOp op = (TemplateOp) child.op;
			TermVodel result = child.ensureTerm();

			assert contains(child);

			int i = op.leadingArgs;

			// Each consumed sibling is removed, so previous(child) moves left on every pass. If
			// child has left the list, the sibling's op took it and nothing remains to do.
			while (i > 0) {
				ParserNode previous = previous(child);

				if (consumeSibling(child, previous, false)) {
					i--;
				} else if (contains(child)) {
					break;
				} else {
					// child has been consumed, everything settled
					return;
				}

			}

			
			
			while (result.getChildCount() < op.leadingArgs) {
				result.add(new ValueTermVodel());
			}

			assert contains(child);

			int numTrailing = 0;
			int trailingIndex = indexOf(child)+1;
			assert child.result == result;
			// trailingIndex stays fixed because each consumed sibling is removed and the next one
			// shifts into its place. This stops at trailingArgs or at the first sibling that is
			// refused.
			while (trailingIndex < size() && numTrailing < op.trailingArgs) {
				ParserNode next = get(trailingIndex);
				if (!consumeSibling(child, next, true)) {
					return;
				}
				numTrailing++;
				assert contains(child) : next + " should not have somehow removed " + op;
			}

		}

		private TermVodel collapse() {

			if (size() == 0) {
				return toTerm();
			}

			collapseCompound();

			// Binding must reduce the group to a single node.
			assert size() == 1 : this + " should have exactly one node left. Original text:\n" + current + "\n current "
					+ toPrettyString();

			result = pop().toTerm();

			return result;
		}

		private void collapseCompound() {

			// depth first, set initial conditions
			for (ParserNode child : this) {
				if (child.size() > 0) {
					child.collapse();
				}
			}

			// get the first layers
			for (int i = 0; i < 10; i++) {
				if (!scanForOps(true)) {
					break;
				}
			}

			scanForOps(false);
			parsed = true;
		}

		private boolean consumeSibling(ParserNode target, ParserNode child, boolean canExpand) {
			return consumeSibling(target, child, canExpand, false);
		}

		/**
		 * remove the child, expand if necessary and add to target if the
		 * target's op accepts it.
		 * 
		 * @param canExpand
		 *            - if allowed to bind the child's op to its siblings.
		 * 
		 * @param insertAtBeginning
		 * @return whether the child was added
		 */
		private boolean consumeSibling(ParserNode target, ParserNode child, boolean canExpand,
				boolean insertAtBeginning) {
			if (child == null) {
				return false;
			}

			assert contains(child);

			TermVodel childTerm = ensureTerm(child, canExpand);

			// Binding the child's op can pull the target in as one of its operands. The target
			// then lives inside the child's term, so it is dropped from this list and nothing is
			// consumed.
			if (target.result.isDescendantOf(childTerm)) {
				config(target + " has already been consumed by " + childTerm);

				assert contains(child);
				assert !contains(target);

				assert target.parsed;
				remove(target);

				return false;
			}

			assert (target.result.getParent() == null);
			assert contains(child) : target.result.toPrettyString() + " is trying to aquire  "
					+ childTerm.toPrettyString();

			if (target.result.op.matchesAnyAvailableChild(childTerm.getCurrentType(), childTerm, target.result)) {
				assert contains(child) : toPrettyString() + " does not contain " + child;
				assert child.parsed;
				remove(child);

				if (insertAtBeginning) {
					target.result.add(0, childTerm);
				} else {
					target.result.add(childTerm);
				}

				return true;
			}

			assert contains(child);
			return false;

		}

		/**
		 * Find the last unparsed node with the op, return -1 if not found.
		 * 
		 * @param op
		 * @param delay
		 * @return
		 */
		private int findLastOp(Operator op, boolean delay) {

			for (int i = size() - 1; i >= 0; i--) {
				ParserNode child = get(i);
				// Nodes already bound are skipped, so each pass finds the last unbound occurrence.
				if (child.op != op || child.parsed) {
					continue;
				}

				// when delaying, skip infix ops whose neighbours don't accept
				// their argument type yet
				if (delay && op instanceof InfixOp) {
					// Only infix ops are delayed, and only when an existing neighbour rejects the
					// argument type. A node with neither result nor op accepts anything.
					InfixOp infix = (InfixOp) op;
					if (i > 0) {
						ParserNode previousNode = get(i - 1);
						if (!previousNode.accepts(infix.argType)) {
							config(child + "[" + i + "] is delayed as it did not accept previous " + previousNode);
							continue;
						}
					}
					if (i < size() - 1) {
						ParserNode nextNode = get(i + 1);
						if (!nextNode.accepts(infix.argType)) {
							config(child + "[" + i + "] is delayed as it did not accept " + nextNode);
							continue;
						}
					}

				}

				return i;
			}

			return -1;
		}

		private ParserNode next(ParserNode child) {
			int index = indexOf(child);
			index++;
			if (index < size()) {
				return get(index);
			}
			return null;
		}

		private ParserNode previous(ParserNode child) {
			int index = indexOf(child) - 1;
			if (index < 0) {
				return null;
			}
			return get(index);
		}
	}

}
