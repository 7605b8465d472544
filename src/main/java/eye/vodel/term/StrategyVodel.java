/*
 * Holds the root terms of a strategy and answers queries by walking each RootTermVodel child's
 * subtree: all terms, value terms, var roots, plotted names and referencable vars. The inner
 * UndoBuffer copies every root term into an UndoCell and rewires references between the copies
 * through an original-to-copy map. On undo it kills the live roots and re-adds the copies.
 * validate checks that var root tabs have distinct base names, then runs each term's own check,
 * then the environment's name check.
 */
package eye.vodel.term;

import eye.NameInfo;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorPage;
import eye.service.ServiceEnv;
import eye.transfer.EyeData;
import eye.util.Interupt;
import eye.util.NotImplemented;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * root vodel: holds all the terms of a strategy
 * methods related to enumerating properties
 * 
 */

public class StrategyVodel extends FieldVodel<Map> {
	
	public class UndoBuffer {
		
		/**
		 * push removes the oldest cell only when the size is already above 50, so the list can
		 * reach 51 cells.
		 */
		private static final int UNDO_LIMIT = 50;
		private final List<UndoCell> undoList = new ArrayList();

		public boolean isEmpty() {
			return undoList.size() == 0;
		}

		/**
		 * snapshot fills the map from each original to its copy. The focus is looked up in the
		 * same map, so a focus outside the root subtrees is stored as null.
		 */
		public void takeSnapshot(TermVodel focus) {
			UndoCell l = new UndoCell();
			HashMap<TermVodel, TermVodel> map = new HashMap();
			for (RootTermVodel v : getRootTerms()) {
				l.add((RootTermVodel) v.snapshot(map));
			}
			if (focus != null)
				l.focus = map.get(focus);
			// when we snap shot, only the root terms, and their children actually exist
			// so wire up all our var references
			correctVarRefs(map);
			push(l);
		}

		/**
		 * Returns null when nothing was pushed. Otherwise every current root is killed before the
		 * copies are walked, registered by name when non-local, and re-added when they are roots.
		 */
		public UndoCell undo() {
			UndoCell undo = undoBuffer.pop();
			if (undo == null) {
				Log.info("No undo available");
				return null;
			}
			for (TermVodel v : getRootTerms()) {
				v.kill(true);
			}
			for (RootTermVodel newChild : undo) {
				newChild.getChildren().visit(
						new VodelVisitor<TermVodel>() {
							@Override
							public boolean beginVisit(TermVodel vodel) {
								assert vodel.isLive();
								if (!vodel.isLocal() && vodel.getName() != null) {
									Env.register(vodel);
								}
								if (vodel instanceof RootTermVodel) {
									StrategyVodel.this.add(vodel);
								}
								// A value still pointing at a killed term, one that correctVarRefs
								// did not remap, is cleared without firing; the cast assumes only
								// ValueTermVodels hold term values.
								if (vodel.getValue() instanceof TermVodel) {
									TermVodel child = (TermVodel) vodel.getValue();
									if (child.killed) {
										((ValueTermVodel) vodel).setValue(null,false);
									}
								}
								return true;
							}
						});
			}

			// Assumes the current page is an EditorPage; this loop only asserts that the restored
			// strategy is live.
			for (Vodel v : ((EditorPage) Env.getPage()).strategy) {
				assert v.isLive();
			}

			// Lets a DataEditorPage rebuild its cuz from the restored tree.
			if (Env.getPage() instanceof DataEditorPage) {
				((DataEditorPage) Env.getPage()).cuz.loadFromRoot(StrategyVodel.this);
			}

			return undo;
		}

		/**
		 * Pops the latest cell, returning null when empty.
		 */
		private UndoCell pop() {
			if (undoList.size() == 0)
				return null;
			UndoCell undo = undoList.remove(undoList.size() - 1);
			return undo;
		}
		
		/**
		 * Repoints each copy whose value is a term that was also copied at that copy; references
		 * to terms outside the map are left as they are. An unnamed copy reloads the page and
		 * throws Interupt, so the snapshot is never pushed.
		 */
		private void correctVarRefs(HashMap<TermVodel, TermVodel> mappings) {
			for (TermVodel var : mappings.values()) {
				Object value=var.getValue();
				if (value instanceof TermVodel) {
					TermVodel ref = (TermVodel) value;
					TermVodel copy=mappings.get(ref);
					if (copy==null)
						continue;
					if (copy.getName()==null) {
						ServiceEnv.report("Sorry, your editor got into a bad state. Reloading now");
						Env.getPage().reload();
						throw new Interupt("Already reloaded");
					}
					((ValueTermVodel)var).setValue(copy,false);
				}
			}
		}

		private void push(UndoCell children) {
			if (undoList.size() > UNDO_LIMIT)
				undoList.remove(0);
			undoList.add(children);
		}
		
		/**
		 * Root copies in strategy order plus the copy of the focused term, or null.
		 */
		public class UndoCell  extends ArrayList<RootTermVodel>{
			public TermVodel focus;
		}
	}
	
	public static final String CHOICES_CHANGED = "choicesChanged";
	public static final String STRATEGY = "strategy";
    public FieldVodel<String> security;
    public TermClipboardVodel clipboard;
	public TermVodel lastAdded;
	
	public UndoBuffer undoBuffer = new UndoBuffer();
	
	/**
	 * Shares the global clipboard from Env, normalizing it if it is not already normalized.
	 */
	public StrategyVodel() {
         setName(STRATEGY);
         clipboard = Env.ensureGlobal(TermClipboardVodel.class);
         if(!clipboard.isNormalized())
        	 clipboard.normalize();
	}

	/**
	 * Looks up the vodel registered under STRATEGY; any other type registered there fails the
	 * cast.
	 */
	public static StrategyVodel get() {
		return (StrategyVodel) Env.require(STRATEGY);
	}
	
	/**
	 * only root terms may be added directly
	 */
	@Override
	public void add(int index, Vodel child) {
		// These checks are assertions only; with assertions disabled, any child is still inserted.
		if (child instanceof TermVodel) {
			assert child instanceof RootTermVodel:"only root terms should be directly added to strategies";
		} else {
			assert false : child + " should not be added to strategy";
		}

		super.add(index, child);
	}
	
	/**
	 * convert script param into strategy choices
	 * @param d  child name-> value
	 */
	public void applyChoices(EyeData d) {
		// Each key must name a registered term. That term is replaced by a new ValueTermVodel
		// carrying the entry's value, and one DATA refresh follows all replacements.
		for (Map.Entry<String,Object> entry : d.getEntries()) {
			TermVodel choice = (TermVodel) Env.require(entry.getKey());
			ValueTermVodel replacement = new ValueTermVodel(); // think about choices here
			replacement.setValue(entry.getValue(),false);
			choice.replaceWith(replacement, true);// want a trans indicating what happend here
		}
		assert isRendered();
		refresh(VodelRefreshEvent.DATA);
	}
	
	/**
	 * Only RootTermVodel children are flattened; any other child of the strategy is skipped.
	 */
	public List<TermVodel> getAllTerms() {
		ArrayList l = new ArrayList();
		for (Vodel v:this) {
			if (v instanceof RootTermVodel)
				v.getChildren().dump(l);
		}
		return l;
	}
	
	public List<ValueTermVodel> getAllValueTerms() {
		ArrayList l = new ArrayList();
		for (Vodel v:this) {
			if (v instanceof RootTermVodel)
				v.getChildren().dump(l, ValueTermVodel.class);
		}
		return l;
	}
	
	/**
	 * Visits every descendant and keeps each distinct op.
	 */
	public HashSet<Operator> getOps() {
		final HashSet<Operator> ops = new HashSet();
        getChildren().visit(new VodelVisitor<Vodel>() {
            @Override
            public boolean beginVisit(Vodel vodel) {
                if (vodel instanceof TermVodel) {
                    ops.add(((TermVodel) vodel).op);
                }
                return true;
            }

            @Override
            public void endVisit(Vodel vodel) {
            }
        });

        return ops;
	}
	
	/**
	 * Keeps non-local terms named with the plot_ prefix that sit under this strategy and were
	 * rendered at least once.
	 */
	public List<String> getPlottedVars() {
		List<String> plotted = new ArrayList();
		for (TermVodel child : getAllTerms()) {
			if (!child.isLocal()) {
				String name = child.getName();
				if (name.startsWith("plot_") && child.isDescendantOf(this)) {
					if (child.isNeverRendered())
						continue;// this is a var which was hidden, or otherwise
										// not on the board
					plotted.add(child.getName());//todo: could be relationship or choice?
				}
			}
		}

		return plotted;
	}
	
	public List<RootTermVodel> getRootTerms() {
		ArrayList l = new ArrayList();
		for (Vodel v:this) {
			if (v instanceof RootTermVodel)
				l.add(v);
		}
		return l;
	}
	
	/**
	 * Unlike getAllValueTerms, this dumps every child, not only root terms.
	 */
	public List<ValueTermVodel> getValueTerms() {
		ArrayList l = new ArrayList();
		getChildren().dump(l, ValueTermVodel.class);
		return l;
	}
	
	public List<RootTermVodel> getVarRoots() {
		ArrayList l = new ArrayList();
		for (Vodel v:this) {
			if (v instanceof RootTermVodel) {
				if (((RootTermVodel)v).isVarRoot())
					l.add(v);
			}
		}
		return l;
	}
	
	/**
	 * Keeps terms that are non-local, not roots, attached under this strategy, not nailed down,
	 * rendered, named with content and live. Dead ones are logged as severe and skipped.
	 */
	public List<TermVodel> getVarTerms() { // want all the vars in the strategy
		List<TermVodel> var = new ArrayList();
		for (TermVodel child : getAllTerms()) {
			if (child.isLocal())
				continue;
			String name = child.getName();
			if (StringUtil.hasContent(name) && child.isDescendantOf(this) && !child.isNailedDown()) {
                if (child instanceof RootTermVodel)
                    continue;
                if (child.isNeverRendered()) // this is a var which was hidden, or
                    continue;               // otherwise not on the board

                // ok, we now know we are a non-local, non-throw-away var
                if(child.isDead())
                	Log.severe("How did we get a dead child "+child+" here?");
                else 
                	var.add(child);
			}
		}

		return var;
	}
	
	// Get all RootTermVodels
	public Iterable<TermVodel> iter() {
		return castChildren();
	}
	
	/**
	 * strategy has an intrinsic clipboard
	 */
	@Override
	public void kill(boolean recurseChildren) {
		if (clipboard!=null && clipboard.isLive()) 
			clipboard.clearAll();
		super.kill(recurseChildren);
	}
	
	@Override
	public void populate(String toParse) {
		throw new NotImplemented("populated");
	}
	
	public void typeCheck() {
		for (TermVodel child : getAllTerms()) {
			child.typeCheck();
		}
	}
	
	/**
	 * Returns the first problem message found, or null when the tab names, every term and the
	 * environment all pass.
	 */
	@Override
	public String validate() {
		// var root tabs must all have distinct base names
	Set<String> keys = new HashSet();
	
	// Assumes every child is a TermVodel. For a var root with children, its first child's base
	// name must not repeat across tabs.
	for (TermVodel v:(Vodel.Children<TermVodel>)getChildren()) {
		
		if (v.isVarRoot() && v.getChildCount()!=0) {
			v = v.getChild(0);
			if(v.getName()==null)
				return "Why doesn't "+v.toHandle()+" have a name?";
			String root = NameInfo.getBaseName(v.getName());
			if (keys.contains(root))
			   return "You cannot have two tabs with the same base name of "+root;
			keys.add(root);
		}
	}
	
		for (TermVodel v:getAllTerms()) {
			String answer = v.validate();
			if (answer!=null)
				return answer;
		}
		String nameErrors = Env.get().validate();
		if (nameErrors!=null)
			return nameErrors;
		return null;
	}
	
	/**
	 * we are always happy
	 */
	@Override
	protected boolean isAllowed(Vodel child) {
		// Every child passes here; the root-only rule lives in the assertions in add.
		return true;
	}
}
