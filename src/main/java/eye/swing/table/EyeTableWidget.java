package eye.swing.table;

import com.jidesoft.grid.SortableTable;

import eye.swing.ColorService;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.util.LinkedEyeMap;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.layout.CC;

/**
 * Shows an EyeTableModel in a sortable table. The fixed columns stay in view on the left
 * while the others scroll; both parts share rows, sorting and selection. Buttons go in the
 * header, which is the widget's own unless the caller passes one.
 */
@SuppressWarnings("serial")
public class EyeTableWidget extends EyeBorderPanel {

	public final MigPanel header;
	public final String[] fixedColumns;

	/** the body row under the mouse, or -1 */
	public int highlightedRow = -1;
	/** the column whose header is under the mouse, or -1 */
	public int highlightedColumnHeader = -1;
	/** the table of the highlighted column header */
	public JTable highlightedTable;

	private EyeTableModel source;
	private List<String> hiddenColumns;
	private final SortableTable bodyTable;
	private SortableTable fixedTable;
	private final JScrollPane scroller;
	private final EyeCellRenderer cellRenderer;
	private final EyeTableHeaderRenderer headerRenderer;
	private final Map<String, TableCellRenderer> cellRenderers = new HashMap<String, TableCellRenderer>();
	private final Map<String, Integer> columnWidths = new HashMap<String, Integer>();

	/** rebuilds the columns when the source's columns change */
	private final TableModelListener structureListener = e -> {
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			updateDisplayColumns();
		}
	};

	/**
	 * @param hiddenColumns names of the columns not shown; may be null
	 * @param header where buttons go; if null the widget makes its own, above the table
	 * @param fixedColumns names of the columns kept in view while the others scroll
	 */
	public EyeTableWidget(EyeTableModel source, List<String> hiddenColumns, MigPanel header,
			String... fixedColumns) {
		this.hiddenColumns = hiddenColumns == null ? new ArrayList<String>() : hiddenColumns;
		this.fixedColumns = fixedColumns;
		if (header == null) {
			header = new MigPanel(MigPanel.layoutLC().fillX());
			header.setUI(ColorService.mapToolbarUI.copy());
			north(header);
		}
		this.header = header;

		cellRenderer = createCellRenderer();
		headerRenderer = createHeaderRenderer();

		bodyTable = createTable();
		scroller = new JScrollPane(bodyTable);
		if (fixedColumns != null && fixedColumns.length > 0) {
			fixedTable = createTable();
			fixedTable.setAutoCreateRowSorter(false);
			fixedTable.setSelectionModel(bodyTable.getSelectionModel());
			scroller.setRowHeaderView(fixedTable);
			scroller.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, fixedTable.getTableHeader());
		}
		center(scroller);
		setModel(source);
	}

	public void addButton(JComponent button) {
		header.add(button);
	}

	public void addButton(JComponent button, CC cc) {
		header.add(button, cc);
	}

	public void addListSelectionListener(ListSelectionListener listener) {
		// the fixed table shares this selection model
		bodyTable.getSelectionModel().addListSelectionListener(listener);
	}

	public void addMouseListenerToBody(MouseListener listener) {
		for (SortableTable table : getTables()) {
			table.addMouseListener(listener);
		}
	}

	public SortableTable getBodyTable() {
		return bodyTable;
	}

	/** @return the table of the fixed columns, null if there are none */
	public SortableTable getFixedTable() {
		return fixedTable;
	}

	public List<String> getHiddenColumns() {
		return hiddenColumns;
	}

	/**
	 * @param index a row as shown, which may be sorted
	 * @return the values of that row of the source, by column name
	 */
	public LinkedEyeMap<Object> getRowAsMap(int index) {
		int row = bodyTable.convertRowIndexToModel(index);
		LinkedEyeMap<Object> map = new LinkedEyeMap<Object>();
		for (int col = 0; col < source.getColumnCount(); col++) {
			map.put(source.getColumnName(col), source.getValueAt(row, col));
		}
		return map;
	}

	public EyeTableModel getSource() {
		return source;
	}

	/** @return the table a mouse or selection event came from */
	public SortableTable getTableFor(EventObject e) {
		for (SortableTable table : getTables()) {
			if (e.getSource() == table || e.getSource() == table.getSelectionModel()) {
				return table;
			}
		}
		return bodyTable;
	}

	public List<SortableTable> getTables() {
		List<SortableTable> tables = new ArrayList<SortableTable>();
		tables.add(bodyTable);
		if (fixedTable != null) {
			tables.add(fixedTable);
		}
		return tables;
	}

	public void setCellRenderer(String columnName, TableCellRenderer renderer) {
		cellRenderers.put(columnName, renderer);
		TableColumn column = findColumn(columnName);
		if (column != null) {
			column.setCellRenderer(renderer);
		}
	}

	public void setColumnWidth(String columnName, int width) {
		columnWidths.put(columnName, width);
		TableColumn column = findColumn(columnName);
		if (column != null) {
			column.setPreferredWidth(width);
		}
	}

	public void setHiddenColumns(List<String> hiddenColumns) {
		this.hiddenColumns = hiddenColumns;
		updateDisplayColumns();
	}

	public void setModel(EyeTableModel model) {
		if (source != null) {
			source.removeTableModelListener(structureListener);
		}
		source = model;
		source.addTableModelListener(structureListener);
		bodyTable.setModel(model);
		if (fixedTable != null) {
			fixedTable.setModel(model);
			fixedTable.setRowSorter(bodyTable.getRowSorter());
		}
		updateDisplayColumns();
	}

	/** @param row a row of the source */
	public void setSelectedRow(int row) {
		int index = bodyTable.convertRowIndexToView(row);
		if (index < 0) {
			return;
		}
		bodyTable.setRowSelectionInterval(index, index);
		bodyTable.scrollRectToVisible(bodyTable.getCellRect(index, 0, true));
	}

	/**
	 * @return the shown columns and rows, in their shown order, as an html table
	 */
	public String toHtml() {
		List<TableColumn> columns = new ArrayList<TableColumn>();
		if (fixedTable != null) {
			columns.addAll(getColumns(fixedTable.getColumnModel()));
		}
		columns.addAll(getColumns(bodyTable.getColumnModel()));

		StringBuilder html = new StringBuilder("<table class=\"zebra eq-table\">\n<tr>");
		for (TableColumn column : columns) {
			html.append("<th>").append(source.getColumnLabel((String) column.getIdentifier())).append("</th>");
		}
		html.append("</tr>\n");
		for (int index = 0; index < bodyTable.getRowCount(); index++) {
			int row = bodyTable.convertRowIndexToModel(index);
			html.append("<tr>");
			for (TableColumn column : columns) {
				html.append("<td>").append(source.formatValueAt(row, column.getModelIndex())).append("</td>");
			}
			html.append("</tr>\n");
		}
		return html.append("</table>").toString();
	}

	protected EyeCellRenderer createCellRenderer() {
		return new EyeCellRenderer(this);
	}

	protected EyeTableHeaderRenderer createHeaderRenderer() {
		return new EyeTableHeaderRenderer(this);
	}

	/**
	 * Rebuilds the columns from the source: the hidden ones left out, the fixed ones in the
	 * fixed table, with the widths and renderers set by name.
	 */
	protected void updateDisplayColumns() {
		List<String> fixed = fixedColumns == null ? new ArrayList<String>() : Arrays.asList(fixedColumns);
		TableColumnModel bodyColumns = new DefaultTableColumnModel();
		TableColumnModel fixedColumnModel = new DefaultTableColumnModel();
		for (int col = 0; col < source.getColumnCount(); col++) {
			String name = source.getColumnName(col);
			if (hiddenColumns.contains(name)) {
				continue;
			}
			TableColumn column = new TableColumn(col);
			column.setIdentifier(name);
			column.setHeaderValue(name);
			Integer width = columnWidths.get(name);
			if (width != null) {
				column.setPreferredWidth(width);
			}
			column.setCellRenderer(cellRenderers.get(name));
			if (fixedTable != null && fixed.contains(name)) {
				fixedColumnModel.addColumn(column);
			} else {
				bodyColumns.addColumn(column);
			}
		}
		bodyTable.setColumnModel(bodyColumns);
		if (fixedTable != null) {
			fixedTable.setColumnModel(fixedColumnModel);
			fixedTable.setPreferredScrollableViewportSize(fixedTable.getPreferredSize());
		}
		revalidate();
		repaint();
	}

	private SortableTable createTable() {
		final SortableTable table = new SortableTable() {
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				TableCellRenderer renderer = getColumnModel().getColumn(column).getCellRenderer();
				return renderer != null ? renderer : cellRenderer;
			}
		};
		table.setAutoCreateColumnsFromModel(false);
		final JTableHeader tableHeader = table.getTableHeader();
		tableHeader.setDefaultRenderer(headerRenderer);

		table.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (row != highlightedRow) {
					highlightedRow = row;
					repaintTables();
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				highlightedRow = -1;
				repaintTables();
			}
		});

		MouseAdapter headerTracker = new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				highlightedColumnHeader = -1;
				highlightedTable = null;
				tableHeader.repaint();
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				int column = tableHeader.columnAtPoint(e.getPoint());
				if (column != highlightedColumnHeader || highlightedTable != table) {
					highlightedColumnHeader = column;
					highlightedTable = table;
					tableHeader.repaint();
				}
			}
		};
		tableHeader.addMouseListener(headerTracker);
		tableHeader.addMouseMotionListener(headerTracker);
		return table;
	}

	private TableColumn findColumn(String name) {
		for (SortableTable table : getTables()) {
			for (TableColumn column : getColumns(table.getColumnModel())) {
				if (name.equals(column.getIdentifier())) {
					return column;
				}
			}
		}
		return null;
	}

	private List<TableColumn> getColumns(TableColumnModel model) {
		List<TableColumn> columns = new ArrayList<TableColumn>();
		for (int i = 0; i < model.getColumnCount(); i++) {
			columns.add(model.getColumn(i));
		}
		return columns;
	}

	private void repaintTables() {
		for (SortableTable table : getTables()) {
			table.repaint();
		}
	}
}
