/*
 * Renders the body cells of an EyeTableWidget. getTableCellRendererComponent hands a cell to the
 * column's own AbstractCellRenderer when one is set, and otherwise calls doRender. doRender looks
 * up the column's EyeType from the widget's source and colours the label. formatCell then sets the
 * text and the tooltip. When HTML text is taller than its row, the row is grown on every table of
 * the widget. Failures are logged and shown as text in the cell instead of being thrown out of the
 * renderer.
 */
package eye.swing.table;

import com.google.common.collect.MapMaker;
import com.jidesoft.grid.SortableTable;

import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.HtmlUtil;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.jsoup.Jsoup;

/** a tableCellRenderer that is Eye friendly
 * and falls back to displaying data if the data is not proper eyetable data. */
public class EyeCellRenderer extends AbstractCellRenderer {

	/**
	 * Caches plain-text short forms of long HTML values for fixed-height rows. Guava weak keys are
	 * compared by identity, so a lookup only hits for the same String instance, and an entry goes
	 * away once its key is otherwise unreachable.
	 */
	private Map<Object,String> formattedValues = new MapMaker().weakKeys().makeMap();
	
	/** the parent table */
	protected final EyeTableWidget widget;

	public EyeButton linkButton;
	private boolean adjustRowHeights = false;

	public EyeCellRenderer(EyeTableWidget parent) {
		this.widget = parent;
		assert widget!=null;
		setVerticalTextPosition(TOP);
		setVerticalAlignment(TOP);		
		// Rows may grow only when the widget has no fixed columns, meaning fixedColumns is null or
		// empty.
		adjustRowHeights = !(widget.fixedColumns!=null && widget.fixedColumns.length>0);
		setFont(Styles.Fonts.tableFont);
	}
	
	@Override
	public Component doRender(JTable table,
			Object value, boolean isSelected, final int row, int column) {
		
		setFont(Styles.Fonts.tableFont);
		
		TableColumn col = null;
		try {
			col = table.getColumnModel().getColumn(column);
			
			// The column identifier must be a String; any other identifier throws and ends in the
			// catch below.
			String name = (String)col.getIdentifier();
			
			if (widget==null)
				throw new Interupt("widget is missing in action");
			
			if (widget.getSource()==null)
				throw new Interupt("source is missing in action");
			
			EyeType type = widget.getSource().getDisplayType(name);
			
			// TODO: move to service
			if (name.equals("ticker-id") && value!=null) {
				// Ticker-id values are swapped for the ticker object before the colour checks and
				// formatting.
				value = TickerService.get().getTickerById((String)value);
			}
			boolean isNegative = false;
			if (type.isNumeric()) {
				// Numeric columns must hold a Number; for example, -0.5 gives floatValue -0.5 < 0,
				// so the text turns red.
				isNegative = value!=null && ((Number)value).floatValue()<0;
			}
			// A Boolean false counts as negative and is also shown in red.
			if (type==EyeType.Boolean)
				isNegative = value!=null && !(Boolean)value;

			
			// The base doRender returns this renderer, so the cast holds unless a subclass returns
			// some other component.
			JLabel cell = (JLabel)super.doRender(table, value, isSelected, row, column);
			if (!isSelected) {
				
				
				cell.setBackground(ColorService.tableRows.genEvenOdd(row));

				if (isNegative) {
					
					cell.setForeground(ColorService.redText);

				} else {
					
					cell.setForeground(Color.black);
				}
				
				if (name.endsWith("grade")) {
					// Passing row+1 moves the even/odd choice of the highlight colour by one row.
					cell.setBackground(ColorService.highlighedTableRows.genEvenOdd(row+1));
				}
			}			
			formatCell(type, cell, value, table.getRowHeight(row), col.getWidth(), isSelected);
			
			// grow the row to fit HTML content
			if (adjustRowHeights) {
				// The check is case-sensitive and only matches text that begins with "<HTML>",
				// such as text given a header by formatCell.
				if (cell.getText().startsWith("<HTML>")) {
					
					// adjust the size
					int wants = (int)cell.getPreferredSize().getHeight();
					int has = table.getRowHeight(row);
					if (has  < wants) {
						config(() -> "Adjust row height of " + name + " to " + wants + 
								" from " + has);
						// Every table of the widget gets the new height, so its tables keep the
						// same height for this row.
						for (SortableTable child : widget.getTables()) {
							child.setRowHeight(row, wants);
						}
					}
				}
			}
			
			// Selection colours are set last, so they override the colours set above.
			if (isSelected) {
				cell.setBackground(ColorService.selected);
				cell.setForeground(ColorService.almostWhite);
			}
			
			if (widget.highlightedRow == row && !isSelected) {
				cell.setBorder(Styles.tableHighlighedBorder);
				
			} else {
				cell.setBorder(Styles.tableDefaultBorder);
			}
			return cell;
			
		} catch (Throwable e) {
			// Interupt passes through; the catch in getTableCellRendererComponent then turns it
			// into ERROR text.
			if (e instanceof Interupt) {
				throw (Interupt)e;
			}
			Log.fatalInAssert("While updating " + col.getIdentifier() + " row " + row, e);
			return new JLabel(e.getMessage());
		}
	}

	/** replaces the orig table cell renderer to get more control. */
	public final Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int column
			) {
			
		try {
			TableColumn col = table.getColumnModel().getColumn(column);
			// A column renderer that is not an AbstractCellRenderer fails the cast, and the catch
			// below shows ERROR text.
			if (col.getCellRenderer()!=null && col.getCellRenderer() != this) {
				config(() -> "Switching from " + this + " to " + col.getCellRenderer());
				AbstractCellRenderer 
				renderer = (AbstractCellRenderer)col.getCellRenderer();
				return renderer.doRender(table, value, isSelected, row, column);
			}

			return doRender(table, value, isSelected, row, column);
		} catch (Throwable e) {
			Log.firstSevere("While processing cell " + value + " for " + column + ":" + ExceptionUtil.getMessage(e),
					e);
			setText("ERROR:" + ExceptionUtil.getMessage(e));
			return this;
		}
	}
	public boolean onAction(int row, int col) {
		return false;
	}
	
	public String toString() {return this.getClass().getSimpleName();}

	/** may switch cell to display HTML */
	protected void formatCell(EyeType type, JLabel cell, Object value, int rowHeight, int cellWidth, boolean isSelected) {
		// Long content is shortened through three cases. A long HTML text is cut at an "<hr>"
		// between index 130 and 799. Otherwise, when rows can grow, it is cut at an HTML cut point
		// between 400 and 800, or at 600. Otherwise the plain text is cut to 100 characters. For
		// example, "a<b>c" gets the HTML header put in front of it.
		String formatted = type.format(value);
		
		// guess if HTML already, but missed HTML tag
		if (formatted.contains("<") && formatted.contains(">") && 
				!formatted.startsWith("<HTML>"))
			formatted = getHtmlHeader(cellWidth) + formatted;
		cell.setText(formatted);
		// The renderer is reused for every cell, so the tooltip from the previous cell must be
		// cleared.
		cell.setToolTipText(null); // clear
		
		if (cell.getPreferredSize().getHeight()>rowHeight
				||
				cell.getPreferredSize().getWidth() > cellWidth
		) {
		 	
			String popup;
			if (formatted.startsWith("<HTML>")) {
				int find = formatted.indexOf("<hr>",130);
				if (isCutPoint(find)) {
					setText(formatted.substring(0,find));
				} else {
					if (adjustRowHeights) {
						find = HtmlUtil.indexOfCutPoint(formatted,400,800);
						if (find==-1) {
							find = 600;
						}
						
						setText(StringUtil.cutOff(formatted,find));
					} else {
					
					String cand = formattedValues.get(formatted);
					if (cand==null) {
						cand = Jsoup.parse(formatted).text();
						cand = StringUtil.cutOff(cand,100);
						formattedValues.put(formatted, cand);
					}
					setText(cand);
					}
				}
				popup = formatted;
			} else {
				popup = getHtmlHeader(cellWidth) + formatted;
			}
			
			// The tooltip is cut at an HTML cut point between 600 and 1000, or at 1000 when none
			// is found.
			int next = HtmlUtil.indexOfCutPoint(formatted, 600, 1000);
			next = next==-1 ? 1000 : next;
			popup = StringUtil.cutOff(popup, next);
			cell.setToolTipText(popup);
		}
	}

	/**
	 * A value of -1 means no "<hr>" was found. A match at index 800 or later is too deep to make a
	 * useful cut.
	 */
	protected boolean isCutPoint(int find) {
		return find>-1 && find<800;
	}

	private String getHtmlHeader(int cellWidth) {
		// Leaves 4 pixels of margin; a 100-pixel column gets a header for width 96.
		return Sizes.getTableHTMLHeader(cellWidth-4);
	}
}
