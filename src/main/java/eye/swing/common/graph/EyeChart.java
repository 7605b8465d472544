/*
 * Base for the charts: sets up axes, axis labels, a balloon tip and background gradients, and
 * wires mouse panning, wheel zooming, click popups and right-click actions. addPan and addZoom
 * read the axis ranges, so they need configureChart to have set the axes first. Mouse events go
 * through updateZoom, which sets pan and zoom directions from whether the pointer is over the x
 * axis strip, the y axis strip or the plot body. paint rebuilds the gradients only when the height
 * changes, or after setEnabled clears the cached height, and reports any painting failure instead
 * of throwing.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.event.MouseDragPanner;
import com.jidesoft.chart.event.MouseWheelZoomer;
import com.jidesoft.chart.event.ZoomLocation;
import com.jidesoft.chart.model.Chartable;

import eye.NameInfo;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.SwingUtil;
import eye.vodel.service.RenderingService;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public abstract class EyeChart extends Chart {

    /**
     * Static, so it is shared by every chart; configureChart passes it on only when it is zero or
     * more.
     */
    public static int lazyThreshold = Integer.MAX_VALUE;

    public EyeBalloonTip tip;

    public GradientPaint gradient = new GradientPaint(new Point(0, 0), ColorService.controlBody,
                new Point(0, 300), ColorService.controlBody.brighter());
    private GradientPaint gradientBody = new GradientPaint(new Point(0, 0), Color.decode("#efefef"), new Point(0, 300), Color.white);

    {
    // Instance initializer: click, release and wheel handling is attached to every chart at
    // construction, before any pan or zoom setup.
    addMouse();
    }
    public MouseDragPanner panner;
    public MouseWheelZoomer zoomer;

    /**
     * When set, the mouse wheel only zooms horizontally
     */
    public boolean onlyHorizontalZoom = false;

    /**
     * Height the gradients were last built for; setting it to 0 forces a rebuild on the next
     * paint.
     */
    int currentHeight;

    public void configureChart(Axis xAxis, Axis yAxis) {
        formatLabel(xAxis);
        formatLabel(yAxis);
        setXAxis(xAxis);
        setYAxis(yAxis);

        // The tip is created once and reused when the chart is configured again.
        if (tip == null) {
            tip = new EyeBalloonTip();
            tip.setBackground(ColorService.resultsPopup);
            tip.panel.setBackground(ColorService.resultsPopup);
        }

        setTickLength(10);

        setAnimateOnShow(false);
        setShadowVisible(false);
        setGridColor(Color.decode("#efefef"));
       
        // A negative threshold leaves lazy rendering at the library's setting.
        if (lazyThreshold >= 0) {
            setLazyRenderingThreshold(lazyThreshold);
        }
        
        setCursor(null);
    }

    public String format(String label) {
        return NameInfo.getLabel(label);
    }

    public void formatLabel(Axis axis) {
        if (axis.getLabel() == null) {
            return;
        }
        if (axis.getLabel().getLabel() == null) {
            return;
        }
        
        axis.setTickFont(Styles.Fonts.graphTick);

        String label = axis.getLabel().getLabel();
        axis.setLabel(format(label));
    }
    
    /**
     * Bounds zooming out to the axis ranges as they stand now, so the axes should already show the
     * full data; zoomer must be non-null.
     */
    public void limitZoom() {
        zoomer.setYLimits(getYAxis().getRange());
        zoomer.setXLimits(getXAxis().getRange());
        zoomer.setMaxYRangeSize(getYAxis().getRange().size());
        zoomer.setMaxXRangeSize(getXAxis().getRange().size());
    }


    /**
     * Make panel a pretty gradient and catch errors.
     */
    public void paint(Graphics g) {
        // Rebuilding only on a height change keeps both gradients spanning the full component
        // height; a disabled chart gets a flat grey body. Setting gradient to null stops all
        // rebuilds.
        try {
            int height = getHeight();
            if (gradient != null && currentHeight != height) {
                gradient = new GradientPaint(new Point(0, 0), ColorService.controlBody,
                new Point(0, height), ColorService.controlBody.brighter());
                if (myEnabled) {
                    gradientBody = new GradientPaint(new Point(0, 0), Color.white, new Point(0, height), Color.decode("#efefef"));
                }
                else {
                    gradientBody = new GradientPaint(new Point(0, 0), Color.decode("#eeeeee"), new Point(0, height), Color.decode("#eeeeee"));
                }
                currentHeight = height;
                setPanelBackground(gradient);
                setChartBackground(gradientBody);
            }
            
            super.paint(g);
        }
        catch (Throwable e) {
            // Errors are caught as well as exceptions, so a paint failure ends in a report and the
            // Swing paint cycle keeps going.
            ServiceEnv.adminReport(e);
            RenderingService.get().report("Sorry, something went wrong when painting your chart, see logs for details");            
        }
    }
    
    private boolean myEnabled = true;
    
    /**
     * Does not call super, so the component's own enabled state never changes; only the painted
     * look does.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.myEnabled = enabled;
        currentHeight = 0; // force new gradient
        repaint();
    }
    
    /**
     * Below the plot's y start counts as over the x axis, and left of its x start as over the y
     * axis. For example, over the y axis the wheel zooms only vertically and drags pan only
     * vertically; in the plot body both directions apply; over the corner where the axes meet,
     * panning is off.
     */
    public void updateZoom(MouseEvent e) {
        if (panner == null && zoomer == null) {
            return;
        }

        boolean onX = e.getY() > getYStart();
       
        boolean onY = e.getX() < getXStart();

        // With onX forced, pan and zoom are horizontal-only everywhere except over the y axis.
        if (onlyHorizontalZoom) {
            onX = true;
        }


        // A right-button event also runs the subclass context action from here, including on
        // press.
        checkForRightContext(e);

        if (panner != null) {
            panner.setHorizontalPan(!onY); 
            panner.setVerticalPan(!onX);             
        }
        if (zoomer != null) {
            if (onY) {
                zoomer.setVerticalZoom(true);
                zoomer.setHorizontalZoom(false);
            }
            else {
                if (onX) {
                    zoomer.setVerticalZoom(false);
                }
                else {
                    zoomer.setVerticalZoom(true);
                }
                zoomer.setHorizontalZoom(true);
            }
        }
    }


    protected void addPan() {
        // Panning is clamped to the axes' output ranges as they are at this call.
        panner = new MouseDragPanner(this, true, true);
            panner.setContinuous(true); 
        panner.setXLimits(getXAxis().getOutputRange());
        panner.setYLimits(getYAxis().getOutputRange());
        hookupPan();
    }


    /**
     * Final, so the order is fixed: the zoomer is created, bounded by the current axis ranges,
     * anchored at the cursor, and then wired.
     */
    protected final void addZoom() {
        zoomer = createZoomer();
        limitZoom();

        zoomer.setZoomLocation(ZoomLocation.MOUSE_CURSOR);
        hookupZoom();
    }
    
    protected abstract void createPopupContent();

    /**
     * Override point for a different zoomer; the default allows both directions.
     */
    protected MouseWheelZoomer createZoomer() {
        return new MouseWheelZoomer(this, true, true);
    }

    protected abstract void doRightContext(MouseEvent e);
    
    protected void hookupPan() {
        addMouseListener(panner);
        addMouseMotionListener(panner);
    }


    protected void hookupZoom() {
        // Registered ahead of the listener that forwards wheel events to the zoomer; it closes the
        // tip and sets zoom directions from the pointer position.
        addMouseWheelListener(e -> {
            closeTip();
            updateZoom(e);
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                updateZoom(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                updateZoom(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                updateZoom(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Release does not call updateZoom; it only checks for a right-button context
                // action.
                checkForRightContext(e);
            }
           
        });

        // The zoomer is never added as a listener itself; this forwards every wheel event to it,
        // except over the y axis when only horizontal zoom is allowed.
        addMouseWheelListener(e -> {
            boolean onY = e.getX() < getXStart();            
            if (onlyHorizontalZoom) {
                if (onY) {
                    return;
                }
            }
            zoomer.mouseWheelMoved(e);
        });

    }

    /**
     * @return true if consumed
     */
    protected boolean showPopup(Point myPoint) {
        // The tip appears only when the chart reports a current point; createPopupContent fills it
        // just before it is shown.
        Chartable point = getCurrentChartPoint();
        if (point != null) {
            createPopupContent();
            tip.show(this, myPoint.x, myPoint.y);
        }

        // Reports the event as consumed even when no point was found.
        return true;
    }

    private void addMouse() {
        addMouseListener(new MouseAdapter() {
        	// Cleared by each press and set after each release, so a second release with no press
        	// in between also counts as a click. The first release never does, because the field
        	// starts false.
        	boolean missingPress;
        	
            @Override
            public void mouseClicked(MouseEvent me) {
                onClick(me);
            }
         
            @Override
            public void mousePressed(MouseEvent e) {
            	missingPress = false;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                checkForRightContext(e);
               
                if (missingPress) { // release arrived without a press
                	onClick(e);
                }
                missingPress = true;
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                closeTip();
            }
            
            public void onClick(MouseEvent me) {
                // Only the left button opens the point popup; focus is requested afterwards on the
                // event thread.
                if (SwingUtil.isLeftMouseButton(me)) {
                    showPopup(me.getPoint());
                    RenderingService.runOnEventThread(() -> requestFocus(), false);
                }
            }
        });

    }



    private void checkForRightContext(MouseEvent e) {
        if (SwingUtil.isRightMouseButton(e)) {
            doRightContext(e);
        }
    }


    private void closeTip() {
        if (tip != null && tip.isVisible()) {
            tip.setVisible(false);
        }
    }

}
