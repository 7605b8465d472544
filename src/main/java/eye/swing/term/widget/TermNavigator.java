/*
 * Builds the keyboard navigation links between term buttons and serves them as a Swing focus
 * traversal policy. visit resets the shared per-pass state, then runs four walks over the
 * focusableWrappers tree in a fixed order: tabVisit sets previous/next, globalPosition sets global
 * line numbers and the first box on each line, arrowVisit sets up/down/left/right, and
 * fillInArrows fills remaining gaps and grid jumps. The order matters: arrowVisit reads the
 * globalY and firstBox values written by globalPosition, and fillInArrows builds on the links from
 * arrowVisit. While DISABLE is true the policy methods return fixed components and ignore these
 * links.
 */
package eye.swing.term.widget;

import eye.swing.S;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.WeightedGridOp;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;

import javax.swing.JComponent;

public class TermNavigator extends FocusTraversalPolicy {

	/**
	 * Size of the per-line arrays; every global line index used during a visit, including the line
	 * below the last one, must stay below this.
	 */
	private static final int MAX_TERM_LENGTH = 1000;
	public static boolean DEBUG;
	/**
	 * True by default, so the policy methods return the container, the given component or S.root
	 * instead of using the links.
	 */
	public static boolean DISABLE = true;
	/**
	 * Most recent input button seen by tabVisit; it becomes the previous link of each button that
	 * follows.
	 */
	private JComponent previous;

	/** place to collect all the previous elements so we can update with the path forward */
	private final ArrayList<TermButton> waitingForNext = new ArrayList<>();
	/** the last TERM_BOX to pass through the given Y. */
	TermButton[] lastBox = new TermButton[MAX_TERM_LENGTH]; // TODO: make this a list
	/** the first TERM_BOX to pass through the given Y. */
	TermButton[] firstBox = new TermButton[MAX_TERM_LENGTH]; // TODO: make this a list
	/** current offset. If terms are stacked below terms this value is incremented by y-y_offset. */
	int globalY;
	int globalX;

	public TermNavigator() {
		// DEBUG is static, so each new navigator switches it off for all of them.
		DEBUG = false;
	}

	/**
	 * Depth-first search for the next wrapper at or after startFrom, optionally only input
	 * buttons. When this container is exhausted it climbs to the parent and continues just after
	 * this container, e.g. a container at index 2 of its parent resumes there at index 3; null
	 * means the root's end was reached.
	 */
	public static TermWrapper get(TermContainer container, int startFrom, boolean inputOnly) {
		ArrayList<JComponent> list = container.focusableWrappers;
		for (int i = startFrom; i < list.size(); i++) {
			TermWrapper next;
			JComponent nextWidget = list.get(i);
			if (nextWidget instanceof TermContainer){
				// The nested call climbs back out when the child has nothing suitable, so its
				// result can lie after the child; null only comes back once the root's end is
				// reached.
				next = get((TermContainer) nextWidget, 0, inputOnly);
			}
			else {
				next = (TermWrapper) nextWidget;
			}
			if (next == null) {
				continue;
			}
			if (inputOnly && !next.content.isInput()) {
				continue;
			}
			else {
				return next;
			}
		}
		// bumped the end
		if (container.isRoot()) {
			return null;
		}
		TermContainer grandParent = container.getTermContainerParent();
		int ownerPos = grandParent.focusableWrappers.indexOf(container);
		return get(grandParent, ownerPos + 1, inputOnly);
	}

	public static void visit(TermContainer container) {
		// Containers whose vodel is not under the current page are left untouched.
		if (!container.vodel.isDescendantOf(Env.getPage())) {
			return;
		}
		FocusTraversalPolicy proto = container.isFocusCycleRoot() ? container.getFocusTraversalPolicy()
			: container.getFocusCycleRootAncestor().getFocusTraversalPolicy();
		assert proto instanceof TermNavigator : "While does " + container
			+ " not part of the term navigation";
		TermNavigator nav = (TermNavigator) proto;
		nav.previous = null;
		nav.waitingForNext.clear();
		// Fresh arrays keep line entries from an earlier visit from leaking into this one.
		nav.lastBox = new TermButton[MAX_TERM_LENGTH];
		nav.firstBox = new TermButton[MAX_TERM_LENGTH];
		nav.globalY = 0;
		nav.tabVisit(container);
		nav.globalPosition(container);
		nav.arrowVisit(container);
		nav.fillInArrows(container);
	}

	private static TermContainer getContainer(Container container) {
		// Callers must pass a component inside a TermContainer, otherwise the walk runs past the
		// top of the hierarchy.
		while (!(container instanceof TermContainer)) {
			container = container.getParent();
		}
		return (TermContainer) container;
	}

	@Override
	public Component getComponentAfter(Container arg0, Component arg1) {
		if (DISABLE) {
			return arg0;
		}
		Log.fine("after " + arg1
			 + " is focusable:" + S.isAllowFocus(), "focus");
		if (!S.isAllowFocus()) {
			return null;
		}
		TermButton button = getButton(arg1);
		return button.next;
	}

	@Override
	public Component getComponentBefore(Container arg0, Component arg1) {
		if (DISABLE) {
			return arg1;
		}
		if (!S.isAllowFocus()) {
			return null;
		}
		Log.fine("before " + arg1, "focus");
		TermButton button = getButton(arg1);
		return button.previous;
	}

	@Override
	public Component getDefaultComponent(Container aContainer) {
		if (DISABLE) {
			return S.root;
		}
		Log.fine("Default component of  " + aContainer, "focus");
		if (!S.isAllowFocus()) {
			return null;
		}
		// The default is the first input button found from the start of the enclosing term
		// container.
		TermWrapper focusOn = get(getContainer(aContainer), 0, true);
		if (focusOn != null) {
			return focusOn.content;
		}
		return null;
	}

	@Override
	public Component getFirstComponent(Container container) {
		if (DISABLE) {
			return S.root;
		}
		if (!S.isAllowFocus()) {
			return null;
		}
		Log.fine("First component of  " + container, "focus");
		return getDefaultComponent(container);
	}

	@Override
	public Component getLastComponent(Container arg0) {
		if (DISABLE) {
			return S.root;
		}
		if (!S.isAllowFocus()) {
			return null;
		}
		Log.fine("last " + arg0, "focus");
		return null;
	}

	TermButton getButton(Component component) {
		Component next = component;
		while (true) {
			if (component == null) {
				throw new IllegalStateException(component + " was no supported in the tab ordering");
			}
			else if (next instanceof TermButton) {
				return (TermButton) next;
			}
			else if (next instanceof TermWrapper) {
				return ((TermWrapper) next).content;
			}
			else if (next instanceof TermContainer) {
				return get((TermContainer) next, 0, true).content;
			}
			else {
				next = next.getParent();
			}
		}
	}

	/**
	 * Links each button to its up, down, left and right neighbours. Up points to the var of the owning term if there
	 * is one, otherwise to the first box on the line above; left and right link the focusable boxes on the same line.
	 */
	private void arrowVisit(TermContainer container) {
		TermButton up = null;
		int yPos = container.globalY;
		// Vertical children do not point up at their owner's var; they use the line above instead.
		if (container.owner.var != null  && !container.isVerticalChild()) {
			up = container.owner.var;
		}
		else if (yPos > 0) {
			// not vertical child and not var; get the first box on the line above
			up = firstBox[yPos - 1];
		}
		for (JComponent component : container.focusableWrappers) {
			if (component instanceof TermWrapper) {
				TermWrapper wrapper = (TermWrapper) component;
				TermButton button = wrapper.content;
				button.up = up;
				// Only the first button found under a given up button claims its down link; later
				// ones do not overwrite it.
				if (up != null && up.down == null) {
					up.down = button;
				}
				if (button instanceof VarButton) {
					// A var's down always leads into its own term, replacing any down set from
					// above.
					button.down = button.owner.getPrimaryButton();
				}
				// lastBox holds the last focusable button on this line, linked in both directions;
				// a non-focusable button still gets a left link but is not recorded, so the next
				// button skips it.
				TermButton left = lastBox[yPos];
				button.left = left;
				if (left != null) {
					left.right = button;
				}
				if (button.isFocusable()) {
					// you can only go left to focusable things
					lastBox[yPos] = button;
				}
			}
			else if (component instanceof TermContainer) {
				arrowVisit((TermContainer) component);
			}
		}
	}

	private void fillInArrows(TermContainer container) {
		int yPos = container.globalY;
		// Fallback down target: the first box on the line below this container's line.
		TermButton south = firstBox[yPos + 1];
		for (JComponent component : container.focusableWrappers) {
			if (component instanceof TermWrapper) {
				TermWrapper wrapper = (TermWrapper) component;
				TermButton button = wrapper.content;
				// Buttons under a var borrow the var's horizontal neighbours where they have none.
				if (button.up instanceof VarButton) {
					if (button.left == null) {
						button.left = ((VarButton) button.up).left;
					}
					if (button.right == null) {
						button.right = ((VarButton) button.up).right;
					}
				}
				if (button.down == null) {
					button.down = south;
				}
			}
			else if (component instanceof TermContainer) {
				fillInArrows((TermContainer) component);
			}
		}
		// The grid pass runs after child containers are filled, and a button reaches it with down
		// still null only when south was null.
		if (container.vodel.op instanceof WeightedGridOp) {
			for (JComponent component : container.focusableWrappers) {
				if (component instanceof TermWrapper) {
					TermWrapper wrapper = (TermWrapper) component;
					TermButton button = wrapper.content;
					if (button.down == null) {
						TermVodel grid = container.vodel;
						// jump immediately into the grid
						if (wrapper.vodel == grid) {
							// The grid's own button drops into the first cell of the first row.
							TermVodel firstChild = grid.getChild(0).getChild(0);
							TermView firstWidget = (TermView) firstChild.getWidget();
							TermButton downButton = firstWidget.getPrimaryButton();
							button.down = downButton;
						}
						else {
							TermVodel cell = (TermVodel) wrapper.vodel;
							// Climb from the cell until its parent is a row, then link to the
							// cells above and below in the same column; e.g. row 2, column 1 links
							// up to (1,1) and down to (3,1) when they exist.
							while (true) {
								TermVodel row = (TermVodel) cell.getParent();
								if (row.op instanceof WeightedGridOp.AbstractRowOp) {
									int index = cell.getIndex();
									int rowIndex = row.getIndex();
									TermVodel up = Ops.WEIGHTED_GRID.getCell(grid, rowIndex - 1, index);
									TermVodel down = Ops.WEIGHTED_GRID.getCell(grid, rowIndex + 1, index);
									if (down != null) {
										TermView view = (TermView) down.getWidget();
										button.down = view.getPrimaryButton();
									}
									if (up != null) {
										TermView view = (TermView) up.getWidget();
										button.up = view.getPrimaryButton();
									}
									break;
								}
								cell = row;
							}
						}
					}
				}
			}
		}
	}

	private void globalPosition(TermContainer container) {
		boolean vertical = container.isVertical();
		int y = container.globalY;
		for (JComponent component : container.focusableWrappers) {
			if (component instanceof TermWrapper) {
				TermWrapper wrapper = (TermWrapper) component;
				// A wrapper's global line is its container's line plus its own grid row, while
				// firstBox is keyed by the container's line.
				wrapper.globalY = y + wrapper.gridY;
				if (firstBox[y] == null) {
					// out first element will be the contender
					firstBox[y] = wrapper.content;
				}
			}
			else if (component instanceof TermContainer) {
				TermContainer child = (TermContainer) component;
				child.globalY = y + child.parentY;
				if (vertical) {
					// skip down on the next iteration
					y = y +  child.logicalDepth - 1;
				}
				globalPosition(child);
			}
			else {
				throw new IllegalStateException("Why is a component of type " + component.getClass().getSimpleName()
					+ " in the focusable list?");
			}
		}
	}

	private void tabVisit(TermContainer container) {
		for (JComponent component : container.focusableWrappers) {
			if (component instanceof TermWrapper) {
				TermButton next  = ((TermWrapper) component).content;
				next.previous = previous;
				// Input buttons resolve every waiting button's next link, including the previous
				// input; e.g. input A, label B, input C gives A.next and B.next = C, and
				// B.previous and C.previous = A.
				if (next.isInput()) {
					for (TermButton waiting : waitingForNext) {
						waiting.next = next;
					}
					waitingForNext.clear();
					previous = next;
				}
				waitingForNext.add(next);
			}
			else if (component instanceof TermContainer) {
				tabVisit((TermContainer) component);
			}
			else {
				throw new IllegalStateException("Why is a component of type " + component.getClass().getSimpleName()
					+ " in the focusable list?");
			}
		}
	}
}
