/*
 * Generates variable names for term vodels. A raw name comes from a value term's content, or from
 * its operator plus a target taken from its children. normalize then cleans it and numbers it
 * until it is unused and not reserved. If no raw name comes out or anything throws, sequential var
 * names are used instead.
 */
package eye.vodel.service.naming;

import eye.NameInfo;
import eye.prop.Prop;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.VodelVisitor;
import eye.vodel.page.Env;
import eye.vodel.term.AbstractBossOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.List;

public class TermNamer extends VodelNamer<TermVodel> {
	/**
	 * The base is the default variable name, or the first alias when the label is one character.
	 * For example, label "+" with first alias "plus" gives "plus_sales" for target "sales" and
	 * "plus" with no target. With no alias and no default, "_term" is appended.
	 */
	public static String genRawNameFromOperator(String target, Operator op) {
		String base = op.getLabel();
		if (op.defaultVarName != null) {
			base = op.defaultVarName;
		}else if (base.length() == 1 && op.getAliases() != null) {
			base = op.getAliases()[0];
		}
		if (target != null) {
			return base + "_" + target;
		} else if (op.defaultVarName != null) {
			return base;
		}else if (op.getAliases() != null) {
			return op.getAliases()[0];
		}

		return base + "_term";
	}

	public static TermNamer get() {
		return (TermNamer) Env.getNamingService().namers.require("Term");
	}

	public static String normalize(String attempt) {
		attempt = attempt.toLowerCase();
		attempt = attempt.replaceAll("[^a-z0-9_]+", "_");
		// For example, "Sales Q1" becomes "sales_q1" after the replacement above, and this step
		// then removes the suffix to give "sales".
		attempt = attempt.replaceAll("_q[0-8]", "");
		attempt = attempt.replace("_t12m", "");
		// strip quarter suffixes
		attempt = attempt.replaceAll("_[0-8]q", "");
		// strip year suffixes
		attempt = attempt.replaceAll("_[0-8]y", "");
		
		if (!NameInfo.isVar(attempt)) {
			attempt = "var";
		}
		
		// Retries start at suffix _2. If "plus_term" is taken, the loop numbers the bare attempt
		// ("plus_2"), and the check below adds "_term" again only if that numbered name is itself
		// an operator.
		int i = 1;
		String name = attempt;
		if (OpService.get().allOperators.containsKey(name)) {
			name = attempt + "_" + "term";
		}
		Env env = Env.get();
		while (env.contains(name) || NamingService.get().isForbidden(name)) {
			name = attempt + "_" + ++i;
		}
		
		// maybe just adding a number is dangerous...
		if (OpService.get().allOperators.containsKey(name)) {
			name = name + "_" + "term";
		}
		
		return name;

	}

	private static String genNameFromValueTerm(ValueTermVodel vodel) {

		Object value = vodel.getValue();
		if (value instanceof ImportProp) {
			return vodel.getHandle() + "_ref";
		}else if (value instanceof Prop) {
			return vodel.getHandle();
		} else if (value instanceof Number) {
			return "num";
		}else if (value instanceof Boolean) {
				return "bool";
		}
	
		return null;
	}

	private static String genTargetFromChildren(TermVodel vodel) {
		final List<String> targets = new ArrayList<>();
		vodel.getChildren().visit(new VodelVisitor<TermVodel>() {

			@Override
			public boolean beginVisit(TermVodel vodel) {
				
				// Named non-local children give their simple name. Value terms give a prop's var
				// prefix or a referenced term's name. Boss-op terms give nothing, and only other
				// terms return true.
				if (!vodel.isLocal() && vodel.getName() != null) {
						ListUtil.addUnique(targets, vodel.getSimpleName());
					return false;
				} else if (vodel instanceof ValueTermVodel) {
					Object value = ((ValueTermVodel) vodel).getValue();
					if (value instanceof Prop) {
						ListUtil.addUnique(targets, ((Prop) value).getVarPrefix());
					}else if (value instanceof TermVodel) {
						ListUtil.addUnique(targets, ((TermVodel) value).getSimpleName());
					}
					return false;
				} else if (vodel.op instanceof AbstractBossOp) {
				return false;	
				}
				return true;
			}
		});

		// For example, [a] gives "a", [a, b] gives "of_a_and_b", and three or more give "a_etc".
		if (targets.size() == 0) {
			return null;
		} else if (targets.size() == 1) {
			return targets.get(0);
		} else if (targets.size() < 3) {
			return "of_" + ListUtil.toString(targets, "_and_");
		} else {
			return targets.get(0) + "_etc";
		}
	}

	/**
	 * Last var index tried. createName resets it to -1 so the first candidate is var0, while
	 * genName's fallback continues from the current value, starting at var1.
	 */
	public int nonLocalCount;

	public String createName() {
		nonLocalCount = -1;
		String name = createNameHelper();
		assert name != null;
		return name;
	}

	@Override
	public void createName(TermVodel vodel) {
		if (vodel.isLocal()) {
			return;
		}
		String name = genName(vodel);
		vodel.setName(name);
	}

	
	public String createNameHelper() {
		nonLocalCount++;
		String name = "var"+ nonLocalCount;
		// Recurses with the next index until Env has no such name.
		if (Env.get().contains(name)){
			return createNameHelper();
		}
		return name;
	}

	public String genName(TermVodel vodel) {

		try {
			String raw = genRawName(vodel);
			if (raw != null) {
				String name = normalize(raw);
				return name;
			}
		} catch (Throwable e) {
			Log.severe(e);
		}

		return createNameHelper();
	}

	private final String genRawName(TermVodel vodel) {
		if (vodel instanceof ValueTermVodel) {
			return genNameFromValueTerm((ValueTermVodel) vodel);
		}
		String target = genTargetFromChildren(vodel);

		Operator op = vodel.op;
		return genRawNameFromOperator(target, op);

	}


}
