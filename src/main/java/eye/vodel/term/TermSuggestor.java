/*
 * Builds a ranked list of completion candidates for the text typed into a term. Candidates include
 * operators, page variables, booleans, props, classify codes, formula suggestions and a
 * last-resort parse. The three-argument constructor runs the whole pipeline, and a coded value
 * formatter or an import/$ prefix can end it early. Remaining results are sorted by rank, exact
 * matches are moved to the front, and further sources are tried only while the list is short. Any
 * failure is logged, and the list is left with whatever was added so far.
 */
package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.util.LabeledObject;
import eye.util.Namable;
import eye.util.NamedMap;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.userparser.ValueParserService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TermSuggestor extends ArrayList {


	/**
	 * Term being edited; operator suggestions must be ones it can become, and variables that
	 * contain it are excluded.
	 */
	private TermVodel target;
	
	
	public TermSuggestor() {
		
	}
	
	public TermSuggestor(String text, TermVodel target) {
		this(text, target, 100);
	}
	
	/**
	 * The max argument is not used by the shown steps.
	 */
	public TermSuggestor(String text, TermVodel target, int max) {
		try {
			
			// Trimming first means whitespace-only input is treated as empty.
			text = text.trim();
			this.target = target;
			if (target instanceof ValueTermVodel) {
				// a coded formatter may supply all suggestions itself
				ValueFormatter coded = ((ValueTermVodel) target).codedFormatter;
				if (coded != null) {
					boolean stopHere = coded.addSuggestions(this, text);
					if (stopHere) {
						return;
					}
				}
			}
			// Empty text gives non-value terms the operators of their own type; value terms get
			// nothing beyond what a formatter added.
			if (text.length() == 0) {
				if (!(target instanceof ValueTermVodel)) {
					// list some possibilities
					addOpSuggestions("", target.op.opType, false);
				}
				return;
			}
			// Import statements and $ references are handled only by the navigation service, with
			// no sorting or fallbacks.
			if (text.startsWith("import ") || text.equals("import")  || text.startsWith("$")) {
				NavService.get().addFormulaSuggestions(this, text);
				return;
			}

			else if (target.op.getReturnType() != OpType.stringOp) {
				// String-returning terms skip this block but still get sorting, classify and
				// fallback suggestions.
				OpType type = target.getOpType();
				// A leading digit ends the search with no suggestions, so the hail-mary parse
				// below is not reached either.
				if (Character.isDigit(text.charAt(0))) {
					return;
				}

				addSuggestions(text, type);

			}
			// Sorting happens before exact matches are promoted, so promotion overrides rank.
			sort();
			// Each exact match is moved to index 0; with several matches the last one found ends
			// up first, and the shift keeps the loop from revisiting items.
			for (int i = 0; i < size(); i++) {
				Object sug = get(i);
				if (sug instanceof Prop) {
					boolean exactMatch = text.equalsIgnoreCase(((LabeledObject) sug).getLabel()) ||
							text.equalsIgnoreCase(((Prop)sug).getName());
					if (exactMatch) {
						remove(i);
						add(0,sug);
					}
				}
				else if (sug instanceof CodedValueFormatter.CodedValue) {
					if (text.equalsIgnoreCase(((CodedValueFormatter.CodedValue)sug).getLabel())) {
						remove(i);
						add(0,sug);
					}
				}
				else if (sug instanceof TermVodel && text.equalsIgnoreCase(((TermVodel)sug).getHandle())) {
					remove(i);
					add(0,sug);
				}

			}
			// The size thresholds make classify codes and then formula suggestions a supplement
			// for sparse results only.
			if (size() < 5 && StringUtils.isAlpha(text)) {
				addClassify(text);
			}
			if (size() < 3 && NavService.get().isReady()) {
				NavService.get().addFormulaSuggestions(this, text);
			}
			// hailMaryParse is tried only when every other source added nothing.
			if (size() == 0) {
				Object suggest = ValueParserService.get().hailMaryParse(target, text, false);
				if (suggest != null) {
					add(suggest);
				}
			}
		}
		catch (Throwable e) {
			Log.warning(e);
		}
	}

	/**
	 * Builds HTML tooltips for props and references, the company for tickers, and a label for the
	 * strings "true" and "false"; other values yield null.
	 */
	public static String getToolTip(Object value) {
		if (value instanceof Prop) {
			Prop prop = (Prop) value;
			return "<HTML><body width=300px>" + prop.getDescription();
		}
		if (value instanceof EyeRef) {
			return "<HTML><body width=300px>" + ((EyeRef) value).getPrettyDescription();
		}
		if (value instanceof TickerService.Ticker) {
			TickerService.Ticker ticker = (TickerService.Ticker) value;
			return ticker.getCompany();
		}
		if (value.equals("true") || value.equals("false")) {
			return "Boolean: " + value;
		}
		if (value instanceof Operator) {
			Operator.createOpSignature((Operator) value);
		}
		return null;
	}


	/**
	 * Wraps every occurrence of txt in a font tag; color("a+b", "b", c) gives "a+<FONT
	 * COLOR=...>b</FONT>", and text without txt is returned unchanged.
	 */
	static String color(String accum, String txt, Color color) {
		if (accum.contains(txt)) {
			return accum.replace(txt, "<FONT COLOR=" + ColorService.getHTML(color) + ">" +txt + "</FONT>");
		}
		return accum;

	}

	final public void addOpSuggestions(String text, OpType returnType, boolean institutional) {
		NamedMap<Operator> map = OpService.get().subroutines.getMap(returnType);
		addOpsFromMap(text, institutional, map);
		// Boolean slots also offer numeric subroutines, matching the numeric-to-boolean acceptance
		// in addVarSuggestions and addPropSuggestions.
		if (returnType == OpType.boolOp) {
			NamedMap<Operator> convertable = OpService.get().subroutines.getMap(OpType.numOp);
			addOpsFromMap(text, institutional, convertable);	
		}
	}


	/**
	 * Requires non-empty text because of charAt(0); the constructor calls it only after its
	 * empty-text check.
	 */
	public void addSuggestions(String text, OpType type) {
		text = text.trim();
		// A capitalised first letter skips operators and variables, leaving only booleans and
		// props.
		boolean uppercase = Character.isUpperCase(text.charAt(0));
		String lower = text.toLowerCase();
		if (!uppercase) {
			addOpSuggestions(lower, type, false);
			// Institutional operators are a second pass offered only to institutional users.
			if (AuthService.get().isInstitutional()) {
				addOpSuggestions(lower, type, true);
			}
			addVarSuggestions(lower, type);
		}
		addBoolSuggestions( lower);
		addPropSuggestions(lower, type);
	}

	/**
	 * Empty text matches "true" only, because that prefix check comes first; the Boolean objects
	 * added rank 0 in sort.
	 */
	protected void addBoolSuggestions(String text) {
		if ("true".startsWith(text)) {
			add(true);
		}
		else if ("false".startsWith(text)) {
			add(false);
		}
	}


	protected void addClassify(String text) {
		ClassifyService.get().addSuggestions(this, text);

	}

	protected void addPropSuggestions(String text, OpType returnType) {
		PropLookupService service = PropLookupService.get();
		service.addSuggestions(this, text, returnType);
		if (returnType == OpType.boolOp) {
			service.addSuggestions(this, text, OpType.numOp);
		}
	}



	/**
	 * Scans every registered vodel and keeps named, non-local, non-system terms on the current
	 * page whose type fits; each entry is guarded separately, so one failure is reported without
	 * ending the scan.
	 */
	protected void addVarSuggestions(String text, OpType returnType) {
		List<TermVodel> vodels = new ArrayList<TermVodel>();
		List<Vodel> namedVars = Env.getVodels();
		for (int i = 0; i < namedVars.size(); i++) {
			try {
				if (namedVars.get(i) instanceof TermVodel) {
					TermVodel child = (TermVodel) namedVars.get(i);
					// Dead terms still in the registry are reported and removed from it rather
					// than suggested.
					if (!child.isLive()) {
						ServiceEnv.adminReport("How was " + child.toHandle()+ " still registered?");
						Env.deregister(child);
					}
					else if (child.isDescendantOf(Env.getPage())) {
						// target.isDescendantOf(child) excludes any variable that contains the
						// term being edited.
						boolean include = !child.isLocal() && !child.isSystemVar() && 
								!target.isDescendantOf(child) && child.getName() != null;

						if (include) {
							// short text only matches as a prefix of the simple name
							String name = child.getName();
							// Up to two characters must prefix the simple name, and longer text
							// may appear anywhere in the full name; "ab" matches "abc" but not
							// "xab".
							if (text.length() > 2) {
								include = name.contains(text);
							}
							else {
								include = child.getSimpleName().startsWith(text);
							}
						}
						if (include) {

							OpType myType = child.getCurrentType();
							// A numeric variable is also allowed where a boolean is expected.
							boolean typeCheck = returnType.accepts(myType);
							if (!typeCheck)
								typeCheck = returnType == OpType.boolOp && myType == OpType.numOp;

							if (typeCheck) {
								vodels.add(child);
							}
						}
					}
				}
			}
			catch (Throwable e) {
				ServiceEnv.adminReport(e);
			}
		}
		if (vodels.size() > 0) {
			for (TermVodel cand : vodels) {
				add(cand);
			}
		}
	}

	/**
	 * Passes a limit of 10 and keeps operators whose institutional flag equals the argument, that
	 * the target can become, and that are neither hidden nor MinionOp.
	 */
	private void addOpsFromMap(String text, boolean institutional,
			NamedMap<Operator> map) {
		map.fillPrefixKeys(text, this, 10,
				(op) -> op.isInstitutional == institutional && target.canBecome(op)
				&& !op.isHidden() && ! ( op instanceof MinionOp));
	}


	/**
	 * sort by rank, then by handle ignoring case
	 */
	private void sort() {
		// Lower rank comes first; ties between Namables fall back to handle order ignoring case,
		// and other ties keep insertion order because List.sort is stable.
		sort(new Comparator() {
			public int compare(Object o1, Object o2) {
				int rank = Integer.compare(rankOf(o1), rankOf(o2));
				if (rank != 0) {
					return rank;
				}
				else if (o1 instanceof Namable && o2 instanceof Namable) {
					Namable l1 = (Namable) o1;
					Namable l2 = (Namable) o2;
					return l1.toHandle().compareToIgnoreCase(l2.toHandle());
				}
				else {
					return 0;
				} 
			}

			
			// Vodels and Booleans rank 0, operators use their frequency rank, props their
			// frequency rank plus one or 100 without a frequency, and anything else 200.
			private int rankOf(Object target) {
				if (target instanceof Vodel || target instanceof Boolean) {
					return 0;
				}
				else if (target instanceof Operator) {
					Operator op = (Operator) target;
					return (int)op.frequency.rank();
				}
				else if (target instanceof Prop) {
					Prop prop = (Prop) target;
					if (prop.frequency == null) {
						return 100;
					}
					else {
						return (int) prop.frequency.rank() + 1;
					}
				}
				else {
					assert false : " Should handle" + target;
					return 200;
				}
				
			}
		});
	}

	
}
