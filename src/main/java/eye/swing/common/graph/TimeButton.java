/*
 * Base for time-chart option buttons whose caption follows a text-box vodel: the label is redrawn
 * on each value change and once at construction. A click opens a PickDialog over options, or
 * throws a UserException when options is empty. Subclasses build options by calling addTerms
 * first, since it replaces the list, then addAllVars or addScaledVars to append column names from
 * the view's source table.
 */
package eye.swing.common.graph;

import eye.client.yaml.TimeTableModel;
import eye.swing.common.OptionButton;
import eye.transfer.EyeTableModel;
import eye.util.UserException;
import eye.vodel.common.TextBoxVodel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Superclass of the option buttons used by time charts
 */
public abstract class TimeButton extends OptionButton {
	protected TimeChartView view;
	protected TimeChartSlave slave;

	public TimeButton(TextBoxVodel vodel, TimeChartSlave slave, String caption,
			TimeChartView view) {
		this.vodel = vodel;
		this.slave = slave;
		this.view = view;
		vodel.addValueChangeHandler(e -> {
			updateLabel();
		});
		setButtonStyle(3);
		// Runs during the superclass constructor, so a subclass updateLabel sees its own fields
		// not yet initialized.
		updateLabel();
	}

	@Override
	public final void actionPerformed(ActionEvent target) {
		if (options.size() == 0) {
			throw new UserException("There are no valid options", false);
		}
		new PickDialog().display();
	}

	@Override
	public String getOptionLabel(String option) {
		assert option != null;
		return EyeTableModel.formatColumnLabel(option);
	}

	@Override
	abstract public boolean run(String option);

	protected void addAllVars() {
		for (int col : view.vodel.getColumns()) {
			String varName = view.vodel.getSource().getColumnName(col);
			assert varName != null;
			options.add(varName);
		}
	}

	protected void addScaledVars() {
		TimeTableModel tableModel = view.vodel.getSource();
		for (int col : view.vodel.getColumns()) {
			// Only columns the table model reports as scaled become options.
			if (tableModel.isScaled(col)) {
				String varName = view.vodel.getSource().getColumnName(col);
				assert varName != null;
				options.add(varName);

			}
		}
	}

	protected void addTerms() {
		options = new ArrayList();
	}

	@Override
	protected boolean isOnlyCombo() {
		return true;
	}

	@Override
	protected void onSelected(String value) {
	}

	@Override
	abstract protected void updateLabel();
}
