/*
 * Turns design-time pixel and point sizes into screen-scaled ones and builds HTML headers whose
 * CSS font sizes carry the same factor. One static factor is zero until calcScale sets it, from a
 * saved user choice or else from the screen's DPI and size. setScale pushes that factor into
 * MigLayout's platform defaults and ImageUtil. init must run before any scale call, because those
 * calls assert the factor is positive. setUserScale changes the factor at runtime, stores it under
 * a system key and reloads the root page view.
 */
package eye.swing;

import eye.util.HtmlUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.service.RenderingService;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;

import net.miginfocom.layout.PlatformDefaults;

public class Sizes {
    private static final String USER_SCALE_KEY = "user-scale";
    public static int TERM_CORNERS;
    public static int MESSAGE_WIDTH;
    public static int MESSAGE_WIDTH_MIN;
    public static int TERM_HEIGHT, DATE_BOX_WIDTH, DATE_BOX_HEIGHT;
    public static int PAGE_WIDTH, PAGE_HEIGHT;
    public static int HELP_BROWSER_WIDTH;
    public static int CONTROL_TREE_NODE_WIDTH;
    public static int CONTROL_TREE_NODE_HEIGHT;
    public static int TOOL_BAR_ICON;
    public static Dimension ALERT_SIZE;
    /**
     * Zero means not yet chosen. calcScale only computes a factor while it is zero, so the value 1
     * set by setupForServer skips the screen and saved-setting lookup.
     */
    static float scale = 0;
    /**
     * Cached per scale by getTableHTMLHeader. init clears it so a new factor rebuilds the CSS.
     */
    private static String TABLE_HEADER;

    public static String addSizesToHtml(String toolTip) {
        return addSizesToHtml(toolTip, -1);
    }

    /**
     * Full documents that lack a style block get everything through the first <body> replaced by
     * the scaled header. For example, "<html><body>Hi" gives end 12 and becomes header + "Hi".
     * With no <body>, indexOf's -1 gives 5 and the max keeps 6, dropping the first six characters.
     * Fragments get the header only when they hold formatting tags. A maxWidth of -1 skips width
     * handling.
     */
    public static String addSizesToHtml(String toolTip, int maxWidth) {
        if (toolTip == null) {
            return null;
        }
        if (toolTip.startsWith("<HTML>") || toolTip.startsWith("<html>")
                || toolTip.startsWith("<!DOCTYPE")) {
            if(!toolTip.contains("<style>")) {
                // add the styles
                int end = Math.max(6, toolTip.indexOf("<body>") + 6);
                toolTip = Sizes.getScaledHTMLHeader() + toolTip.substring(end);
            }
        } else if (HtmlUtil.isProbablyHTML(toolTip)) {
            if (StringUtil.containsAny(toolTip, "<p>", "<b>", "<h", "<i>",
                    "<br", "<u>", "<div", "<span")) {
                toolTip = Sizes.getScaledHTMLHeader() + toolTip;
            }
        }

        // need to add width
        if(maxWidth>0) {
            // Plain text also gets the header here, so the JLabel renders it as HTML and the later
            // <body> replace has a target. The div is inserted only when the measured width
            // exceeds maxWidth.
            if(!toolTip.contains("<style>"))
                toolTip=Sizes.getScaledHTMLHeader()+toolTip;
            JLabel demo=new JLabel(toolTip);

            if(demo.getPreferredSize().width>maxWidth) {
                toolTip=toolTip.replace("<body>", "<body><div  style='width:"+maxWidth+"px;'>");
            }
        }
        return toolTip;
    }

    public static Dimension dim(int width, int height) {
        return new Dimension(scale(width), scale(height));
    }

    public static Dimension getDialogSize() {
        return getFrameDim(.7);
    }

    public static Dimension getFrameDim() {
        return getFrameDim(1);
    }

    /**
     * Reads the main frame's current size and truncates the result.
     */
    public static Dimension getFrameDim(double ratio) {
        int width = (int) (S.frame.getWidth() * ratio);
        int height = (int) (S.frame.getHeight() * ratio);
        return new Dimension(width, height);
    }

    public static Dimension getFrameDim(double width, double height) {
        width = S.frame.getWidth() * width;
        height = S.frame.getHeight() * height;
        return new Dimension((int) width, (int) height);
    }

    public static int getFrameHeight(double ratio) {
        return (int) (S.frame.getHeight() * ratio);
    }

    public static int getFrameWidth(final double ratio) {
        return getFrameWidth(ratio, 0);
    }

    public static int getFrameWidth(final double ratio, int min) {
        return getFrameWidth(ratio, min, 0);
    }

    /**
     * min and max are design values and are scaled, and zero or below disables each bound. For
     * example, with a frame 1000 wide and ratio 0.5 the width is 500. At scale 2, a min of 300
     * becomes 600 and lifts the result to 600.
     */
    public static int getFrameWidth(final double ratio, int min, int max) {
        double frameWidth = S.frame.getWidth() * ratio;
        // A zero width, such as an unshown frame, falls back to the default screen width times the
        // ratio.
        if (frameWidth == 0) {
            Log.warning("framewidth failed:" + S.frame.getBounds());
            int mainScreen = Toolkit.getDefaultToolkit().getScreenSize().width;
            frameWidth = mainScreen * ratio;
            Log.warning("new width:" + frameWidth);
        }
        if (min > 0) {
            frameWidth = Math.max(frameWidth, scale(min));
        }
        if (max > 0) {
            frameWidth = Math.min(frameWidth, scale(max));
        }
        return (int) frameWidth;
	}

    /**
     * Climbs the parent chain to the enclosing JRootPane and uses that pane's width, so the
     * component must already be inside one.
     */
    public static int getFrameWidth(JComponent component, double ratio) {
        while (!(component instanceof JRootPane)) {
            component = (JComponent) component.getParent();
        }
        return (int) (component.getWidth() * ratio);
    }

    public static String getHTMLHeader(int width) {
        return getScaledHTMLHeadPrefix() + "<body width=" + width + "pt>";
    }

    public static Dimension getPageDim() {
        return new Dimension(PAGE_WIDTH, PAGE_HEIGHT);
    }

	public static float getScale() {
		return scale; 
	}

    public static String getScaledHTMLCSS() {
        // Base sizes are design points. At scale 1.5 the body's 11 becomes 17pt, because 16.5
        // rounds up.
        return "body{font-size:" + scale(11) + "pt};h1{font-size:" +
                scale(24) +
                "pt;}h2{font-size:" + scale(20) + "pt;}h3{font-size:" + scale(16) +
                "pt;}h4{font-size:" + scale(14) + "pt} table{font-size:" +
                scale(12) +
                "pt}";
    }

    public static String getScaledHTMLHeader() {
        return getScaledHTMLHeadPrefix() + "</head><body>";
    }

    public static String getScaledHTMLHeadPrefix() {
        return "<HTML><head><style>" + getScaledHTMLCSS() +
                "</style>";
    }

    public static Dimension getScreenSize() {
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        return size;
    }

    public static String getTableHTMLHeader(int width) {
        // Uses a slightly larger body size and smaller headings than getScaledHTMLCSS. Only the
        // width part is rebuilt on each call.
        if (TABLE_HEADER == null) {
            TABLE_HEADER = "<HTML><head><style>body{font-size:" + scale(12) +
                    "pt};h1{font-size:" + scale(18) + "pt;}h2{font-size:" +
                    scale(16) + "pt;}h3{font-size:" + scale(14) + "pt;}h4{font-size:" +
                    scale(13) + "pt} table{font-size:" + scale(12) + "pt}";
        }
        String start = TABLE_HEADER;
        start += "</style> <body width=" + width + "pt>";
        return start;
    }

    /**
     * Measures with an identity transform, with antialiasing and fractional metrics on, so no
     * component is needed. The width is truncated to whole pixels.
     */
    public static int getTextWidth(String text, Font font) {
        AffineTransform affinetransform = new AffineTransform();
        FontRenderContext frc =
                new FontRenderContext(affinetransform, true, true);
        int textWidth = (int) (font.getStringBounds(text, frc).getWidth());
        return textWidth;
    }

    /**
     * calcScale must run before the constants below, because each scale call asserts the factor is
     * set.
     */
    public static void init() {
        calcScale();
        TABLE_HEADER = null;
        PAGE_WIDTH = scale(1280);
        HELP_BROWSER_WIDTH = scale(1150);
        PAGE_HEIGHT = scale(900);
        MESSAGE_WIDTH = scale(600);
        MESSAGE_WIDTH_MIN = scale(250);
        TERM_HEIGHT = scale(30);
        TERM_CORNERS = scale(10);
        DATE_BOX_WIDTH = scale(120);
        ALERT_SIZE = new Dimension(scale(200), scale(100));
        CONTROL_TREE_NODE_WIDTH = scale(500);
        CONTROL_TREE_NODE_HEIGHT = scale(22);
        TOOL_BAR_ICON = scale(20);
    }

    public static float scale(float target) {
        assert scale > 0;
        return target * scale;
    }

    public static int scale(int target) {
        assert scale > 0;
        // Rounds to nearest. For example, 11 at scale 1.25 is 13.75, which becomes 14.
        return (int) Math.round((double) target * scale);
    }

    public static String scaleHtmlFont(int fontSize, String text) {
        // The local name shadows the field and holds the scaled size, not the factor.
        int scale = scale(fontSize);
        return "<font size=" + scale + ">" + text + "</font>";
    }

    public static void setupForServer() {
        scale = 1;
    }

	public static void setUserScale(float scale) {
		// Zero resets: the saved key is cleared and the factor is zeroed so calcScale recomputes
		// it. Any other value is applied first and then stored as text.
		if (scale == 0) {
            RenderingService.get().setSystemKey(USER_SCALE_KEY, null);
			Sizes.scale = 0;
			calcScale();
		} else {
            Log.config("Set scale from menu:" + scale, "ui.size");
			setScale(scale);
			RenderingService.get().setSystemKey(USER_SCALE_KEY, scale + "");
		}
		PageView view = S.root;
		if (view != null) {
			view.reload(true);
		}
	}

    /** wrap and set the body text size */
    public static String wrapInHtml(int width, CharSequence text) {
        String setWidth = "";
        // The width is set only when the text has more than width/10 characters, so width 400
        // needs over 40. The width is scaled before being written in points.
        if (text.length() > width / 10) { // only if long enough to be help from
                                          // wrapping
            setWidth = " width=" + Sizes.scale(width) + "pt";
        }
        String result = getScaledHTMLHeadPrefix() + "</head>" + "<body " +
                setWidth + ">" + text;
        return result;
    }

	private static void calcScale() {

		if (Sizes.scale == 0) {
			// A saved user choice takes precedence over the DPI-based estimate.
			Float savedScale = SwingRenderingService.get().getSystemFloat(USER_SCALE_KEY);
			if (savedScale != null) {
                Log.config("Using saved scale " + savedScale, "ui.size");
                setScale(savedScale);
				return;
			}
			float dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			Dimension size = Sizes.getScreenSize();
			float scale = NumberUtil.scaleFont(dpi, size.width, size.height);
            Log.config("Calculating scale as  " + scale + " using " + dpi +
                    " and width:" +
                    size.width + ", height:" + size.height, "ui.size");
			setScale(scale);
		}
	}

	/**
	 * Keeps this class, MigLayout's horizontal and vertical scaling and ImageUtil on one factor.
	 * The layout calls read the field after it has been assigned.
	 */
	private static void setScale(float newScale) {
		Sizes.scale = newScale;
		PlatformDefaults.setHorizontalScaleFactor(scale); PlatformDefaults.setVerticalScaleFactor(scale);
        ImageUtil.scale = newScale;
	}

}
