/*
 * Wraps one display component as an item in a term's row, fixing its height and painting a
 * background whose rounded ends depend on the item's position. setOwner must run before sizing or
 * painting, because getPreferredSize, configureBorder and paintComponent all read the owning
 * TermView. During a drag, paint filters which items draw at all.
 */
package eye.swing.term.widget;

import eye.swing.ColorService;
import eye.swing.EditableWrapper;
import eye.swing.Sizes;
import eye.swing.Styles;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class ItemWrapper<GContent extends JComponent> extends
		EditableWrapper {
	public TermView owner;
	/**
	 * Set to middle by the constructor; it decides which ends of the background are rounded.
	 */
	private TermContainer.Pos pos;
	final GContent content; 
	public int gridX,gridY,globalX,globalY;
	
	public ItemWrapper(GContent display){
		content = display;
		setDisplay(display);
		setPos(TermContainer.Pos.middle);
	}
	
	public TermContainer.Pos getPos() {
		return pos;
	}
	
	@Override
	public final Dimension getPreferredSize() {
		if (IGNORE_PAINT)
			return super.getPreferredSize();

		Dimension size  = super.getPreferredSize();
		
		// Height is fixed whatever the content is; only the width comes from the wrapped
		// component.
		size.height = Sizes.TERM_HEIGHT;
		// A lone item with a var is widened to fit the var plus both corners: a var 50 wide with
		// corner size c gives a width of at least 50 + 2c.
		if(owner.var!=null && pos==TermContainer.Pos.only)
			size.width = Math.max(size.width,
                                  owner.var.getWidth() + 2*Sizes.TERM_CORNERS);
		return size;
	}
	
	@Override
	public void paint(Graphics g){
		// while dragging, only dark terms (and vars of dark children) are painted
		if (AbstractTermTransferHandler.paintingForDrag){
			if(owner.isDark()){
				if (owner.getContainer()==TermTransferHandler.dragContainer){
					// Keeps dragX at the leftmost x of any dark item in the dragged container.
					TermTransferHandler.dragX = Math.min(TermTransferHandler.dragX, getX());
				}
			} else {
				if(!(this instanceof VarWrapper)){
					return;
				}
				// A var wrapper of a term that is not dark still paints when the var's child term
				// is dark.
				if(!((VarButton)display).child.owner.isDark()){
					return;
				}
			}
		}
		super.paint(g);
	}

	public void setOwner(TermView owner){
		this.owner = owner;
		configureBorder();
	}
	public void setPos(TermContainer.Pos p){
		pos = p;
	}

	@Override
	public String toString(){
		return "wrapper for " + content;
	}

	protected void configureBorder(){
		// Local terms get the normal border and all others the compact one.
		if (owner.vodel.isLocal()){
			setBorder(Styles.normalBorder);
		} else{
			setBorder(Styles.compact);
		}
	}
	
	@Override
	protected void paintComponent(Graphics g){
		// Without a top colour, or in vertical layout, no background is drawn at all.
		if (owner.topColor==null || owner.vodel.verticalLayout){
			return;
		}
		if (IGNORE_PAINT){
			super.paintComponent(g);
			return;
		}
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(ColorService.getTermPaint(owner.topColor));
		int width = getWidth();
		int curve = Sizes.TERM_CORNERS;
		// For width 40, half is 21. For last, the square fill covers x 0 to 20, so only the right
		// corners stay rounded. For first, it covers 21 to 41, so the right side is squared.
		int half = width/2+1;

		if(pos == null)
			return;

		switch (pos) {
		case last:  // right side
			g2.fillRect(0, 0, half, getHeight());
			g2.fillRoundRect(0, 0, width, getHeight(), curve, curve);
			break;
		case first: // left side
			g2.fillRect(half, 0, half, getHeight());
			g2.fillRoundRect(0, 0, width, getHeight(), curve, curve);
			break;
		case only:
			g2.fillRoundRect(0, 0, width, getHeight(), curve, curve);
			break;

		default:
			g2.fillRect(0, 0, width, getHeight());
		}
	}
}
