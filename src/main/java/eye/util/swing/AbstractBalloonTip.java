/*
 * Builds a rounded balloon tip around a replaceable content panel and places it against an anchor
 * component. show first calls the library's show with the caller's values, then doShow. doShow
 * lays out the content and converts the anchor point into window coordinates. It then picks the
 * balloon size ratio and arrow vertex position from how much room there is above and beside the
 * anchor, and shows the tip again. When there is too little room near the top of the window, the
 * tip is re-anchored on the window's content pane.
 */
package eye.util.swing;

import com.jidesoft.tooltip.BalloonTip;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;

import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.S;
import eye.swing.widget.EyePanel;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.color.ColorUtil;

/**
 * 
 * Eye-specific bubble help, without any Eye-specific code
 *
 */


@SuppressWarnings("serial")
public  class AbstractBalloonTip extends BalloonTip {

	/**
	 * setPanel makes this non-opaque with a transparent background, and setColor and setFocusable
	 * also act on it.
	 */
	public EyePanel panel;

	
	
	
	public AbstractBalloonTip() {
		this(new EyePanel(new VerticalLayout()));
	}
	
	public AbstractBalloonTip( EyePanel panel) {
		setPanel(panel);

		RoundedRectangularBalloonShape roundedRectangular = new RoundedRectangularBalloonShape();
		roundedRectangular.setArrowRightRatio(.4);
		roundedRectangular.setBalloonSizeRatio(.8);
		setBalloonShape(roundedRectangular);
		setShadowStyle(null);
	}
	
	
	public <F extends Window & RootPaneContainer> void doShow(JComponent component, int x, int y) {
		if (!component.isShowing()) {
			ServiceEnv.adminReport(
					component
							+ " is not currently visible, so cannot host a popup");
			return;
		}
		// The height below is the laid-out content height plus a 20 pixel margin.
		doLayout(); // do first, in case doLayout can reduce size.
		int height = (int) this.getContentSize().getHeight(); // assumes
															// doLayout()
															// called
		height += 20;

		RoundedRectangularBalloonShape roundedRectangular = (RoundedRectangularBalloonShape) getBalloonShape();

		F rootFrame = (F) SwingUtilities.getWindowAncestor(component);
		Point onScreen = new Point(x, y);

		onScreen = SwingUtilities.convertPoint(component, onScreen,
					rootFrame);	
		
		int tipWidth = getWidth();
		
		// not much room above the anchor
		if (onScreen.y < height * 1.3  ) {			
			// Example with height 100: an anchor y of 120 is under 130 but at least 110, so the
			// ratio becomes 0.95, while a y of 90 falls through to the clipping branch.
			if ( onScreen.y >= height * 1.1 ) {
				// high preferred. widen it
				roundedRectangular.setBalloonSizeRatio( 0.95 );						
			} else {
				// popup is too high. Clip off the end
				y = height - 10;
				// y becomes height - 10 (90 for height 100), and the component and x switch to the
				// content pane and the window-relative x.
				roundedRectangular.setBalloonSizeRatio( 1.0 );						
				component = (JComponent) ((RootPaneContainer) rootFrame).getContentPane();
				x = onScreen.x;
			}
		} else {
			roundedRectangular.setBalloonSizeRatio( 0.8 );
		}
		
		int width = rootFrame.getWidth();
		double pos;
		// Example with tip width 200 in a 1000-wide window: at x 50, leftSide is 50 - 60 = -10, so
		// pos = 0.05, while at x 300 pos = 0.3; on the right, x 900 gives rightSide 1040, so pos =
		// 0.9.
		if (onScreen.x < width / 2) {
			double leftSide = onScreen.x - .3 * tipWidth;
			if (leftSide <= 0) {
				pos = maximizeWidth( onScreen.x,width);
			} else {
				pos =.3;
			}
		} else {

			double rightSide = onScreen.x + tipWidth * .7;
			if (rightSide >= width) {
				pos = maximizeWidth(onScreen.x,width);
			} else {
				pos = .7;
			}
		}
		roundedRectangular.setVertexPosition(pos);		
		super.show(component, x, y);
	}

	
	public void setColor(Color base) {
		Color renderColor = ColorUtil.interpolate(base, Color.white, 0.02f);
		setBackground(renderColor);
		panel.setBackground( renderColor);
		setForeground( base);
	}
	

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		panel.setFocusable( focusable);
		setRequestFocusEnabled(focusable);
	}
	
	
	public void setPanel(EyePanel panel) {
		this.panel = panel;
		panel.setOpaque( false );
		setContent(panel);
		panel.setBackground( ColorService.transparent);
	}
	
	
	
	public void show(JComponent anchor) {
		// The root is anchored at its centre, and any other component at its top centre.
		if (anchor == S.root) {
			show(anchor, anchor.getSize().width / 2,
					anchor.getSize().height / 2);
		} else {
			show(anchor, anchor.getSize().width / 2,
					0);
		}
	
	}
	
	
	@Override
	public void show(final JComponent component, final int x, final int y) {
		// If the component is not showing, doShow only reports and returns, leaving the first show
		// in place.
		super.show(component, x, y);
		doShow( component, x, y);
	}
	
	public void showBottom(JComponent anchor) {
		@SuppressWarnings("cast")
		RoundedRectangularBalloonShape roundedRectangular = (RoundedRectangularBalloonShape) getBalloonShape();
		roundedRectangular.setVertexPosition(.5);
		super.show(anchor, anchor.getSize().width / 2, anchor.getHeight());
	}
	
	private double maximizeWidth(int x, int frameWidth) {
		// Gives the anchor x as a fraction of the frame width, so the arrow vertex sits over an
		// anchor near either edge.
		double answer = (double) x / frameWidth;
		return answer;
	}
	
	
	
	
}
