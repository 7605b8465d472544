/*
 * Lays out a parent's children as rectangles in a squarified style, with extra room for header
 * nodes, for use by TickerMapView. doLayout first gives up when the map or the root-level view is
 * not showing, then setupSizes turns each child's size into a pixel area in the shared sizes
 * array. The main loop then grows one row at a time until its worst aspect ratio rises, may flip
 * that row to the other side, places the row's rectangles and cuts the row from the remaining
 * bounds. The sizes array is valid only between setupSizes and the end of doLayout.
 */
package com.daltevex.treemap;

import com.jidesoft.treemap.AbstractAlgorithm;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.MutableTreeMapNode;
import com.jidesoft.treemap.TreeMap;
import com.jidesoft.treemap.TreeMapWorker;

import eye.swing.treemap.TickerMapView;
import eye.util.ReflectUtil;
import eye.util.logging.Log;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.lang.ref.SoftReference;

/* A squarified layout algorithm that handles infinite aspect ratios and gives
 * header nodes extra room, used by TickerMapView.
 */

public   class TickerMapAlgorithmWithSizeAdjust extends AbstractAlgorithm 
{
	/**
	 * One size array per thread, held softly so it can be reused across layouts yet reclaimed
	 * under memory pressure; setupSizes allocates a new one when it is gone or too small.
	 */
	private static ThreadLocal<SoftReference<double[]>> sizeCache = new ThreadLocal(); 
	private TickerMapView view;
	private TreeMap map;
	/**
	 * Pixel areas indexed like the children array; the array may be longer than the child count,
	 * so only the first children.length entries are meaningful.
	 */
	private double[] sizes = null;

	public TickerMapAlgorithmWithSizeAdjust(TickerMapView view, TreeMap map)
	{
		this.view = view;
		this.map = map;
	}


	public void clear() {
		// Only the calling thread's cached array is dropped; other threads keep theirs.
		sizeCache.remove();
		ReflectUtil.nullify(this);
	}

	@Override
	public boolean doLayout(Shape shape, MutableTreeMapNode parent,
			MutableTreeMapNode[] children, double sumSize, TreeMapWorker worker) {
		// Every path of doLayout returns false, including this early exit.
		if (!map.isVisible()) {
			return false;
		}
		Rectangle2D bounds= shape.getBounds2D();
		// Allow workers to handle both cancellation and no screen context.
		if (parent.getLevel() == 0 && view != null) {
			if (view.vodel == null || view.vodel.isDead()) {
				Log.severe("How did we get here with " + view + " with dead vodel?");
				worker.cancel();
				view.clear();
				return false;
			}
			if (!view.isShowing()) {
				worker.cancel();
				return false;
			}
		}
		// A NaN width means there is no usable geometry, so nothing is placed.
		if (Double.isNaN(bounds.getWidth())) {
			return false;
		}

		// 4 lays rows out from the west, 3 from the south
		int horizontalVanish= 4;
		int verticalVanish= 3;
		setupSizes(parent, children, sumSize, bounds);

		int index= 0;
		while (index < children.length){
			double s= 0;
			double worst= Double.POSITIVE_INFINITY;
			double dim= 0;
			// Orientation is decided again for each row from the bounds that remain; when wider
			// than tall, the row is a strip of thickness dim along the height.
			boolean horizontal= bounds.getWidth() > bounds.getHeight();
			double side= horizontal ? bounds.getHeight() : bounds.getWidth();
			double maxSide= horizontal ? bounds.getWidth() : bounds.getHeight();
			// Only the first sibling of the row is checked here; adjustSiblings checks
			// against the node with the largest adjusted aspect ratio.
			int i= index;
			while (i < children.length) {
				double size= sizes[i];
				s+= size;
				// dim is the strip thickness; for example, side 100 with areas 2000 and 3000 gives
				// s 5000 and dim 50.
				dim= s / side;
				double aspect= adjustAspect(size, dim); // for this current node  
				double w= sizes[index];
				w= adjustAspect(w, dim);
				// The row is rated by the worse of its first node and the newest node; an infinite
				// first-node ratio, as with dim 0, falls back to the newest node's ratio.
				w= Double.isInfinite(w) ? aspect : Math.max(w, aspect); 
				if (w > worst) {
					// the row got worse: drop the last node and try the other orientation
					s-= size;
					dim= s / side;
					// dim0 is the thickness the same row would have if it were laid along the
					// longer side instead.
					double dim0= s / maxSide;
					i--;
					if (isFlipBetter(adjustSiblings(index, i, dim), adjustSiblings(index, i, dim0))) {
						dim= dim0;
						horizontal= !horizontal;
					}
					break;
				}
				// A NaN ratio never replaces worst, and since NaN comparisons are false it never
				// ends the row either.
				if (!Double.isNaN(w))
					worst= w;
				i++;
			}
			// The inner loop can only break once i has passed index, so each row holds at least
			// one child.
			if (i == children.length)
				i--;
			int last= i;
			double x= bounds.getX();
			double y= bounds.getY();
			for (i= index; i <= last; i++) {
				// o is the child's length along the strip, which is its area divided by the
				// thickness.
				double o= sizes[i] / dim;
				if (!horizontal) {
					switch (verticalVanish){
					case 1:            
						switch (horizontalVanish){
						case 2:
							children[i].setShape(new Rectangle2D.Double(x + bounds.getWidth() - o, y + bounds.getHeight() - dim, o, dim));
							x-= o;
							break;
						case 4:
							children[i].setShape(new Rectangle2D.Double(x, y + bounds.getHeight() - dim, o, dim));
							x+= o;
							break;
						default:
							throw new IllegalArgumentException();
						}
						break;
					case 3:
						switch (horizontalVanish){
						case 2:
							children[i].setShape(new Rectangle2D.Double(x + bounds.getWidth() - o, y, o, dim));
							x-= o;
							break;
						case 4:
							children[i].setShape(new Rectangle2D.Double(x, y, o, dim));
							x+= o;
							break;
						default:
							throw new IllegalArgumentException();
						}
						break;
					default:
						throw new IllegalArgumentException();
					}
				}
				else {
					switch (horizontalVanish){
					case 2:
						children[i].setShape(new Rectangle2D.Double(x + bounds.getWidth() - dim, y, dim, o));
						break;
					case 4:
						children[i].setShape(new Rectangle2D.Double(x, y, dim, o));
						break;
					default:
						throw new IllegalArgumentException();
					}

					y+= o;
				}
			}                

			index= last + 1;
			if (horizontal) {
				switch (horizontalVanish){
				case 2:
					// Math.max keeps the remaining width from going negative when dim slightly
					// exceeds it.
					bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), Math.max(0, bounds.getWidth() - dim), bounds.getHeight());
					break;
				case 4:
					bounds = new Rectangle2D.Double(bounds.getX() + dim, bounds.getY(), Math.max(0, bounds.getWidth() - dim), bounds.getHeight());
					break;
				default:
					throw new IllegalArgumentException();
				}
			}
			else {
				switch (verticalVanish){
				case 1:
					bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), Math.max(0, bounds.getHeight() - dim));
					break;
				case 3:
					bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY() + dim, bounds.getWidth(), Math.max(0, bounds.getHeight() - dim));
					break;
				default:
					throw new IllegalArgumentException();
				}
			}
		}
		// Only this field is cleared; the array stays in the thread cache for the next layout.
		sizes = null;
		return false;
	}

	@Override
	public String toString() {
		return "Squarified+";                   
	}

	/**
	 * The ratio is symmetric, so with dim 20, an area of 800 gives 800/400 = 2 and an area of 200
	 * gives 0.5, inverted to 2.
	 */
	private double adjustAspect(double size, double dim) {
		// ratio of the area to the square of the strip thickness, kept at least 1
		double h = dim * dim;
		double s0= size / h;
		if (s0 < 1)
			s0= 1. / s0;
		return s0;
	}

	/**
	 * Returns 0 for an empty range, which isFlipBetter treats as a reason to flip.
	 */
	private double adjustSiblings(int start, int end, double dim) {
		double w = 0;
		for (int i=start; i <=end; i++) {
			double s0 = adjustAspect(sizes[i], dim);
			if (s0 > w)
				w = s0;
		}
		return w;
	}

	/**
	 * a rates the current orientation and b the flipped one; the flip wins when its worst ratio is
	 * nearer 1, and a NaN on either side keeps the current one.
	 */
	private boolean isFlipBetter(double a, double b) {
		if (a == 0)
			return true;
		if (b == 0)
			return false;
		a = Math.abs(a - 1);
		b = Math.abs(b - 1);
		return a > b;
	}

	/**
	 * Fills the size array with the children's sizes scaled to the area of the
	 * bounds, giving header nodes extra room.
	 * @param parent
	 * @param children
	 * @param sumSize
	 * @param bounds
	 */
	private void setupSizes(MutableTreeMapNode parent,
			MutableTreeMapNode[] children, double sumSize, Rectangle2D bounds) {

		// avg is the pixel area per unit of size; for example, 400 by 300 bounds with sumSize 100
		// give 1200.
		double avg = bounds.getWidth() * bounds.getHeight() / sumSize;
		assert !Double.isNaN(avg): parent + "with " + children.length + " has nan average. sumSize:" + sumSize + " width: " + bounds.getWidth() + " height:" + bounds.getHeight();
		sizes = null;
		if (sizeCache != null && sizeCache.get() != null) {
			sizes = sizeCache.get().get();
		}
		// The array grows to at least 4000 entries, so most later calls reuse it.
		if (sizes == null || sizes.length < children.length) {
			int howMany = Math.max(4000, children.length);
			Log.config("Creating array of size " + howMany, "treeMap");
			sizes = new double[howMany]; 
			sizeCache.set(new SoftReference(sizes));
		}
		for (int i=0; i <children.length; i++) {
			MutableTreeMapNode child = children[i];
			sizes[i] = child.getSize();
		}

		// A non-leaf first child marks the whole row of children as headers.
		final boolean isHeader = children.length>0 ? !children[0].isLeaf() : false;

		if (children.length > 1 && children.length < 50 && isHeader) {
			// Converts 1200 pixels into size units, so each header gains about that much area;
			// with avg 1200 this adds 1 to every size.
			double boxSize = 1200./avg;
			AbstractTreeMapNode node0 = (AbstractTreeMapNode)children[0];
			// twice the extra room when the size is not the child count
			if (node0.getChildCount() != (int) node0.getSize())
				boxSize *= 2;
			double newSumSize =0;
			for (int i = 0 ; i < children.length; i++) {
				sizes[i] += boxSize;
				newSumSize += sizes[i];
			}
			// avg is recomputed from the padded total, so the areas still fill the bounds exactly.
			avg = bounds.getWidth() * bounds.getHeight() / newSumSize;
		}

		for (int i=0; i <children.length; i++) {
			sizes[i] = avg * sizes[i];
		}

	}
}
