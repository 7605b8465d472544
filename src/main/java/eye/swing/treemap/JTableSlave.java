package eye.swing.treemap;

import com.jidesoft.grid.SortableTable;

import eye.NameInfo;
import eye.page.stock.FilterPage;
import eye.page.stock.PickFilterPage;
import eye.service.stock.SimPosUtil;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.DataSlave;
import eye.swing.folio.PortfolioMapView;
import eye.swing.table.EyeCellRenderer;
import eye.swing.table.EyeTableHeaderRenderer;
import eye.swing.table.EyeTableWidget;
import eye.util.EyeMap;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.color.ColorUtil;

/**
 * Table view of the map's rows: columns are ordered and labeled per view, rows are tinted by score
 * or watchlist, and a click opens the map's popup.
 */
public class JTableSlave extends PickMapSlave implements DataSlave.IsTableSlave {

	private EyeTableWidget tableWidget;

	public JTableSlave(final TickerMapView view) {
		super(view, view.getLabelPrefix() + "Table", "table-icon");
		dock.removeScroller();
		DEBUG = false;
	}

	@Override
	public EyeTableWidget getTableWidget() {
		return tableWidget;
	}

	@Override
	public void update() {

		// Requires onDataInit to have run. A new source rebinds and recenters the widget; the same
		// source only fires a data change.
		assert dataInited;
		if (view.getSource() != tableWidget.getSource()) {
			tableWidget.setModel(view.getSource());
			content.center(tableWidget);
		} else {
			view.getSource().fireTableDataChanged();
		}
	}

	@Override
	protected int getMinRowsRequired() {
		return 1;
	}

	@Override
	protected void onDataInit() {
		final FilterPage page = (FilterPage) Env.getPage();
		final List<String> hidden = page.getHiddenColumns();

		tableWidget = new EyeTableWidget(view.getSource(), hidden, header,
				"Ticker") {

			@Override
			protected EyeCellRenderer createCellRenderer() {
				return new HighlightRenderer(this);
			}

			@Override
			protected EyeTableHeaderRenderer createHeaderRenderer() {
				return new TermHeaderRenderer(this);
			}

			// Detail columns and "rebalance" are moved to the end of the column order.
			protected boolean isLessImportantColumn(final String name) {
				return NameInfo.isDetail(name) || name.equals("rebalance");
			}

			@Override
			protected void updateDisplayColumns() {
				// Score is hidden only for the pick page's own ticker list when its range covers a
				// single day, and shown again otherwise.
				if (Env.getPage() instanceof PickFilterPage) {
					final PickFilterPage pickPage = (PickFilterPage) Env
							.getPage();
					if (pickPage.tickers == vodel) {
						if (pickPage.getRange().isSameDay()) {
							getHiddenColumns().add("score");
						} else {
							getHiddenColumns().remove("score");
						}
					}

				}

				// Back map views never show PositionSize.
				if (view instanceof BackMapView) {
					getHiddenColumns().add("PositionSize");
				}
				super.updateDisplayColumns();
				final SortableTable table = getBodyTable();
				final TableColumnModel columnModel = table.getColumnModel();

				final List<String> moved = new ArrayList<>();
				for (int i = 0; i < columnModel.getColumnCount(); i++) {
					final TableColumn col = columnModel.getColumn(i);
					final String name = (String) col.getIdentifier();

					// move the detail columns to the end
					if (isLessImportantColumn(name)) {
						final int last = columnModel.getColumnCount() - 1;
						// moved stops a column from being moved a second time. Without it, two
						// detail columns at the end would keep swapping into the last slot, and
						// with the i-- the loop would never end.
						if (i < last && !moved.contains(name)) {
							table.getColumnModel().moveColumn(i, last);
							// we just shifted over another column, so we
							// need to re-check this index.
							i--;
							moved.add(name);
						}
					}

					// Score and Company both move to index 0, so whichever is reached later ends
					// up first.
					switch (name) {
					case "score":
						setScaledWidth(col, 100);
						table.getColumnModel().moveColumn(i, 0);
						break;
					case "Description":
						// Description gets its wide width only if no detail column has been moved
						// before it in this pass.
						if (moved.size() == 0) {
							setScaledWidth(col, 500);
						}
						break;
					case "Estimated Value":
						table.getColumnModel().moveColumn(i, 2);
						break;
					case "Company":
						table.getColumnModel().moveColumn(i, 0);
						break;
					}

				}

				// The first header of the fixed table also gets the term renderer.
				if (getFixedTable() != null
						&& getFixedTable().getColumnModel().getColumnCount() > 0) {
					getFixedTable()
							.getColumnModel()
							.getColumn(0)
							.setHeaderRenderer(new TermHeaderRenderer(this));
				}

			}

			private void setScaledWidth(final TableColumn col,
					final int width) {
				// Widths are given unscaled and passed through Sizes.scale.
				col.setPreferredWidth(Sizes.scale(width));

			}
		};
		content.add(tableWidget);

		tableWidget.addMouseListenerToBody(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent e) {
				final SortableTable table = tableWidget.getTableFor(e);
				final int index = table.getSelectedRow();
				// A press with no selected row does nothing. Otherwise the row becomes the
				// selected ticker and the popup opens at the center of the selected cell.
				if (index < 0) {
					return;
				}
				final TickerMapView fv = view;

				final EyeMap model = fv.setValue(table.getModel(), index);
				vodel.setValue(model, false);
				assert vodel.getSelectedTickerId() != null;

				final int selectedRow = table.getSelectedRow();
				final int selectedColumn = table.getSelectedColumn();
				final Rectangle cellRect = table.getCellRect(selectedRow,
						selectedColumn, true);
				fv.popup.show(table, cellRect.x + cellRect.width / 2,
						cellRect.y + cellRect.height / 2);
			}
		});
	}

	public class TermHeaderRenderer extends EyeTableHeaderRenderer {

		public TermHeaderRenderer(final EyeTableWidget w) {
			super(w);
		}

		@Override
		public Component doRender(final JTable table, final Object value,
				final boolean isSelected, final int row, final int column) {
			super.doRender(table, value, isSelected, row, column);
			final String name = (String) value;
			if (view instanceof WatchMapView && NameInfo.isDetail(name)) {
				// Detail columns of watch views have gray headers.
				setValue("<HTML> <font color=gray>" + TermVodel.getLabel(name)
						+ "</font>");
			}

			// Plot columns: the "-score" suffix takes the scored color, "-filter" the filtered
			// color and any other suffix off-black; all get the long label as tooltip.
			if (name.startsWith("plot_")
					|| name.startsWith("plot-")) {

				if (name.endsWith("-score")) {
					setForeground(Color.decode(ColorService.scoredOnColor));
				} else if (name.endsWith("-filter")) {
					setForeground(Color.decode(ColorService.filteredOnColor));
				} else {
					setForeground(ColorService.offblack);
				}
				setToolTipText("<HTML>" + view.emitLongHtmlLabel(name));
			} else if (name.equals("score")) {
				setValue(view.getScoreLabel());
			} else if (name.equals("score_from")) {
				setValue("from");
			} else if (name.equals("Change_1M")) {
				setToolTipText("Change over 1 month");
			} else if (name.equals("Estimated Value")) {
				setText("<html>" + Styles.Fonts.s1("Position") + " Value");
				setToolTipText("Estimated value of your position, if one exists");
			} else if (name.equals("MarketCap")) {
				final String cap = view.getMarketCapText();

				setToolTipText(cap);
			} else {
				// One renderer draws every header, so a tooltip left from an earlier column must
				// be cleared.
				setToolTipText(null);

			}

			return this;
		}
	}

	/**
	 * Colors the rows by score, watchlist or pending position.
	 */
	private class HighlightRenderer extends EyeCellRenderer {

		/**
		 * Index of the id column, looked up on the first watch-view row that needs it; -1 means
		 * not looked up yet.
		 */
		int idIndex = -1;

		public HighlightRenderer(final EyeTableWidget tableWidget) {
			super(tableWidget);
		}

		@Override
		public Component doRender(final JTable table, final Object value,
				final boolean isSelected, final int row, final int column) {
			try {

				final Component cell = super.doRender(table, value, isSelected,
						row, column);
				// Coloring is skipped while the renderer is not showing.
				if (!isShowing()) {
					return cell;
				}
				// The score column must hold a Number; NaN means the row has no score.
				final double s = ((Number) table.getModel().getValueAt(row,
						view.scoreCol)).doubleValue();
				Color color;
				if (isSelected) {
					cell.setBackground(ColorService.selected);
					cell.setForeground(ColorService.almostWhite);
				} else if (Double.isNaN(s)) {

					// In a portfolio, NaN marks a pending position: positive shares show as a
					// pending buy, zero or fewer as a pending cover. In other views the row is
					// treated as delisted.
					if (view instanceof PortfolioMapView) {
						final double shares = ((Number) table.getModel()
								.getValueAt(row, SimPosUtil.sharesX))
								.doubleValue();
						if (shares > 0) {
							cell.setForeground(ColorService.Label.PENDING_BUY);
						} else {
							cell.setForeground(ColorService.Label.PENDING_COVER);
						}
					} else {
						setBackground(Color.gray);
						setToolTipText("DELISTED COMPANY");
						cell.setForeground(Color.black);

					}
				} else {
					// A score of exactly zero gets plain alternating row colors.
					if (s == 0) {
						color = ColorService.tableRows.genEvenOdd(row);
					} else if (view instanceof WatchMapView) {
						if (idIndex == -1) {
							idIndex = view.id.getIndex();
						}
						final Integer id = (Integer) table.getModel()
								.getValueAt(row, idIndex);
						final WatchMapView wmv = (WatchMapView) view;
						color = wmv.getTableRowColor(id);
						if (color == null) {
							// use alternative if not
							// found.
							color = ColorService.tableRows.genEvenOdd(row);
						} else {
							// Alpha 20 out of 255 gives a light tint, so black text stays
							// readable.
							color = ColorUtil.setAlpha(color, 20);
						}
					} else {
						color = view.getColor(s);
						// lighten up a bit
						color = ColorUtil.setAlpha(color, 20);

					}

					setToolTipText(null);
					cell.setBackground(color);
					cell.setForeground(Color.black);

				}
				return cell;
			} catch (final Throwable t) {
				// Interrupts, direct or as a cause, are expected during rendering and are not
				// logged. Any error still replaces the cell with an error label.
				if (!((t instanceof Interupt) || t.getCause() instanceof Interupt)) {
					Log.severe(t);
				}
				return new JLabel("ERROR-SeeLogc ");
			}
		}
	}
}
