/*
 * Builds the Swing widget for a table-backed view model. display checks that the model is live and
 * has data, works out which columns to hide, creates the table widget, and wires mouse clicks to
 * select rows, run cell-renderer actions, follow homework links, and then either run the model's
 * row action or show a popup with details and row buttons. After setup, and again on each model
 * refresh event, updateAfterChange swaps in the model's source if it changed and applies the
 * default selected row.
 */
package eye.swing.common.table;

import com.google.common.collect.ArrayListMultimap;
import com.jidesoft.grid.SortableTable;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.common.ButtonView;
import eye.swing.table.EyeCellRenderer;
import eye.swing.table.EyeTableWidget;
import eye.swing.treemap.ResultPopup;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.collection.ArrayUtil;
import eye.util.swing.SwingUtil;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.TableColumn;

import net.miginfocom.layout.CC;

/**
 * Displays the EyeTable as found by the TableVodel
 */
public class TableView<T extends TableVodel> extends AbstractView<T> {

	/**
	 * When true, display adds a reload button that tears down and rebuilds the view.
	 */
	public static boolean DEBUG = false;
	public EyeTableWidget tableWidget;
	public TablePopup userPopup;

	@Override
	public void display() {

		if (vodel.isDead()) {
			throw new IllegalStateException("Why are we displaying a dead table:"
					+ vodel.toPrettyString());
		}

		setLayout(new BorderLayout());
		StopWatch w = new StopWatch("eye table");
		w.start();
		List<String> hidden = new ArrayList();
		EyeTable table = vodel.getTable();
		
		if (table==null){
			throw new IllegalStateException("Why are we displaying a table "+ vodel.toPrettyString() + 
					"  when it has no data?");
		}

		List<String> columns = table.getColumnNames();
		// A column is hidden if it is in this space-separated list or its name starts with an
		// underscore; a column that meets both tests is added to the hidden list twice.
		HashSet<String> defaultHidden = ArrayUtil.toSet(getDefaultHiddenColumns().split(" "));
		// Groups columns by the text before their last colon, so for example a column named a:b:c
		// is put under the key a:b.
		ArrayListMultimap<String, String> columnGroups = ArrayListMultimap.create();

		
		for (String column : columns) {
			if (defaultHidden.contains(column)) {
				hidden.add(column);
			}
			if (column.startsWith("_")) {
				hidden.add(column);
			}
			if (column.contains(":")) {
				int lastColon = column.lastIndexOf(":");
				// trim at last colon
				String key = column.substring(0, lastColon);
				columnGroups.put(key, column);
			}
		}
		tableWidget = new EyeTableWidget(vodel.getSource(), hidden, null, vodel.getFixedRows());

		if (DEBUG) {

			tableWidget.addButton(new EyeButton("reload") {
				@Override
				public void actionPerformed(ActionEvent e) {
					doReload();
				}
			}, null);
		}

		add(tableWidget);

		userPopup = new TablePopup();

		// Mouse handling is installed only when the model has row buttons or a row action to run.
		if (vodel.rowButtons != null || vodel.rowSelectedAction != null) {
			tableWidget.addMouseListenerToBody(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {

					if (SwingUtil.isLeftMouseButton(e) && e.getClickCount() <= 1) {

						SortableTable table = tableWidget.getTableFor(e);
						int index = table.getSelectedRow();
						if (index >= 0) {

							LinkedEyeMap value = tableWidget.getRowAsMap(index);
							// The clicked row is pushed into the model as a map before any action
							// runs, so the row action and the popup both see the new value.
							vodel.setValue(value, false);

							int row = table.getSelectedRow();
							int col = table.getSelectedColumn();
							
							// With no selected column the code falls back to the first column;
							// that case is expected only for a one-column table, so any other
							// table reports it to the admin.
							if (col==-1){
								if (table.getColumnCount()!=1){
								    ServiceEnv.adminReport("How did row "+ row + " get a null column? Values are " + value);
								}
								col=0;
							}

							TableColumn colMod = table.getColumnModel().getColumn(col);
							String colId = (String) colMod.getIdentifier();
							EyeType type = vodel.getSource().getColumnType(colId);

							if (colMod.getCellRenderer()instanceof EyeCellRenderer){
								EyeCellRenderer renderer = (EyeCellRenderer)colMod.getCellRenderer();
								// A renderer that handles the click itself ends processing here,
								// so neither the row action nor the popup runs.
								if (renderer.onAction(row, col)){
									return;
								}
							}

							// A homework cell holds a reference that navigation follows; a
							// navigation failure is reported rather than thrown, and processing
							// still goes on to the row action or popup.
							if (type == EyeType.homework) {
								EyeRef ref = (EyeRef) (table.getValueAt(row, col));
								if (ref != null) {
									try {
										NavService.get().goForward(ref);
									} catch (Throwable ex) {
										ServiceEnv.report(ex);
									}
								}

							}

							// A row action takes precedence over the popup; the popup is shown at
							// the centre of the clicked cell.
							if (vodel.rowSelectedAction != null) {
								vodel.rowSelectedAction.run();
							} else if (vodel.usePopup) {

								Rectangle r = table.getCellRect(row, col, true);
								userPopup.show(table, r.x + r.width / 2, r.y + r.height / 2);
							}
						}

					}
				}
			});
		}

		// Applied once now, and again on each refresh event while the model is still live.
		updateAfterChange();
		// special event for things like a changed doc
		vodel.addVodelRefreshHandler((VodelRefreshEvent event) -> {
			if (this.vodel != null && vodel.isLive()) {
				updateAfterChange();
			}
		});

		// The refresh is requested through a LazyAction rather than called directly.
		new LazyAction() {
			@Override
			public void run() {
				refresh();
			}
		};
	}

	// null if no popup for extra fields
	protected JComponent createPopupContents() {
		// Returns the model's value as HTML wrapped to a width of 400 scaled pixels, or null when
		// the value is empty; on null the popup hides itself.
		MigPanel content = new MigPanel();

		String valueAsHtml = vodel.getValueAsHtml();
		if (StringUtil.hasContent(valueAsHtml)) {

			content.add(new JLabel("<HTML><body width=" + Sizes.scale(400) + "px>" + valueAsHtml),
					new CC().dockNorth());
			return content;
		} else {
			return null;
		}
	}

	protected void doReload() {
		// Clears every child first, because display adds a new table widget each time it runs.
		removeAll();
		display();
	}

	protected String getDefaultHiddenColumns() {
		return "id owner type Id";
	}

	private void updateAfterChange() {

		// The widget is rebound only when the model now holds a different source object; a default
		// row of -1 means no row is selected.
		if (tableWidget != null && tableWidget.getSource() != vodel.getSource()) {
			tableWidget.setModel(vodel.getSource());
		}
		if (vodel.getDefaultSelectedRow() != -1){
		    tableWidget.setSelectedRow(vodel.getDefaultSelectedRow());
		}
	}

	/**
	 * Contents could change depending on selected result
	 */
	private class TablePopup extends ResultPopup {

		/**
		 * Holds the contents from the last popup, so each doBegin can remove them before building
		 * contents for the newly selected row.
		 */
		JComponent content;

		@Override
		public void doBegin() {
			super.doBegin();
			if (content != null) {
				panel.remove(content);
			}
			content = createPopupContents();
			if (content == null) {
				hide();
				return;
			}
			panel.add(content);

			if (vodel.rowButtons != null) {
				// count starts at perRow, so the wrap constraint falls on buttons 1, 5, 9 and so
				// on.
				final int perRow = 4;
				int count = perRow;
				for (ButtonVodel buttonVodel : vodel.rowButtons) {
					CC cc = new CC();
					if (count >= perRow) {
						cc.wrap();
						count = 0;
					}
					count++;
					ButtonView view = (ButtonView) ensureWidget(buttonVodel);
					content.add(view, cc);
				}
			}
		}

		@Override
		public void init() {
			setColor(Color.gray);
		}

		@Override
		public boolean run() {
			return false;
		}
	}

}
