package eye.page.stock;

import eye.prop.Prop;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

/**
 * represents the vodels necessary to enable a Cuz (customize graph plot), which
 * is essentially two trees of Props and vars 1) show in results 2) hide in
 * results
 * 
 */
public class CuzVodel extends Vodel {

	/**
	 * Also the Env key that getCuzRoot looks up.
	 */
	public static final String NAME = "cuzRoot";

	public CuzTreeVodel show, hide;

	/**
	 * create with given strat (window into term tree)
	 * 
	 * @param strat
	 */
	public CuzVodel(StrategyVodel strat) {
		RootTermVodel cuzRoot = new RootTermVodel(NAME, "var", null,
				Ops.CUZ_ROOT);
		strat.add(cuzRoot);
		// Never rendered, so the cuz root itself gets no tree node.
		cuzRoot.setNeverRendered(true);

		show = add(new CuzTreeVodel("<HTML><font color=green>Show in Results",
				"Drag a property here to show that property in your results."));
		hide = add(new CuzTreeVodel("<HTML><font color=red>Hide in Results",
				"Drag a property here from <b>Show in Results </b> to hide it"));
	}

	public static RootTermVodel getCuzRoot() {
		return (RootTermVodel) Env.require(NAME);
	}

	public static boolean shouldRegister(TermVodel termVodel) {
		// Nailed-down, root, local and non-live terms are never plotted.
		boolean shouldNotRegister = termVodel.isNailedDown()
				|| termVodel.isRootTerm() || termVodel.isLocal()
				|| !termVodel.isLive();
		return !shouldNotRegister;
	}

	public void addProp(Prop prop) {
		// Only a prop not already shown gets a plot term, a refresh and an out-of-date page.
		if (registerProp(prop)) {
			addToStrat(prop);
			refresh(VodelRefreshEvent.DATA);
			Env.getPage().setOutOfDate(true);
		}
	}

	/**
	 * check given TermVodel; if it is not yet shown and should be registered,
	 * request it to be plotted
	 */
	public void addVar(TermVodel vodel) {
		// Terms under the cuz root are plot values, never user vars.
		assert !vodel.isDescendantOf(getCuzRoot());
		if (show.contains(vodel)) {
			// already here
			return;
		}

		if (shouldRegister(vodel)) {
			// This only asks for a plot; the show tree is not changed here.
			vodel.callPlotVar();
		}

	}

	/**
	 * check this term; registerVar (and possibly remove from collection
	 * 
	 * @param termVodel
	 */
	public void checkVar(TermVodel termVodel) {
		if (registerVar(termVodel))
			refresh(VodelRefreshEvent.DATA);

	}

	public void clear() {
		show.clear();
		hide.clear();
		// Deletes every plot term under the cuz root as well as both trees.
		getCuzRoot().getChildren().removeAll(true);
	}

	/**
	 * iterate the tree, rebuilding the model
	 * 
	 * @param strat
	 */
	public void loadFromRoot(StrategyVodel strat) {
		checkDead();
		show.clear();
		hide.clear();
		for (TermVodel child : getCuzRoot().iter()) {
			String validate = child.validate();
			if (validate != null) {
				Log.severe("Unexpected exception in cuz root:" + validate);
				// After removing the bad child the whole load starts over rather than keep
				// iterating. Each pass removes one invalid child, so it ends.
				child.removeFromParent();
				loadFromRoot(strat);
				return;
			}
			registerProp(child);
		}

		// gather all other terms into "hide" collection
		for (TermVodel v : strat.getAllTerms()) {
			// Unnamed, nailed-down and root terms never go into either tree.
			if (v.getName() == null || v.isNailedDown() || v.isRootTerm())
				continue;
			if (!v.isDescendantOf(getCuzRoot()) && !v.isSystemVar())
				registerVar(v);
		}
		refresh(VodelRefreshEvent.DATA);
	}

	public void removeProp(Prop prop) {
		// Only a prop that was shown has its plot term deleted. The prop always goes to hide.
		if (show.removeFromTree(prop))
			removeFromStrat(prop);
		hide.addToTree(prop);

		refresh(VodelRefreshEvent.DATA);
		Env.getPage().setDirty(true);
	}

	private void addToStrat(Prop prop) {
		// removeFromStrat finds the term by this same "plot_" name.
		String var = "plot_" + prop.getName();
		ValueTermVodel value = new ValueTermVodel();
		value.setLocal(true);
		value.setName(var);
		value.setLocal(false);
		value.setNeverRendered(true);
		value.setValue(prop, false);
		getCuzRoot().add(value);
	}

	/**
	 * register a prop into the tree;
	 */
	private boolean registerProp(Prop prop) {
		if (show.contains(prop)) {
			// already shown
			return false;
		}

		// else move it from "hide in plot" to "show in plot"
		show.addToTree(prop);
		hide.removeFromTree(prop);
		return true;
	}

	private void registerProp(TermVodel root) {
		// Every child of the cuz root must be a ValueTermVodel, or this cast throws.
		ValueTermVodel child = (ValueTermVodel) root;
		Object value = child.getValue();
		if (value instanceof Prop) {
			Prop prop = (Prop) value;
			registerProp(prop);
		}
	}

	// return true if either tree changed
	private boolean registerVar(TermVodel termVodel) {
		checkDead();
		boolean change = false;
		if (termVodel.isDescendantOf(getCuzRoot()))
			return false;

		// first see if it's a plotable var
		if (!shouldRegister(termVodel)) {
			// not plottable
			change = hide.removeVar(termVodel);
			// removeVar runs first so both trees are cleaned even when hide already changed.
			change = show.removeVar(termVodel) || change;
			return change;
		}

		if (termVodel.isPlotted()) {
			// add plot var to show
			change = change || show.addVar(termVodel);
			hide.removeVar(termVodel);
		} else {
			// Local terms are kept out of the hide tree.
			if (!termVodel.isLocal())
				change = hide.addVar(termVodel) || change;
			change = show.removeVar(termVodel) || change;
		}
		return change;
	}

	private void removeFromStrat(Prop prop) {
		ValueTermVodel val = (ValueTermVodel) Env.require("plot_"
				+ prop.getName());
		val.setName(null);
		val.deleteTerm();
	}

}
