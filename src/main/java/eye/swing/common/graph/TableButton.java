/*
 * Option button whose label is the column currently stored in a text-box vodel. Its choices are
 * built once in the constructor from the table's columns. Clicking opens a PickDialog of those
 * choices, and run stores the chosen column name and passes its index to the subclass through
 * select.
 */
package eye.swing.common.graph;

import eye.swing.ColorService;
import eye.swing.Styles;
import eye.swing.common.OptionButton;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.vodel.common.TextBoxVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Overlays a panel of buttons showing all table choices
 * 
 */
public abstract class TableButton extends OptionButton {

	private final EyeTableModel table;

	@SuppressWarnings("unchecked")
	TableButton(EyeTableModel table, TextBoxVodel optionBox, boolean useAllVars,
			boolean useAllTypes) {
		this.table = table;
		this.vodel = optionBox;
		updateLabel();

		options = new ArrayList<>();

		useBoxStyle(Color.decode(ColorService.mapToolbarLabel));
		setFont(Styles.Fonts.block);
		setForeground(ColorService.hyperlink);

		// A column is offered only if it passes both tests: it is Float unless useAllTypes is set,
		// and it is scaled unless useAllVars is set. With both false, an unscaled Float column is
		// left out.
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (useAllTypes || table.getColumnType(i) == EyeType.Float) {
				if (useAllVars || table.isScaled(i)) {
					options.add(table.getColumnName(i));
				}
			}
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new PickDialog().display();
	}

	/**
	 * Stores the name with the true flag, then tells the subclass the column index.
	 */
	@Override
	public boolean run(String option) {
		int col = table.findColumn(option);
		vodel.setValue(option, true);

		select(col);
		return true;
	}

	@Override
	protected String getOptionLabel(String value) {
		return table.getColumnLabel(table.findColumn(value));
	}

	protected abstract void select(int column);

	@Override
	protected void updateLabel() {
		String text = getOptionLabel(vodel.getValue());
		// A label with markup such as "P<sub>E</sub>" gets an "<HTML>" prefix so Swing renders it
		// as HTML.
		if (!text.contains("<HTML>") && text.contains("<") && text.contains(">")) {
			text = "<HTML>" + text;
		}
		setText(text);
		int col = table.findColumn(vodel.getValue());
		// Uses a darker shade of the column's own colour, or of the action colour when the column
		// has none.
		String colColor = ColorService.get().getHTMLColor(table.getTable(), col);
		if (colColor == null) {
			setForeground(ColorService.action.darker());
		} else {

			setForeground(Color.decode(colColor).darker());
		}
	}

}
