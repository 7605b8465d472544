/*
 * Shows the view's source table model in a sortable table widget. onDataInit builds the widget
 * once, with a header renderer that shows readable labels and tooltips and with preset widths for
 * some columns, and installs it as the slave's content. update then only swaps in a new model when
 * createTableModel returns a different instance, and calls the updateDisplayColumns hook.
 * Subclasses can supply another model through createTableModel or add controls through
 * customizeHeader.
 */
package eye.swing.common.graph;

import com.jidesoft.grid.SortableTable;

import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.common.DataSlave;
import eye.swing.table.EyeTableHeaderRenderer;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.util.collection.ListUtil;
import eye.vodel.term.TermVodel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.layout.CC;

public class TimeTableSlave extends TimeChartSlave implements DataSlave.IsTableSlave {

	protected EyeTableWidget tableWidget;

	public TimeTableSlave(final TimeChartView view) {
		super(view, view.vodel.getLabel() + " Table", "table-icon");
		// Only this constructor turns debug controls off and leaves the dock out of export.
		DEBUG = false;
		dock.includedInExport = false;
	}

	public TimeTableSlave(final TimeChartView view, String title, String icon) {
		super(view, title, icon);
	}

	@Override
	public EyeTableWidget getTableWidget() {
		return tableWidget;
	}

	@Override
	public void update() {
		if (tableWidget == null) {
			// When assertions are off, the widget is built here instead, so update still works.
			assert false : this + " should not get to upate without a tableWidget";
			onDataInit();
		}
		EyeTableModel model = createTableModel();
		// The identity check keeps the widget from being reset when the same model comes back.
		if (model != tableWidget.getSource()) {
			tableWidget.setModel(model);
		}
		// This calls the slave's empty hook, not the widget's column-width override.
		updateDisplayColumns();
	}

	protected EyeTableModel createTableModel() {
		return getSource();
	}

	protected MigPanel customizeHeader(MigPanel header) {
		if (DEBUG) {
			header.add(new EyeButton("reload") {

				@Override
				public void actionPerformed(ActionEvent e) {
					TimeTableSlave.this.update();

				}

			}, new CC().dockEast());
		}
		return header;
	}

	@Override
	protected String getCatName() {
		return "table";
	}

	@Override
	protected final EyeTableModel getSource() {
		return view.getVodel().getSource();
	}

	@Override
	protected void noResults() {

	}

	@Override
	protected void onDataInit() {
		dock.removeScroller();

		EyeTableModel tableModel = createTableModel();
		// Column 0's name is passed to the widget as one of its arguments.
		tableWidget = new EyeTableWidget(tableModel, null, null, tableModel
				.getColumnName(0)) {
			@Override
			protected EyeTableHeaderRenderer createHeaderRenderer() {
				return new TimeHeaderRenderer(this);
			}

			@Override
			protected void updateDisplayColumns() {
				// The widths are set after the superclass's column setup. Identifiers are cast to
				// String and matched exactly; other columns keep their widths.
				super.updateDisplayColumns();

				SortableTable table = getBodyTable();
				TableColumnModel colModel = table.getColumnModel();
				for (int i = 0; i < colModel.getColumnCount(); i++) {
					TableColumn col = colModel.getColumn(i);
					String id = (String) col.getIdentifier();
					switch (id) {
					case "Ticker":
						col.setPreferredWidth(Sizes.scale(80));
						break;
					case "Company":
						// fall through
					case "Sector":
						// fall through
					case "Industry":
						col.setPreferredWidth(Sizes.scale(130));
						break;
					default:
						break;
					}
				}
			}
		};
		// The hidden columns come from getHiddenColumns.
		tableWidget.setHiddenColumns(getHiddenColumns());
		customizeHeader(tableWidget.header);
		content = tableWidget;
		add(content);

	}

	@Override
	protected void onSwitch() {
	}

	protected void updateDisplayColumns() {

	}

	private List<String> getHiddenColumns() {
		return ListUtil.create();
	}

	public class TimeHeaderRenderer extends EyeTableHeaderRenderer {

		public TimeHeaderRenderer(EyeTableWidget widget) {
			super(widget);
		}

		@Override
		public Component doRender(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// The superclass renders first, then the text is replaced by the TermVodel label for
			// the column id. The tooltip is chosen by prefix: plot columns show the label, affirm
			// and assert columns also get red text, and all others are cleared so a reused
			// renderer does not keep an old tooltip.
			super.doRender(table, value, isSelected, row, column);
			String id = (String) value;
			String label = TermVodel.getLabel(id);
			setText(label);
			if (id.startsWith("plot_") || id.startsWith("plot-")) {
				setToolTipText(label);
			} else if (id.startsWith("affirm_") || id.startsWith("assert_")) {
				setForeground(ColorService.redText);
				setToolTipText(label);
			} else {
				setToolTipText(null);
			}
			return this;
		}

	}
}
