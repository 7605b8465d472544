/*
 * Renders each node of a control tree as a JIDE styled label, choosing text, fonts, colors and
 * icons from the node's style, its depth and whether it is selected or expanded. Icons are scaled
 * once in the constructor. The overridden customizeStyledLabel stores selection and level in
 * fields first, then calls customizeFont and the public overload. Those methods, getColor and both
 * setIcon helpers read the fields, so the fields must be set before any of them runs.
 */
package eye.swing.common.screen.controltree;

import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.tree.StyledTreeCellRenderer;

import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.ExceptionUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingConstants;

public class ControlTreeCellRenderer extends StyledTreeCellRenderer {
	private final StyleRange title;
		private final StyleRange selectedStyle;
	private final StyleRange unselected;
	/**
	 * Not final because setActionIcon can swap these icons after construction.
	 */
	private ImageIcon action; 
	private ImageIcon actionBigIcon;
	private final ImageIcon plus, minus, plusBigIcon, minusBigIcon, watchlist,
			tradingModel, stockPick, pickFilter, watchlistBig, tradingModelBig, stockPickBig,
			pickFilterBig, macro, macroBig, course, courseBig, plusLittle,
			minusLittle;
	/**
	 * Per-cell state, overwritten at the start of each render call because one renderer instance
	 * paints every row.
	 */
	private boolean isSelected;
	protected boolean isFirstLevel;
	protected boolean isSecondLevel;

	public ControlTreeCellRenderer() {
		final String DOWN_PATH = "lib/images/icons8-chevron-down-24.png";
		final String RIGHT_PATH = "lib/images/icons8-chevron-right-24.png";
		selectedStyle = new StyleRange(Font.BOLD);
		unselected = new StyleRange(Font.PLAIN);
		title = new StyleRange(ColorService.decorative);
		setActionIcon("lib/images/star210.png");
		plus = ImageUtil.getScaledIcon(RIGHT_PATH, 14, 13);
		minus = ImageUtil.getScaledIcon(DOWN_PATH, 13, 13);
		plusLittle = ImageUtil.getScaledIcon(RIGHT_PATH, 10, 10);
		minusLittle = ImageUtil.getScaledIcon(DOWN_PATH, 10, 10);
		plusBigIcon = ImageUtil.getScaledIcon(RIGHT_PATH, 18, 18);
		minusBigIcon = ImageUtil.getScaledIcon(DOWN_PATH, 18, 18);
		watchlist = ImageUtil.getScaledIcon("lib/images/watchlist.png", 20, 20);
		tradingModel = ImageUtil.getScaledIcon("lib/images/tradingModel.png",
				20, 20);
		pickFilter = ImageUtil.getScaledIcon("lib/images/pickFilter.png", 20,
				20);
		stockPick = ImageUtil.getScaledIcon("lib/images/stockPick.png", 20, 20);
		macro = ImageUtil.getScaledIcon("lib/images/macro.png", 20, 20);
		watchlistBig = ImageUtil
				.getScaledIcon("lib/images/watchlist.png", 24, 24);
		tradingModelBig = ImageUtil.getScaledIcon("lib/images/tradingModel.png",
				24, 24);
		pickFilterBig = ImageUtil.getScaledIcon("lib/images/pickFilter.png",
				24, 24);
		stockPickBig = ImageUtil
				.getScaledIcon("lib/images/stockPick.png", 24, 24);
		macroBig = ImageUtil.getScaledIcon("lib/images/macro.png", 24, 24);
		courseBig = ImageUtil.getScaledIcon("lib/images/course.png", 24, 24);
		course = ImageUtil.getScaledIcon("lib/images/course.png", 20, 20);

		setVerticalTextPosition(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
		// A transparent selection background, together with setOpaque(false), leaves the tree
		// background visible behind selected rows.
		setBackgroundSelectionColor(ColorService.transparent); 
		setTextSelectionColor(ColorService.Tree.selection);
		setFont(Styles.Fonts.treeItem);
		Dimension labelSize = new Dimension();
		labelSize.width = Sizes.CONTROL_TREE_NODE_WIDTH + 50;
		labelSize.height = Sizes.CONTROL_TREE_NODE_HEIGHT;
		setPreferredSize(labelSize);   
	
	
		setOpaque(false);
		
	}

	
	/**
	 * Icons are set on this renderer through the setIcon helpers, not on label. This matches only
	 * because the override passes this as label. For non-leaf nodes, a style icon set here
	 * replaces the chevron chosen earlier.
	 */
	public void customizeStyledLabel(StyledLabel label, ControlNode value, boolean expanded) {
		label.setText(value.getName());
		switch (value.style) {
		case action:			
			setIcon(action, actionBigIcon);
			break;
		case watchlist:
			setIcon(watchlist, watchlistBig);
			break;
		case tradingModel:
			setIcon(tradingModel, tradingModelBig);
			break;
		case stockPick:
			setIcon(stockPick, stockPickBig);
			break;
		case pickFilter:
		case portfolio:
			setIcon(pickFilter, pickFilterBig);
			break;
		case macro:
			setIcon(macro, macroBig);
			break;
		case course:
		case homework:
			// Without a break, course and homework continue into the actionRoot case and may also
			// get summary text.
			setIcon(course, courseBig);
		case actionRoot:	
			// Summary text applies only to typed, non-leaf nodes. First-level nodes keep it when
			// expanded; deeper nodes only while collapsed.
			if (value.getType() == null || value.isLeaf() || (!value.isFirstLevel() && expanded)) {
				break;
			}
			// The summary is computed once and cached on the node. For example, name "Tech" with
			// short label "Stock" gives "Tech Stocks", while a name that already contains the
			// label is used as is.
			if (value.closedContent == null) {
				if (value.getName().contains(value.getType().shortLabel())) {
					value.closedContent = value.getName();
				} else {
					value.closedContent = value.getName() + " "
							+ value.getType().shortLabel() + "s";
				}				
			}
			label.setText(value.closedContent);			
			break;
		case var:
			setIcon(null, null);
			break;
		case Root:
			break;			
		default:
			throw ExceptionUtil.throwUnsupported(value.style);
		}
		Color color = getColor(value);
		setTextNonSelectionColor(color);  
		setTextSelectionColor(ColorService.hyperlink);  		
	}


	/**
	 * The actionRoot colors depend on the level fields, so this is only valid after the override
	 * has set them for the current node.
	 */
	public Color getColor(ControlNode value) {
		switch (value.style) {		
		case actionRoot:	
			if (isFirstLevel) {
				return ColorService.treeCat1;
			} else if (isSecondLevel) {
				return ColorService.treeCat2;
			}
			return ColorService.treeCat3;
		default:
			return Color.black;
		}
	}
	
	/**
	 * The 12-pixel icon is shown when unselected and the 16-pixel one when selected, through the
	 * two-argument setIcon.
	 */
	public void setActionIcon(String url) {
		action = ImageUtil.getScaledIcon(url, 12, 12);
		actionBigIcon = ImageUtil.getScaledIcon(url, 16, 16);
	}

	@Override
	protected void customizeStyledLabel(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		isSelected = sel;
		// Clears the icon left over from the previously painted row, so a leaf with no style icon
		// shows none.
		setIcon(null);

		ControlNode node = (ControlNode) value;
		isFirstLevel = node.isFirstLevel();
		isSecondLevel = node.isSecondLevel();
		// Only non-leaf nodes get the title style and an expand/collapse chevron; expanded shows
		// the down chevron.
		if (!leaf) { 
			addStyleRange(title);		
			if (expanded) {
				setIcon(minus, minusBigIcon, minusLittle);
			} else {
				setIcon(plus, plusBigIcon, plusLittle);
			}
			setBorder(null);
		}   
		customizeFont(sel, node);
		customizeStyledLabel(this, node, expanded);
		
		// The bold or plain range is added last, after the node's own text has been set.
		if (sel) {
			addStyleRange(selectedStyle);
		} else {
			addStyleRange(unselected);
		}
	}

	private void customizeFont(boolean sel, ControlNode node) {
		if (sel) {
			setFont(Styles.Fonts.selectedTreeItem);
		} else {
			assert node.style != null : "Why does " + node + " not have a style?";
			// Handles a missing style when assertions are disabled.
			if (node.style == null) {
				setFont(Styles.Fonts.treeItem);
				return;
			}
			// Tested before isRoot, so propertyRoot always gets the plain item font whatever
			// isRoot returns for it.
			if (node.style == ControlTreeVodel.Style.propertyRoot) {
				setFont(Styles.Fonts.treeItem);
			} else if (node.style.isRoot()) {
				if (isFirstLevel) {
					setFont(Styles.Fonts.treeCat1);
				} else if (isSecondLevel) {
					setFont(Styles.Fonts.treeCat2);
				} else {
					setFont(Styles.Fonts.treeCat3);
				}
			} else {
				setFont(Styles.Fonts.treeItem);
			}
		}
	}


	/**
	 * Two-size choice for style icons: the larger icon when selected, otherwise the smaller one.
	 */
	private void setIcon(ImageIcon little, ImageIcon big) {
		if (isSelected) {
			setIcon(big);
		} else {
			setIcon(little);
		}
	}

	/**
	 * Three-size choice for chevrons: 18 px when selected, about 13 px on the first level, and 10
	 * px on deeper levels.
	 */
	private void setIcon(ImageIcon normal, ImageIcon big, ImageIcon little) {
		if (isSelected) {
			setIcon(big);
		} else if (isFirstLevel) {
			setIcon(normal);
		} else {
			setIcon(little);
		}
	}
	
}
