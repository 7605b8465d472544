/*
 * Labels and colours tool-tree rows by node style: customizeStyledLabel shows property, operator,
 * variable and help rows by plain name, taking their unselected text colour from getColor, and
 * passes every other style to the parent renderer.
 */
package eye.swing.common.screen.controltree;

import com.jidesoft.swing.StyledLabel;

import eye.swing.ColorService;
import eye.vodel.common.screen.controltree.ControlNode;

import java.awt.Color;

/**
 * Renders the tools: properties, operators and variables in the colours the
 * editor uses for them; formulas and categories as the control tree does.
 */
public class ToolTreeCellRenderer extends ControlTreeCellRenderer {

	@Override
	public void customizeStyledLabel(StyledLabel label, ControlNode value, boolean expanded) {
		switch (value.style) {
		case property:
		case institutionalProperty:
		case propertyRoot:
		case op:
		case institutionalOp:
		case opRoot:
		case var:
		case help:
		case helpRoot:
			label.setText(value.getName());
			// Help and helpRoot rows have no case in getColor, so their colour comes from the
			// parent renderer's getColor.
			setTextNonSelectionColor(getColor(value));
			setTextSelectionColor(ColorService.hyperlink);
			break;
		default:
			super.customizeStyledLabel(label, value, expanded);
		}
	}

	@Override
	public Color getColor(ControlNode value) {
		switch (value.style) {
		case property:
			return ColorService.editorPropRef;
		case institutionalProperty:
			return ColorService.institutionalPropRef;
		case propertyRoot:
			return ColorService.treePropCat;
		case op:
		// An operator category uses the same colour as its operators, unlike property categories.
		case opRoot:
			return ColorService.op;
		case institutionalOp:
			return ColorService.institutionalOp;
		case var:
			return ColorService.editorVarRef;
		default:
			return super.getColor(value);
		}
	}
}
