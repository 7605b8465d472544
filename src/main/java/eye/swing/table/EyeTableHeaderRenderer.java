/*
 * Paints the column headers of an EyeTableWidget with a vertical gradient and a padded, bordered
 * label. The label text comes from the widget source's column label. getTableCellRendererComponent
 * hands a header to the column's own header renderer when one is set, and otherwise calls
 * doRender. doRender chooses the darker hover gradient and sets the header tooltip when the column
 * and table match the widget's highlighted header. paint then fills that gradient before the label
 * paints itself.
 */
package eye.swing.table;

import com.jidesoft.swing.PartialLineBorder;

import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.HtmlUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;

public class EyeTableHeaderRenderer extends AbstractCellRenderer {
	private GradientPaint paint;
	private GradientPaint hoveringPaint;
	private GradientPaint regularPaint;
	private CompoundBorder border;
	protected final EyeTableWidget widget;

	public EyeTableHeaderRenderer(EyeTableWidget parent) {
		assert parent!=null;
		this.widget = parent;
		// Both gradients start white at the top and reach their grey at a scaled height of 18; the
		// hover gradient ends darker.
		regularPaint = 
	new GradientPaint(new Point(0,0), Color.white, 
			new Point(0, Sizes.scale(18)), Color.decode("#dddddd"))
			;

			hoveringPaint = 
					new GradientPaint(new Point(0,0), Color.white, new Point(0, Sizes.scale(18)), Color.decode("#cccccc"));
			
			setOpaque(true);
			setForeground(ColorService.offblack);
			
			// The padding is 2 on the top and bottom and 10 on the sides, inside a partial line
			// border.
			EmptyBorder empty = new EmptyBorder(2,10,2,10);
			PartialLineBorder b = new PartialLineBorder(ColorService.lightGray,1,4);
			border = new CompoundBorder(b,empty);		
			paint = regularPaint;
		
	}

	@Override
	public Component doRender(JTable table,
				Object value, boolean isSelected, int row, int column) {
		super.doRender(table, value, isSelected, row, column);
		setBorder(border);
		setForeground(ColorService.offblack);
		setFont(Styles.Fonts.tableHeaderFont);
		String columnName = table.getColumnName(column);
		String label = widget.getSource().getColumnLabel(columnName);
		setValue(HtmlUtil.wrapIfHtml(label));
		
		// paint reads the paint field, so every doRender call must set it. Without that, one
		// header's hover gradient would carry over to the next header.
		boolean hovering = column==widget.highlightedColumnHeader &&
				table==widget.highlightedTable;
		if (hovering) {
			paint = hoveringPaint;
			
			// set the tooltip
			String description = widget.getSource().getTable().getColumnDescription(columnName);
			if (HtmlUtil.isProbablyHTML(description)) {
				description = Sizes.addSizesToHtml(description);
				
			}
			// An empty description becomes null, which removes the header tooltip.
			if (StringUtil.isEmpty(description)) {
				description = null;
			}
			table.getTableHeader().setToolTipText(description);	
			
		} else {
			paint = regularPaint;
		}
		
		table.getTableHeader().setFont(Styles.Fonts.tableHeaderFont);
		return this;
	}
	
	@Override
	public final Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			try {
				assert column>=0;
				TableColumn col = table.getColumnModel().getColumn(column);
				// A header renderer that is not an AbstractCellRenderer fails the cast, and the
				// catch shows "ERROR".
				if (col.getHeaderRenderer() !=null &&
						col.getHeaderRenderer() != this) {
					
					config(() -> "Switching from " + this.getClass().getSimpleName() + 
							" to " + col.getHeaderRenderer().getClass().getSimpleName());
					AbstractCellRenderer
					renderer = (AbstractCellRenderer)col.getHeaderRenderer();
					return renderer.doRender(table, value, isSelected, row, column);
				}
				return doRender(table, value, isSelected, row, column);
			} catch (Throwable e) {
				Log.firstSevere("While processing column header " + column + " for " + widget.getSource().toHandle() +
						" with value \"" + value + "\"", e);
				setText("ERROR");
				return this;
			}
		}
	public void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		Graphics2D g2d = (Graphics2D) g;
		// The gradient fills the whole cell first, and then the label paints its border and text
		// over it.
		g2d.setPaint(paint);
		g2d.fillRect(0, 0, width, height);
		super.paint(g);	
	}

}
