/*
 * Builds the application's shared Swing styling: scaled empty and line borders, a cache of scaled
 * Verdana fonts, HTML font-size snippets, a help stylesheet carrying the current zoom, and a few
 * icons. Styles.init drives it in a fixed order. Sizes.init first sets the factor that every later
 * createEmptyBorder and Sizes.scale call needs, then the borders are made, then Fonts.init,
 * Images.init and the help CSS. Fonts depends on SystemFont, whose float deriveFont goes through a
 * size-keyed cache, so fonts of equal size obtained that way are one shared instance. All results
 * are public static fields that callers read after init.
 */
package eye.swing;

import com.jidesoft.swing.PartialLineBorder;

import eye.EyeConstants;
import eye.util.ClassLoaderUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class Styles {
	/**
	 * Left inset shared by the var borders. It is set in init before they are built and is itself
	 * unscaled until createEmptyBorder scales it.
	 */
	public static int varOffset;
	public static Border compact;
	public static Border normalBorder;
	public static Border varCompact;
	public static Border varNormal;
	public static Border varPadding;
	public static Border leftParen;


	public static Border rightParen;
	public static Border whatBorder;
	public static Border notSelectedBorder;
	public static Border noWarningBorder;
	public static Border alertBorder;
	public static Border alertPadding;
	public static Border secAlertPadding;
	public static PartialLineBorder secAlertBorder;

	public static Border itemPadding;
	public static EmptyBorder tableDefaultBorder;
	public static CompoundBorder tableHighlighedBorder;

	public static URL HELP_CSS;

	/**
	 * Each side is a design value scaled through Sizes.scale, so Sizes.init must have run. For
	 * example, 10 at scale 1.5 becomes 15.
	 */
	public static Border createEmptyBorder(int top, int left, int bottom, int right) {
		top = Sizes.scale(top);
		left = Sizes.scale(left);
		bottom = Sizes.scale(bottom);
		right = Sizes.scale(right);
		return BorderFactory.createEmptyBorder(top, left, bottom, right);
	}

	/**
	 * Sizes.init comes first because each createEmptyBorder asserts the scale is set. Running init
	 * again after a scale change rebuilds the borders, both font caches and the help CSS file.
	 */
	public static void init() throws Exception {
		Sizes.init();
        EyeConstants.init();
		final int top = 3, bottom = top;
		varOffset = 16;
		compact = createEmptyBorder(top, 1, bottom, 1);
		normalBorder = createEmptyBorder(top, 2, bottom, 2);
		varCompact = createEmptyBorder(top, varOffset, bottom, 2);
		varNormal = createEmptyBorder(top, varOffset + 4, bottom, 2);

		rightParen = createEmptyBorder(top, 1, bottom, 3);
		leftParen = createEmptyBorder(top, 3, bottom, 1);
		whatBorder = createEmptyBorder(0, 6, 0, 6);

		// The alert border is a one-pixel line around 10-unit scaled padding. The secondary alert
		// border is a PartialLineBorder limited through setSides(2).
		LineBorder line = new LineBorder(ColorService.alertBorder);
		alertPadding = createEmptyBorder(10, 10, 10, 10);
		alertBorder = new CompoundBorder(line, alertPadding);
		secAlertBorder = new PartialLineBorder(ColorService.alertBorder, 1, false, 2);
		secAlertBorder.setSides(2);
		secAlertPadding = createEmptyBorder(4, 4, 5, 0);

		notSelectedBorder = createEmptyBorder(3, 2, 3, 2);
		noWarningBorder = createEmptyBorder(1, 1, 1, 1);

		varPadding = createEmptyBorder(3, 10, 4, 10);
		itemPadding = createEmptyBorder(7, 10, 4, 10);

		// compound
		tableDefaultBorder = new EmptyBorder(3, 10, 3, 10);
		// The table borders use EmptyBorder directly, so unlike the borders above their insets are
		// not scaled.
		EmptyBorder highlightedBorder = new EmptyBorder(2, 10, 2, 10);
		PartialLineBorder border = new PartialLineBorder(
				ColorService.selected, 1, 3);
		tableHighlighedBorder = new CompoundBorder(border, highlightedBorder);

		// Fonts.init scales through Sizes.scale, and ImageUtil's factor is set by Sizes.init, so
		// both run after it.
		Fonts.init();
        Images.init();
        initHelpCss();
	}

	/**
	 * True for any factor other than exactly 1, including the unset 0.
	 */
	public static boolean isScaled() {
		return Sizes.scale != 1;
	}

	public static Color lightenColor(Color c) {
		return lightenColor(c, 0.8333333333333334);
	}

    /**
     * Moves each channel toward 255 by the fraction amt. With the default 5/6, red 60 becomes 60 +
     * 195 × 0.8333 ≈ 222 after truncation. amt 0 keeps the color, 1 gives white, and alpha is not
     * carried over.
     */
    public static Color lightenColor(Color c, double amt) {
        return new java.awt.Color(
                (int) (c.getRed() + (255 - c.getRed()) * amt),
                (int) (c.getGreen() + (255 - c.getGreen()) * amt),
                (int) (c.getBlue() + (255 - c.getBlue()) * amt));
    }

	/**
	 * Writes the keys into both the global UIManager defaults and the current look-and-feel's own
	 * defaults table.
	 */
	public static void setUIMods() {
		UIManager.getDefaults().put("ToolTip.background", new ColorUIResource(Color.BLUE));
		UIManager.getLookAndFeel().getDefaults()
				.put("ToolTip.background", new ColorUIResource(Color.BLUE));
		UIManager.getLookAndFeel().getDefaults()
				.put("JideSplitPaneDivider.background", new ColorUIResource(255, 0, 0));
	}

	/**
	 * Loads the bundled help.css and prefixes a body zoom rule with the current factor, so scale
	 * 1.5 gives body{zoom:1.5;}. It saves the result to the help CSS file and points HELP_CSS at
	 * that file. It therefore needs Sizes.init first. Only URL conversion failures are caught and
	 * rethrown wrapped.
	 */
	private static void initHelpCss() {
		try {
            URL defaultStyles =
                    HelpBrowser.class.getResource("help.css").toURI().toURL();
            String extra;
            extra = InputStreamUtil.loadResource(defaultStyles);
			File location = EyeConstants.getHelpCssFile();
			float modifiedScale = Sizes.getScale();
			String zoom = "body{zoom:" + modifiedScale + ";}";
			FileUtil.save(location, zoom + "\n/** Default Css */\n" + extra);
			HELP_CSS = location.toURI().toURL();
		} catch (MalformedURLException | URISyntaxException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * This class is used to share instances of fonts.
	 * */

	public static class Fonts {

		public static Font decorative, treeInfo, op, symbolOp, selectedTreeItem,
                autoCorrect, treeItem, treeCat1, instructions, input,
                sectionLabel,
				subSectionLabel, paren1, paren2, paren3, varRef, fieldLabel, editorNumOrProp, title, northLabel, hyperlink,
				sectionInput, lineLabel, scatterChartLabel, scatterChartLabelMicro, textBlock, treeCat2, treeCat3, toolTreeTip,
				tabTitle;

		public static Font h3;
		public static Font h4System;
		public static Font tab;
		public static Font selectedTab;
        public static Font small;
		public static Font block;
		public static Font normal;
		public static Font big;
		public static Font large;
		public static Font huge;
		public static Font giant;
		public static Font systemFont;
		public static Font tiny;
		public static Font micro;
		public static Font compactButton;
		public static Font graphTick;

		public static final class BreadCrumb {
			public static Font current, rest, filler;
		}

		/*
		 * this is for the input fields stored here as a simple instance
		 */
		private static Font inputFont;
		private static Font FIXED_FONT;
		/**
		 * Cache of SystemFont instances keyed by point size. init creates it, so deriveSystem and
		 * deriveUnscaledSystem need init to have run.
		 */
		private static HashMap<Integer, Font> systemFonts;

		/**
		 * Loads and registers the bundled font once, then derives a freshly scaled size on each
		 * call. On a read or format failure it logs and falls back to deriveSystem. That call
		 * receives the still-unscaled size, because those failures occur before the scaling step.
		 */
		public static Font getInconsolata(float size) {
			try {
				if (FIXED_FONT == null) {
					InputStream steam =
                            ClassLoaderUtil
                                    .getResourceAsStream("./lib/fonts/Inconsolata-Regular.ttf");
					assert steam.available() > 0;
                    Font customFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT,
                            steam);
					GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    ge.registerFont(customFont);
					FIXED_FONT = customFont;
				}
				size = Sizes.scale(size);
				return FIXED_FONT.deriveFont(size);
			} catch (IOException | FontFormatException e) {
				Log.severe(e);
				return deriveSystem(size);
			}
		}

        /** deriving this way makes it shareable */
		public static Font deriveSystem(float fontSize) {
			// The scaled size is truncated to int. For example, 11 at scale 1.5 is 16.5 and yields
			// the 16-point instance.
			fontSize = Sizes.scale(fontSize);
			return deriveUnscaledSystem((int) fontSize);
		}

		public static Font deriveUnscaledSystem(int size) {
			// sizes are capped at 200
			size = Math.min(size, 200);
			// Each size gets exactly one SystemFont, so repeated calls and SystemFont.deriveFont
			// return the same object.
			Font f = systemFonts.get(size);
			if (f == null) {
				f = new SystemFont("Verdana", Font.PLAIN, size);
				systemFonts.put(size, f);
			}
			return f;
		}

		/**
		 * Returns only an opening tag with the scaled size, so the caller must close it.
		 */
		public static String emitFont(int size) {
			return "<font size='" + Sizes.scale(size) + "'>";
		}

		public static String emitFont(int i, String color) {
			return "<font size='" + Sizes.scale(i) + "'" + "color='" + color + "'>";
		}

		/**
		 * Wraps text in a span sized in scaled pixels. For example, 10 at scale 1.5 gives
		 * font-size:15px.
		 */
		public static String emitHtml(int i, String text) {
			i = Sizes.scale(i);
			return "<span style='font-size:" + i + "px'>" + text
					+ "</span>";
		}

		public static String emitHtml(final int size, String text, String color) {
			final int scaledSize = Sizes.scale(size);
            return "<span style='font-size:" + scaledSize +
                    "px'><font color=" +
                    color + ">" + text + "</font>" + "</span>";
        }

        /**
         * Unlike the other overloads it sets no size, so the text keeps the surrounding font size.
         */
        public static String emitHtml(String text, String color) {
            return "<span><font color=" +
                    color + ">" + text + "</font>" + "</span>";
        }

		/**
		 * Maps each plain font to its underlined variant. Being bidirectional lets removeUnderline
		 * go from an underlined font back to its plain one.
		 */
		public static BidiMap underlineFonts;

		/**
		 * Returns the cached underlined variant if there is one. A font that is itself a stored
		 * variant comes back unchanged, so underlines never stack. Otherwise it derives a low
		 * two-pixel underline, registers it and caches the pair.
		 */
		public static Font addUnderline(Font f) {
			Font underline = (Font) underlineFonts.get(f);
			if (underline == null) {
				if (underlineFonts.getKey(f) != null) {
					return f;
				}
				Map attributes = f.getAttributes();
				attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_TWO_PIXEL);
				underline = f.deriveFont(attributes);

				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				ge.registerFont(underline);
				underlineFonts.put(f, underline);
			}
			return underline;
		}

		/**
		 * Sizes are scaled once here. systemFont and inputFont are the same SystemFont, so each
		 * float deriveFont below goes through deriveUnscaledSystem without scaling again. Equal
		 * sizes therefore share one object; for example, normal, op, input and varRef are the same
		 * Font. Both caches are recreated on every run.
		 */
		public static void init() throws Exception {
            underlineFonts = new DualHashBidiMap<Font, Font>();
			float microSize = Sizes.scale(7);
			float smallSize = Sizes.scale(11);
			float blockSize = Sizes.scale(14);
            float normalSize = Sizes.scale(16);
            float bigSize = Sizes.scale(18);
            float largeSize = Sizes.scale(20);
            float hugeSize = Sizes.scale(24);
            float giantSize = Sizes.scale(30);

			systemFonts = new HashMap<Integer, Font>();

            // Built directly rather than through the cache, so it is a separate object from any
            // cached font of the same size.
            systemFont = new SystemFont("Verdana", Font.PLAIN, Sizes.scale(12));
			inputFont = systemFont;
			compactButton = systemFont.deriveFont(normalSize);
			graphTick = systemFont.deriveFont(blockSize);

			GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
			genv.registerFont(inputFont);

            h3 = inputFont.deriveFont(largeSize);
            small = inputFont.deriveFont(smallSize);
			block = inputFont.deriveFont(blockSize);
			normal = inputFont.deriveFont(normalSize);
			big = inputFont.deriveFont(bigSize);
			large = inputFont.deriveFont(largeSize);
			huge = inputFont.deriveFont(hugeSize);
			giant = inputFont.deriveFont(giantSize);
			normal = inputFont.deriveFont(normalSize);

			h4System = systemFont.deriveFont(blockSize);
			tab = systemFont.deriveFont(blockSize);
			selectedTab = systemFont.deriveFont(blockSize);
			varRef = inputFont.deriveFont(normalSize);
			editorNumOrProp = inputFont.deriveFont(blockSize);
			op = inputFont.deriveFont(normalSize);
			symbolOp = systemFont.deriveFont(bigSize);
			paren1 = inputFont.deriveFont(hugeSize);
			paren2 = inputFont.deriveFont(largeSize);
			paren3 = inputFont.deriveFont(normalSize);
			input = inputFont.deriveFont(normalSize);
			autoCorrect = systemFont.deriveFont(normalSize);
			sectionLabel = inputFont.deriveFont(giantSize);
			subSectionLabel = inputFont.deriveFont(hugeSize);

			treeItem = systemFont.deriveFont(blockSize);
			treeInfo = systemFont.deriveFont(smallSize);

			selectedTreeItem = systemFont.deriveFont(normalSize);
			// SystemFont does not override deriveFont(Map), so this underlined font is an ordinary
			// Font outside the cache.
			Map attributes = selectedTreeItem.getAttributes();
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
			selectedTreeItem = selectedTreeItem.deriveFont(attributes);

			treeCat1 = systemFont.deriveFont(bigSize);
			Styles.Fonts.treeCat2 = systemFont.deriveFont(bigSize);
			treeCat3 = systemFont.deriveFont(normalSize);
			toolTreeTip = systemFont.deriveFont(normalSize);

			hyperlink = inputFont.deriveFont(normalSize);
			fieldLabel = inputFont.deriveFont(normalSize);

			// The style-and-size overload also bypasses the cache, giving a separate bold Font.
			lineLabel = inputFont.deriveFont(Font.BOLD, normalSize);
			scatterChartLabel = inputFont.deriveFont(bigSize);
			scatterChartLabelMicro = inputFont.deriveFont(microSize);
			sectionInput = inputFont.deriveFont(normalSize);

			title = inputFont.deriveFont(hugeSize);
			decorative = inputFont.deriveFont(smallSize);
			instructions = systemFont.deriveFont(smallSize);
			textBlock = systemFont.deriveFont(blockSize);

			BreadCrumb.current = systemFont.deriveFont(normalSize);
			BreadCrumb.rest = systemFont.deriveFont(blockSize);
			BreadCrumb.filler = systemFont.deriveFont(blockSize);

			tabTitle = systemFont.deriveFont(smallSize);
			tiny = systemFont.deriveFont(smallSize);
			micro = systemFont.deriveFont(microSize);

			// The style-only overload is not overridden either, so this bold variant of tiny is an
			// ordinary Font. The two table fonts are plain Verdana fonts built directly at scaled
			// sizes.
			northLabel = tiny.deriveFont(Font.BOLD);
			tableHeaderFont = new Font("Verdana", Font.BOLD, Sizes.scale(12));
            tableFont = new Font("Verdana", Font.PLAIN, Sizes.scale(11));

		}

		/**
		 * A font that has an underlined variant is already plain and is returned as is. An
		 * underlined variant maps back to its plain key, and fonts unknown to the map come back
		 * unchanged.
		 */
		public static Font removeUnderline(Font f) {
			if (underlineFonts.get(f) != null) {
				return f;
			}
			Font answer = (Font) underlineFonts.getKey(f);
			if (answer == null) {
				return f;
			}
			return answer;
		}

		/**
		 * s1 to s7 step the unscaled pixel size by two, from 6 to 18, before emitHtml scales it.
		 * For example, s3 at scale 1.5 gives 15px.
		 */
		public static String s1(String text) {
			return emitHtml(6, text);
		}

		public static String s1(String text, String color) {
			return emitHtml(6, text, color);
		}

		public static String s2(String text) {
			return emitHtml(8, text);
		}

		/**
		 * Converts the Color to an HTML color string through ColorService before wrapping.
		 */
		public static String s2(String text, Color color) {
			return emitHtml(8, text, ColorService.getHTML(color));
		}

		public static String s2(String text, String color) {
			return emitHtml(8, text, color);
		}

		public static String s3(String text) {
			return emitHtml(10, text);
		}

		public static String s3(String text, String color) {
			return emitHtml(10, text, color);
		}

		public static String s4(String text) {
			return emitHtml(12, text);
		}

		public static String s4(String text, String color) {
			return emitHtml(12, text, color);
		}

		public static String s5(String text) {
			return emitHtml(14, text);
		}

		public static String s5(String text, String color) {
			return emitHtml(14, text, color);
		}

		public static String s6(String text) {
			return emitHtml(16, text);
		}

		public static String s6(String text, String color) {
			return emitHtml(16, text, color);
		}

		public static String s7(String text) {
			return emitHtml(18, text);
		}

		public static String s7(String text, String color) {
			return emitHtml(18, text, color);
		}

		public static Font tableHeaderFont;
        public static Font tableFont;


        /** font that is scaled - but not normal font scale */
		public static class SystemFont extends Font {
			public SystemFont(String name, int style, int size) {
				super(name, style, size);
			}

			@Override
			public Font deriveFont(float size) {
				// Sends float derivations to the shared cache and truncates the size to int. The
				// value is treated as already scaled, so callers must pass scaled sizes.
				return deriveUnscaledSystem((int) size);
			}
		}

	}

	public static class Images {
		public static ImageIcon info;
		public static Object screenshot;
		public static ImageIcon deleteItem;

		public static void init() {
			// Each icon is fetched by resource name and sized through ImageUtil.getScaledIcon.
			// This runs after Sizes.init has given ImageUtil its factor.
			info = ImageUtil.getScaledIcon("info.png", 15, 15);
			screenshot = ImageUtil.getScaledIcon("camera-icon.png", 15, 15);
			deleteItem = ImageUtil.getScaledIcon("delete-icon", 9, 9);
		}
	}

}
