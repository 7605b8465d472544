/*
 * Page for viewing and editing a formula record of type macro. A new record gets a strategy
 * holding one variable root labelled "Editor" with a single non-local value term named my_formula;
 * a loaded record must hold at least one root, whose first child becomes varRoot.
 */
package eye.page.stock;

import eye.transfer.EyeType;
import eye.util.UserException;
import eye.vodel.term.Ops;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.ValueTermVodel;

/**
 * Allows modification and viewing of a Formula Macro
 * 
 * 
 */
public class FormulaPage extends EditorPage {

	public RootTermVodel varRoot;

	public FormulaPage() {
		setName("Formula");
		setType("Formula");
		dataPath = "Formula";
		setLabel("New");
		setInitialDocks("Tools Overview");
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.macro;
	}

	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		// A loaded formula with no roots throws UserException; otherwise the first child is taken
		// as the variable root.
		if (strategy.getChildCount() == 0) {
			throw new UserException("Why do we have a formula with no contents? + ", false);
		}
		varRoot = (RootTermVodel) strategy.getChild(0);
		varRoot.setLabel("Editor");
	}
	@Override
	protected void createStrategy() {
		strategy = new StrategyVodel();
		add(strategy);
	}

	@Override
	protected PageSummaryVodel createSummary() {
		return new PageSummaryVodel("<HTML>"
				+ "Add a description of your formula <b>here</b>. <br/> " +
				"Please read our <a href=FormulaQuickStartOverview> quick start guide </a> to " +
						"learn how to use formulas.  </HTML>");
	}

	@Override
	protected void onNewRecord() {
		super.onNewRecord();
		// The root is added to the strategy before being named and given its value term.
		varRoot = new RootTermVodel(Ops.VAR_ROOT);
		strategy.add(varRoot);
		varRoot.setName("root");
		varRoot.setLabel("Editor");
		ValueTermVodel init = new ValueTermVodel();
		init.setName("my_formula");
		init.setLocal(false);
		varRoot.add(init);
	}

}
