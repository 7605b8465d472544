package eye.client.yaml;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.ConnectionService;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.term.CodedValueFormatter;
import eye.vodel.term.ImportProp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves and loads the term trees of a strategy. A record keeps them under "strategy", one entry per root
 * term keyed by the root's name (buyAfter, sellAfter, root, cuzRoot, var-&lt;name&gt;). A term is
 * <pre>
 *   op: &lt;operator name&gt;   args: [terms]          (an expression)
 *   type: &lt;OpType&gt;  and one of  value: &lt;number, boolean, date, text, server value of a code&gt; |
 *                            prop: &lt;prop name&gt; | var: &lt;term name&gt;     (a value)
 *   name, local, toolTip, disabled when set
 * </pre>
 * Props are stored as Prop objects, which the yaml representer writes as their names.
 */
public class StrategyDatum extends WidgetDatum<StrategyVodel, EyeData> {

	/** the strategy as yaml text, for the server to keep as is */
	public static final String CONTENT = "content";

	/** copies the roots of data into the strategy's var roots, the first one renamed to varName */
	public static void mergeInRootTerm(StrategyVodel strategy, EyeData data, String varName) {
		Map<String, TermVodel> loaded = new HashMap<String, TermVodel>();
		List<Object[]> refs = new ArrayList<Object[]>();
		boolean primary = true;
		for (Map.Entry<String, Object> entry : data.getEntries()) {
			if (primary ? Env.get(varName) != null : findRoot(strategy, entry.getKey()) != null) {
				// the formula, or a variable it uses, is already in the strategy
				primary = false;
				continue;
			}
			RootTermVodel root = loadRoot(entry.getKey(), (EyeData) entry.getValue(), loaded, refs);
			if (primary) {
				primary = false;
				root.getChild(0).setName(varName);
			}
			addRoot(strategy, root);
		}
		resolveRefs(loaded, refs);
	}

	public static void saveRootTerm(StrategyVodel strategy, EyeRecord record, RootTermVodel root) {
		ensureStrategy(record).set(root.getName(), toData(root));
	}

	public static void saveRootTerms(EyeRecord record, List<TermVodel> roots) {
		EyeData strategy = ensureStrategy(record);
		for (TermVodel root : roots)
			strategy.set(root.getName(), toData(root));
	}

	/** saves a term living inside another root as a variable of its own */
	public static void saveVarAsRoot(StrategyVodel strategy, EyeRecord record, TermVodel var) {
		EyeData root = new EyeData();
		root.set("op", Ops.VAR_ROOT.getName());
		List<EyeData> args = new ArrayList<EyeData>();
		args.add(toData(var));
		root.set("args", args);
		ensureStrategy(record).set("var-" + var.getName(), root);
	}

	public static String toYaml(TermVodel term) {
		return ConnectionService.getYaml().dumpData(toData(term));
	}

	/** a root added to a live strategy is normalized, which registers its variables */
	private static void addRoot(StrategyVodel strategy, RootTermVodel root) {
		strategy.add(root);
		if (strategy.isNormalized())
			root.normalize();
	}

	private static EyeData ensureStrategy(EyeData record) {
		EyeData strategy = record.get(StrategyVodel.STRATEGY);
		if (strategy == null) {
			strategy = new EyeRecord();
			record.set(StrategyVodel.STRATEGY, strategy);
		}
		return strategy;
	}

	private static RootTermVodel findRoot(StrategyVodel strategy, String name) {
		for (RootTermVodel root : strategy.getRootTerms()) {
			if (name.equals(root.getName()))
				return root;
		}
		return null;
	}

	private static Operator findOp(String name) {
		Operator op = OpService.get().allOperators.get(name);
		if (op == null)
			throw new UserException("This strategy uses the operator " + name + ", which we no longer know", false);
		return op;
	}

	private static Prop findProp(Object prop) {
		if (prop instanceof Prop)
			return (Prop) prop;
		String name = (String) prop;
		if (name.startsWith("Import_"))
			return ImportProp.importSavedFormula(name);
		Prop found = PropLookupService.get().getProp(name);
		if (found == null)
			throw new UserException("This strategy uses the property " + name + ", which we no longer know", false);
		return found;
	}

	/** builds a detached term; references to other terms are collected in refs */
	private static TermVodel load(EyeData data, Map<String, TermVodel> loaded, List<Object[]> refs) {
		TermVodel term;
		String type = data.get("type");
		if (type != null) {
			ValueTermVodel value = new ValueTermVodel(OpType.valueOf(type));
			if (data.get("prop") != null)
				value.setValue(findProp(data.get("prop")), false);
			else if (data.get("var") != null)
				refs.add(new Object[] { value, data.get("var") });
			else
				value.setValue(data.get("value"), false);
			term = value;
		} else {
			// as in the editor: the arguments first, then the operator, which fits them to its args
			term = new TermVodel();
			loadArgs(term, data, loaded, refs);
			term = term.becomeOp(findOp(data.require("op")));
		}
		setProperties(term, data);
		if (term.getName() != null)
			loaded.put(term.getName(), term);
		return term;
	}

	private static void loadArgs(TermVodel term, EyeData data, Map<String, TermVodel> loaded, List<Object[]> refs) {
		List<EyeData> args = data.get("args");
		if (args != null) {
			for (EyeData arg : args)
				term.add(load(arg, loaded, refs));
		}
	}

	private static RootTermVodel loadRoot(String name, EyeData data, Map<String, TermVodel> loaded,
			List<Object[]> refs) {
		RootTermVodel root = new RootTermVodel(findOp(data.require("op")));
		if (root.op != Ops.VAR_ROOT)
			root.setName(name);
		loadArgs(root, data, loaded, refs);
		return root;
	}

	private static void resolveRefs(Map<String, TermVodel> loaded, List<Object[]> refs) {
		for (Object[] ref : refs) {
			String name = (String) ref[1];
			TermVodel var = loaded.get(name);
			if (var == null)
				var = Env.get(name);
			if (var == null)
				throw new UserException("This strategy refers to " + name + ", which it does not define", false);
			((ValueTermVodel) ref[0]).setValue(var, false);
		}
	}

	private static void setProperties(TermVodel term, EyeData data) {
		if (data.getName() != null)
			term.setName(data.getName());
		Boolean local = data.getBoolean("local");
		if (local != null)
			term.setLocal(local);
		String toolTip = data.get("toolTip");
		if (toolTip != null)
			term.setToolTip(toolTip);
		if (Boolean.TRUE.equals(data.getBoolean("disabled")))
			term.setEnabled(false);
	}

	private static EyeData toData(TermVodel term) {
		EyeData data = new EyeData();
		if (!(term instanceof RootTermVodel) && term.getName() != null)
			data.setName(term.getName());
		if (term instanceof ValueTermVodel) {
			data.set("type", term.op.opType.name());
			Object value = ((ValueTermVodel) term).getValue();
			if (value instanceof Prop)
				data.set("prop", value);
			else if (value instanceof TermVodel)
				data.set("var", ((TermVodel) value).getName());
			else if (value instanceof CodedValueFormatter.CodedValue)
				data.set("value", ((CodedValueFormatter.CodedValue) value).getServerValue());
			else
				data.set("value", value);
		} else {
			data.set("op", term.op.getName());
			List<EyeData> args = new ArrayList<EyeData>();
			for (int i = 0; i < term.getChildCount(); i++)
				args.add(toData(term.getChild(i)));
			data.set("args", args);
		}
		data.set("local", term.isLocal());
		if (term.hasCustomTooltip())
			data.set("toolTip", term.getToolTip());
		if (!term.isEnabled())
			data.set("disabled", true);
		return data;
	}

	/**
	 * Puts the loaded roots into the strategy: roots the page already has (buyAfter, sellAfter, root, ...)
	 * get the loaded terms, the others are added.
	 */
	@Override
	public void load(StrategyVodel strategy, EyeData data) {
		Map<String, TermVodel> loaded = new HashMap<String, TermVodel>();
		List<Object[]> refs = new ArrayList<Object[]>();
		for (Map.Entry<String, Object> entry : data.getEntries()) {
			EyeData rootData = (EyeData) entry.getValue();
			RootTermVodel root = findRoot(strategy, entry.getKey());
			if (root == null) {
				addRoot(strategy, loadRoot(entry.getKey(), rootData, loaded, refs));
			} else {
				while (root.getChildCount() > 0)
					root.getChild(0).kill(true);
				loadArgs(root, rootData, loaded, refs);
				if (root.isNormalized())
					root.normalize();
			}
		}
		resolveRefs(loaded, refs);
	}

	/** writes every root of the strategy, and the whole as yaml text under "content" */
	@Override
	public void save(StrategyVodel strategy, EyeData record) {
		EyeData terms = new EyeRecord();
		for (RootTermVodel root : strategy.getRootTerms())
			terms.set(root.getName(), toData(root));
		record.set(strategy.getName(), terms);
		record.set(CONTENT, ConnectionService.getYaml().dumpData(terms));
	}
}
