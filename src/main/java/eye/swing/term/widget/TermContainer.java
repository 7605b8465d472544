package eye.swing.term.widget;

import eye.swing.ColorService;
import eye.swing.EditableWrapper;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.EyePanel;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Grid-bag panel for one term. Top-line items run along a row from column START_GRID_X, and child
 * bodies sit on the rows below. focusableWrappers holds wrappers and child containers in focus
 * order.
 */
public class TermContainer extends EyePanel {

	private static final int SPACE_BETWEEN_CHILDREN = 10;

	public static final double MAX_EXPAND_WEIGHT = 10000000;
	public static final double MAY_EXPAND_WEIGHT = 1000;
	private static Border TERM_BORDER = new LineBorder(Color.decode("#888888"), 1);
	/**
	 * Columns start at 20 so that column 0 stays free for the start pad, left of everything.
	 * Vertical bodies use START_GRID_X for the var, START_GRID_X + 1 for the colon and
	 * START_GRID_X + 2 for the body.
	 */
	public final int START_GRID_X = 20;

	public final ArrayList<JComponent> focusableWrappers = new ArrayList<>();
	/** might not include all widgets that are local to this container; only those that have a start index in this container */
	public ArrayList<TermView> widgets = new ArrayList<>();

	public final GridBagConstraints style = new GridBagConstraints();
	private final List<TermContainer> bodies = new ArrayList<>();

	/** location of where we are placed within the parent */
	int parentY;
	int parentX;

	/** position of the entire parent row */
	int globalY;
	/** how many lines we span (1=only 1 line) */
	int logicalDepth = 1;

	/** whether our children will be put in the wrapper or not */
	Pos wrapperPos;

	public final TermVodel vodel;
	public final TermView owner;
	/** When a body is placed in the var spot, we just lie flat. The position of the var indicates what line we are on */
	public boolean supressFirstLine;

	public TermContainer(TermView owner) {
		this.owner = owner;
		this.vodel = owner.vodel;
		owner.setContainer(this);
		setLayout(new GridBagLayout());
		resetStyle();
		style.gridx = START_GRID_X;
		style.gridwidth = 1;
		style.gridy = 0;
		// resetStyle leaves gridx and gridy alone, so the starting cell set above survives this
		// second reset.
		resetStyle();
		ColorService.makeTransparent(this);
	}

	/**
	 * Puts a vertical child body on a new row, or on the current row when supressFirstLine is set.
	 * Its var and a ":" label go in the two columns before it.
	 */
	public void addBodyV(TermContainer target) {
		if (supressFirstLine) {
			// flat and on the same line as the var button
			supressFirstLine = false;
		}
		else {
			// new line to separate us
			style.gridy++;
		}
		style.insets.top = 3;
		style.insets.left = 0;
		style.insets.right = 0;
		style.insets.bottom = 2;
		if (target.owner.var == null) {
			// Without a var, only the first child gets a blank label in the var column; the body
			// then takes the rest of the row.
			if (target.owner.vodel.getIndex() == 0) {
				GridBagConstraints varStyle = createVarWrapper();
				JLabel beginPad = new JLabel();
				beginPad.setPreferredSize(new Dimension(Sizes.scale(START_GRID_X), Sizes.TERM_HEIGHT));
				super.add(beginPad, varStyle);
			}
			style.gridwidth = GridBagConstraints.REMAINDER;
		}
		else {
			GridBagConstraints varStyle = createVarWrapper();
			VarWrapper wrapper = new VarWrapper(target.owner.var);
			target.owner.var.setBorder(Styles.normalBorder);
			wrapper.verticalVar = true;
			wrapper.setOwner(target.owner);
			super.add(wrapper, varStyle);
			varStyle.gridx++;
			varStyle.weightx = 0;
			varStyle.anchor = GridBagConstraints.WEST;
			super.add(new DecorativeLabel(":", Styles.Fonts.op), varStyle);
		}

		// Applies in both branches, so the body always sits after the var and colon columns.
		style.gridx = START_GRID_X + 2; // leave space for var
		target.parentY = style.gridy;
		super.add(target, style);

		target.setBorder(TERM_BORDER);
	}

	/** could be an elementIndex, or a nameIndex or a varIndex */
	public void addChild(TermView term, TermView owner) {
		// The var is added to the top line first, so parentX below records the var's column. pack
		// later spans the body from there.
		term.var = new VarButton(term.vodel, term.getContainer());
		style.weightx = 1;
		addTop(term.var, owner); // var top, wherein we skip the whole container
		TermContainer container = term.getContainer();
		container.parentX = style.gridx;
		bodies.add(container);
	}

	/**
	 * Adds no var button; the body only records the current column.
	 */
	public void addVerticalChild(TermView term, TermView owner) {
		TermContainer container = term.getContainer();
		container.parentX = style.gridx;
		style.weightx = 1;
		bodies.add(container);
	}

	/**
	 * puts the var on the same line as the first child box (if there is one), or in the first box if a variable
	 */
	public GridBagConstraints createVarWrapper() {
		GridBagConstraints varStyle = new GridBagConstraints();
		varStyle.gridx = START_GRID_X;
		varStyle.gridy = style.gridy;
		varStyle.gridwidth = 1;
		varStyle.ipadx = 0;
		varStyle.ipady = 0;
		varStyle.anchor = GridBagConstraints.EAST;
		return varStyle;
	}

	public TermView createWidget(TermVodel childVodel) {
		TermView widget = new TermView(childVodel);
		widgets.add(widget);
		widget.setContainer(this);
		return widget;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (EditableWrapper.IGNORE_PAINT) {
			return d;
		}
		// insert space only for the var if there are elements after us
		// var handler should be using our preferred width if positioned below us
		if (owner != null) {
			if (owner.var != null) {
				if (!isVerticalChild()) {
					Dimension varD = owner.var.getParent().getPreferredSize();
					// Keeps this body at least as wide as the var's parent plus 10, so the var
					// placed above it fits.
					d.width = Math.max(d.width, varD.width + 10);
				}
			}
		}
		return d;
	}

	public TermContainer getTermContainerParent() {
		if (getParent() instanceof TermContainer) {
			return (TermContainer) getParent();
		}
		return null;
	}

	/** @param index
	 * @return the widget that is responsible for the character at index. */
	public TermView getWidgetFor(int index) {
		TermView last = null;
		for (TermView widget : widgets) {
			if (widget.startIndex > index) {
				break;
			}
			last = widget;
		}
		assert last != null;
		return last;
	}

	public boolean isRoot() {
		return vodel.isRootTerm();
	}

	public boolean isVertical() {
		return owner.vodel.verticalLayout;
	}

	public boolean isVerticalChild() {
		if (owner.vodel.getParent() instanceof TermVodel) {
			TermVodel parent = (TermVodel) owner.vodel.getParent();
			return parent.verticalLayout;
		}
		return false;
	}

	public void nextLine() {
		style.gridy++;
		style.gridx = START_GRID_X;
	}

	/** finish up each element and group them into lines (for focus purposes) */
	public void pack() {
		// Read before resetStyle, so this is the last column used by the top line.
		int maxIndex = style.gridx;
		updateTermWidgets();
		updateWrapperPos();
		resetStyle();
		if (bodies.size() > 0) {
			style.fill = GridBagConstraints.NONE;
			style.anchor = GridBagConstraints.NORTHWEST;
			addHackFirstAndLastRows(maxIndex);
			// Horizontal bodies share the row below the top line; vertical ones advance a row each
			// in addBodyV.
			if (!isVertical()) {
				style.gridy++;
			}
			for (int i = 0; i < bodies.size(); i++) {
				TermContainer container = bodies.get(i);
				int endCol = calcEnd(maxIndex, i);
				addBody(container, endCol);
			}
		}
	}

	/**
	 * Replaces the EmptyBorder of each parent, zeroing only the facing side. Both parents must be
	 * ItemWrappers or the cast fails.
	 */
	public void pushTogether(JComponent a, JComponent b) {
		// knock off all the space
		if (a != null) {
			ItemWrapper aParent = (ItemWrapper) a.getParent();
			if (aParent.getBorder() instanceof EmptyBorder) {
				Insets aBorder = ((EmptyBorder) aParent.getBorder()).getBorderInsets();
				aBorder = (Insets) aBorder.clone();
				aBorder.right = 0;
				aParent.setBorder(new EmptyBorder(aBorder));
			}
		}
		if (b != null) {
			ItemWrapper bParent = (ItemWrapper) b.getParent();
			if (bParent.getBorder() instanceof EmptyBorder) {
				Insets bBorder = ((EmptyBorder) bParent.getBorder()).getBorderInsets();
				bBorder = (Insets) bBorder.clone();
				bBorder.left = 0;
				bParent.setBorder(new EmptyBorder(bBorder));
			}
		}
	}

	public void rerender() {
		owner.rerender();
	}

	/** not to be confused with cleanup */
	public void reset() {
		removeAll();
		style.gridy = 0;
		bodies.clear();
		resetStyle();
		assert bodies.size() == 0;
		focusableWrappers.clear();
		widgets.clear();
		resetStyle();
		style.gridx = START_GRID_X;
	}

	/**
	 * Leaves gridx, gridy and insets.top and insets.bottom unchanged, so insets set in addBodyV
	 * persist.
	 */
	public void resetStyle() {
		style.anchor = GridBagConstraints.NORTHWEST;
		style.fill = GridBagConstraints.BOTH;
		style.gridwidth = 1;
		style.weightx = 100;
		style.insets.right = 0;
		style.insets.left = 0;
		style.ipadx = 0;
		style.ipady = 0;
		style.weighty = 10;
		wrapperPos = Pos.middle;
	}

	@Override
	public String toString() {
		return vodel + " container";
	}

	ItemWrapper addTop(JComponent component, TermView owner) {
		// A vertical term starts each top item at START_GRID_X with a 100-column span and no
		// stretch; otherwise items take the next column.
		if (owner.vodel.verticalLayout) {
			style.gridwidth = 100;
			style.weightx = 0;
			style.ipadx = 15;
			style.fill = GridBagConstraints.NONE;
			style.anchor = GridBagConstraints.LINE_START;
			style.gridx = START_GRID_X;
		}
		else {
			style.gridx++;
		}
		ItemWrapper wrapper = addTopAux(component, owner);
		if (component instanceof DecorativeLabel) {
			// allow this widget to be dragged
			component.setTransferHandler(new TermTransferHandler(component, vodel));
		}
		resetStyle();
		return wrapper;
	}

	private void addBody(TermContainer target, int end) {
		int start = target.parentX;
		if (target.isVerticalChild()) {
			addBodyV(target);
		}
		else {
			style.gridx = start;
			style.insets.right = SPACE_BETWEEN_CHILDREN;
			// A body spans from its own column to end. With parentX 22 and the next body at 25,
			// end is 24 and gridwidth is 3.
			style.gridwidth = end - start + 1;
			target.parentY = style.gridy;
			super.add(target, style);
		}
		// Depth counts the rows up to the child plus the child's own depth: a 2-line child on row
		// 1 gives 3.
		logicalDepth = Math.max(logicalDepth, target.logicalDepth + style.gridy);
		focusableWrappers.add(target);
	}

	private void addHackFirstAndLastRows(int maxIndex) {
		// expand out the first and last elements so we can control the height
		style.weightx = MAX_EXPAND_WEIGHT;
		style.gridx = maxIndex + 1;
		JLabel endPad = new JLabel();
		endPad.setPreferredSize(new Dimension(0, Sizes.TERM_HEIGHT));
		super.add(endPad, style);
		style.gridx = 0;
		JLabel startPad = new JLabel("");
		startPad.setPreferredSize(new Dimension(0, Sizes.TERM_HEIGHT));
		super.add(startPad, style);
	}

	private ItemWrapper addTopAux(JComponent target, TermView owner) {
		ItemWrapper wrapper;
		if (target instanceof VarButton) {
			wrapper = new VarWrapper((VarButton) target);
			// vars are responsible for their own coloration
			focusableWrappers.add(wrapper);
		}
		else if (target instanceof TermButton) {
			wrapper = new TermWrapper((TermButton) target);
			focusableWrappers.add(wrapper);
		}
		else {
			wrapper = new ItemWrapper(target);
		}
		wrapper.setOwner(owner);
		super.add(wrapper, style);
		wrapper.gridX = style.gridx;
		wrapper.gridY = style.gridy;
		return wrapper;
	}

	private int calcEnd(int maxIndex, int index) {
		int endCol;
		// The last body reaches past the end pad at maxIndex + 1. The others stop just before the
		// next body, which assumes bodies are in column order.
		if (index == bodies.size() - 1) {
			endCol = maxIndex + 5;
		}
		else {
			endCol = bodies.get(index + 1).parentX - 1;
		}
		return endCol;
	}

	/**
	 * Each widget ends where the next starts, and the last ends at the wrapper count. Starts 0, 2
	 * and 5 with 8 wrappers give ends 2, 5 and 8.
	 */
	private void updateTermWidgets() {
		if (widgets.size() > 0) {
			TermView previous = null;
			for (int i = 0; i < widgets.size(); i++) {
				TermView current = widgets.get(i);
				if (previous != null) {
					previous.endIndex = current.startIndex;
				}
				previous = current;
			}
			previous.endIndex = focusableWrappers.size();
		}
	}

	private void updateWrapperPos() {
		// too hard to get this exactly right for vertical boxes
		if (isVerticalChild() && bodies.size() == 0) {
			return;
		}
		if (vodel.isLocal() && !vodel.isVarRoot()) {
			return;
		}
		// Marks each wrapper alone, first, last or middle on its grid row by comparing gridY with
		// the previous and next component.
		int count = getComponentCount();
		ItemWrapper curWrapper = null;
		// whether the current wrapper is the first on its line
		boolean first;
		int gridY = -1;
		for (int i = 0; i < count; i++) {
			if (getComponent(i) instanceof ItemWrapper) {
				boolean last = (i == count - 1);
				curWrapper = ((ItemWrapper) getComponent(i));
				first = curWrapper.gridY != gridY;
				if (first) {
					gridY = curWrapper.gridY;
				}
				if (!last) {
					ItemWrapper nextWrapper = ((ItemWrapper) getComponent(i + 1));
					last = nextWrapper.gridY != gridY;
				}
				if (first && last) {
					curWrapper.setPos(Pos.only);
				}
				else if (first) {
					curWrapper.setPos(Pos.first);
				}
				else if (last) {
					curWrapper.setPos(Pos.last);
				}
				else {
					curWrapper.setPos(Pos.middle);
				}
				first = false;
			}
		}
	}

	public static enum Pos {
		first,
		middle,
		last,
		only;

		public boolean isLast() {
			// A lone item also counts as last.
			return this == last || this == only;
		}
	}

}
