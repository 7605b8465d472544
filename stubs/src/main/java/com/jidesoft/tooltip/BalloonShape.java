// Stand-in for JIDE's commercial com.jidesoft.tooltip.BalloonShape: the outline of a balloon tip: how big it is
// around its content, where the content goes, and where its arrow points.
package com.jidesoft.tooltip;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

public interface BalloonShape {
	Dimension getPreferredSize(Dimension contentSize);

	Rectangle getContentBounds(Dimension size);

	Shape createShape(Dimension size);

	/** The tip of the arrow, the point the balloon shows at. */
	Point getVertex(Dimension size);
}
