/*
 * Validates user-chosen names and reads display hints from a term's custom tooltip. checkUserName
 * runs three checks in order: a clash with an operator, the variable syntax, and duplicates.
 * checkDuplicate compares a name against the page's registry and against plotted variable names.
 * The fill and colour helpers read "key: value" pairs from the tooltip through regex patterns
 * cached per key.
 */
package eye.vodel.term;

import eye.NameInfo;
import eye.prop.OpType;
import eye.util.DataEntryException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TermInfo extends NameInfo {


	/**
	 * Shared cache of compiled patterns, keyed by tooltip key, filled lazily by getToolTipValue.
	 */
	private final static Map<String,Pattern> TOOL_TIP_PATTERNS = new HashMap<String,Pattern>();



	/**
	 * Throws DataEntryException when the name is taken; otherwise it may clear the name on an old
	 * holder so the caller can claim it.
	 */
	public static void checkDuplicate(String name, Vodel vodel) {
		Vodel v = Env.get(name);
		if (v != null && v != vodel) {
			// Only a live holder that is on the page, or that is not a term at all, blocks the
			// name; a dead one is logged and then released like an off-page term.
			if (v.isDescendantOf(Env.getPage()) || ! (v instanceof TermVodel)) {
				if (! v.isDead() ) {
					throw new DataEntryException("'"+name + "' is already used, so please pick a different name");
				}
				else
				{
					Log.severe("Why do we still have dead " + v + " registered?");
				}
			}
			// the old holder is dead or floating outside the page, so release the name
			v.setName(null);
		}
		// check for name conflicts with plotted variables
		else if (NameInfo.isPlotted(name)) {
			// A plotted name is also checked under its base name, so a plot name cannot shadow an
			// existing variable with that base.
			String simple = NameInfo.getBaseName(name);
			if (! name.equals(simple)) {
				checkDuplicate(simple, vodel);
			}
		}
		else {
			// The contains test is a cheap filter; a name is rejected only when it equals the
			// plotted variable's base name exactly.
			for (Vodel plotted : Env.getByPrefix("plot")) {
				if (vodel != plotted && plotted.getName().contains(name)) {
					String base = NameInfo.getBaseName(plotted.getName());
					if (name.equals(base)) {
						throw new DataEntryException("'"+name + "' is already used with the plotted variable " + plotted.getName() + ", so please pick a different name");
					}
				}
			}
		}
	}



	/**
	 * Checking order means an operator clash is reported before a syntax error, and duplicates are
	 * checked last.
	 */
	public static void checkUserName(String name, Vodel vodel) {
		Operator op = OpService.get().checkForConflict(name);
		if (op != null) {
			throw new DataEntryException(name + " conflicts with operator " + op.toHandle());
		}
		if (! isVar(TermVodel.getBaseName(name))) {
			throw new DataEntryException("Variables must start with a lower case letter and may contain only letters, numbers, or underscores, so " +
					name + " is not legal");
		}
		checkDuplicate(name, vodel);
	}



	public static String getColorTextFromTooptip(TermVodel v) {
		if (v == null) {
			return null;
		}
		return getToolTipValue(v, "color");
	}


	/**
	 * @return true if the logical chain of this formula should be filled, 
	 * as in the case of logical ands and ors
	 */
	public static boolean hasFill(TermVodel v) {
		if (v == null) {
			return false;
		}
		// An explicit fill entry wins and counts as true if it contains "true" in any case;
		// without one, boolean operators fill by default.
		String fill = getToolTipValue(v, "fill");
		if (fill != null) {
			return StringUtils.containsIgnoreCase(fill, "true");
		}
		else if (v.getCurrentType() == OpType.boolOp) {
			return true;
		}
		return false;
	}

	



	/* we are only a var if the name is not actually an operator.
	 */
	public static boolean isVar(String name) {
		if (!NameInfo.isVar(name)) {
			return false;
		}
		String baseName = getBaseName(name);
		if (OpService.get().allOperators.get(baseName) != null) {
			return false;
		}
		return true;
	}

	/**
	 * True only when filling comes from the boolean-operator default rather than from an explicit
	 * fill entry in the tooltip.
	 */
	public static boolean isWeakFill(TermVodel v) {
		String fill = getToolTipValue(v, "fill");
		if (fill != null) {
			return false; // fill was set explicitly
		}
		else if (v.getCurrentType() == OpType.boolOp) {
			return true;
		}
		return false;
	}
	
	

	/**
	 * Returns null unless the term has a custom tooltip that mentions the key.
	 */
	private static String getToolTipValue(TermVodel vodel, String key) {
		// The plain contains check avoids running the regex on tooltips that cannot match.
		if (vodel.hasCustomTooltip() && vodel.getToolTip().contains(key)) {
			Pattern existing = TOOL_TIP_PATTERNS.get(key);
			if (existing == null) {
				// Captures from after the colon to the last letter or digit on the line; for
				// "color: dark red" and key "color" the value is "dark red".
				existing = Pattern.compile("\\b\\s*"+key+"\\s*:\\s*(.+[a-zA-Z0-9])\\b");
				TOOL_TIP_PATTERNS.put(key, existing);
			}
			Matcher matcher = existing.matcher(vodel.getToolTip());
			if (matcher.find() &&  matcher.groupCount() == 1) {
				String valueText = matcher.group(1);
				return valueText;
			}
			return null;
		}
		return null;
	}



	
	

	

	
}
