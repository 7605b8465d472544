/*
 * Holds the application's palette in public static fields, most of which stay null until init
 * assigns them. Only graphGen and offblack get values at declaration. init also fills the nested
 * Page and Label holders, while Tree.selection is set inline. Static helpers turn colors into HTML
 * hex strings and font-tag wrappers, choose black or white text for a background, and cache
 * gradient paints per color. Instance methods find a line color for a table column through a fixed
 * order of sources. They also keep user-chosen colors in a name-to-color map that is loaded once
 * from the CUSTOM_COLORS system key and saved back after every change.
 */
package eye.swing;

import com.jidesoft.utils.ColorUtils;

import eye.page.stock.EyeRef;
import eye.prop.Prop;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.service.stock.PosType;
import eye.transfer.EyeTable;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.CodedValueFormatter;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.color.ColorUtil;

/**
 * A singleton that consolidates all the colors used in the system
 */
public class ColorService extends EyeService {
	/**
	 * The color, GradientPanelUI and ColorGen fields below are read directly by callers, so
	 * anything that reads them before init runs sees null.
	 */
	public static Color realTimePrice;

	public static GradientPanelUI alertUI;
	public static GradientPanelUI sexyControlUI;
	public static GradientPanelUI editorUI;
	public static GradientPanelUI propUI;
	public static GradientPanelUI explorerUI;
	public static Color editorEvenTop;
	public static Color editorOddTop;
	public static Color editorVar;
	public static Color specialEditorVar;
	public static Color editorNum;
	public static Color editorPropRef;
	public static Color institutionalPropRef;
	public static Color editorVarRef;
	public static Color editorParen;
	public static Color decorative;
	public static Color resultsPopup;
	public static ColorGen tableRows;
	public static Color mapTabTop;
	public static GradientPanelUI mapTabUI;
	public static Color redText;
	public static Color greenText;
	public static Color mapBarTop;
	public static Color mapBarBottom;
	public static Color mapBadScoreText;
	public static Color mapGoodScoreText;
	public static ColorGen editableTerms;
	public static ColorGen disabledTerms;
	public static ColorGen readOnlyTerms;
	public static ColorGen graphGen = new ColorGen(Color.blue, Color.green, Color.pink, Color.orange, Color.cyan);
	public static Color transparent;
	public static Color offwhite;
	public static Color offblack = new Color(40, 40, 40);
	public static Color op;
	public static Color institutionalOp;
	public static String institutionalOpText;
	public static Color varHighlight;
	public static Color input;
	public static Color tableHeader;
	public static Color treeCat1;
	public static Color treeCat3;
	public static Color hyperlink;
	public static Color controlBody;
	public static Color tabBottom;
	public static Color action;
	public static Color alertBackground;
	public static Color alertBorder;
	public static Color lightGray;
	public static String filteredOnColor;
	public static String scoredOnColor;
	public static Color treePropCat;
	/**
	 * Caches one GradientPaint per color. It is created in init, so getTermPaint called before
	 * init fails with a NullPointerException.
	 */
	private static HashMap<Color, GradientPaint> termPaints;
	public static GradientPanelUI mapToolbarUI;
	public static String mapToolbarLabel;
	public static Color treeCat2;
	public static Color selected;
	public static Color almostWhite;
	public static ColorGen graphIndicators;
	public static Color greenBackground;
	public static Color redBackground;
	public static Color label;
	public static Color importFormulaRef;
	public static ColorGen highlighedTableRows;
	public static Color filterPopupBackground;
	public static ColorGen barChartsDark;
	public static ColorGen barChartsLight;
	public static String[] piePalette;
	public static Color screenshotBackground;
	public static Color waiting;
	public static Color chartBorder;
	/**
	 * Null until getCustomColors loads it or clearColors replaces it; setColor and clearColors
	 * keep the system key in step with it.
	 */
	private Map<String, Color> customColors;

	/*
	 * 
	 * custom colors need to be accessible by: property,formula,value and date
	 * column title (part formula, part value)
	 */
	public ColorService() {
		super.setGlobalService(true);
	}

	/**
	 * Returns the instance registered with ServiceUtil; getCustomColors loads through this
	 * instance rather than through this.
	 */
	public static ColorService get() {
		return ServiceUtil.requireService(ColorService.class);
	}

	/**
	 * get a suitable background color for the supplied color
	 */
	public static Color getBackgroundFor(Color dark) {
		return ColorUtils.getDerivedColor(dark, 0.95f);
	}

	public static Color getFontColorFor(Color c) {
		// Weighted brightness from 0 to 255, since the weights sum to 1. Pure blue (0,0,255) gives
		// 28, below 126, so white text; yellow (255,255,0) gives 226, so black text.
		int gray = (int) (c.getRed() * 0.30 + c.getGreen() * 0.59 + c.getBlue() * 0.11);
		if (gray < 126) {
			return Color.white;
		} else {
			return Color.black;
		}
	}

	public static String getHTML(Color color) {
		// getRGB packs alpha into the top byte, so an opaque color prints as eight hex digits
		// starting with "ff". Dropping the first two leaves rrggbb: Color(17,68,187) gives
		// "ff1144bb" and then "#1144bb".
		String rgb = Integer.toHexString(color.getRGB());
		rgb = rgb.substring(2, rgb.length());
		return "#" + rgb;
	}

	public static GradientPaint getTermPaint(Color c) {
		GradientPaint paint = termPaints.get(c);
		if (paint == null) {
			// Goes from c at the top to white at half the term height, and with cyclic set the
			// gradient repeats back and forth beyond that span. Color equality compares the ARGB
			// value, so equal colors share one cached paint.
			paint = new GradientPaint(0, 0, c, 0, Sizes.TERM_HEIGHT / 2, Color.white, true);
			termPaints.put(c, paint);
		}
		return paint;
	}

	public static Color getValueColor(Object obj) {
		// Null maps to offblack and each listed type to a fixed palette color. Any other type
		// throws, so a new value type needs its own branch here.
		if (obj == null) {
			return offblack;
		} else if (obj instanceof TermVodel) {
			return ColorService.editorVarRef;
		} else if (obj instanceof Prop) {
			// This color is a literal, so it does not follow init's palette.
			return Color.decode("#28655e");
		} else if (obj instanceof EyeRef) {
			return ColorService.varHighlight;
		} else if (obj instanceof Number || obj instanceof Date || obj instanceof Boolean) {
			return ColorService.editorNum;
		} else if (obj instanceof String) {
			return ColorService.editorNum;
		} else if (obj instanceof CodedValueFormatter.CodedValue) {
			return ColorService.editorNum;
		} else {
			throw new IllegalStateException(obj + " of type " + obj.getClass() + " was not expected");
		}
	}

	public static void makeTransparent(JComponent component) {
		// The component is always made non-opaque. The fully transparent background is set under
		// every look-and-feel except synthetica, where only a JEditorPane gets it.
		component.setOpaque(false);
		boolean setTransparent = SwingRenderingService.LOOK != SwingRenderingService.LookAndFeel.synthetica
				|| component instanceof JEditorPane;
		if (setTransparent) {
			component.setBackground(ColorService.transparent);
		}
	}

	/**
	 * uppercase hex string
	 */
	public static String toString(Color color) {
		// The assert is active only with assertions enabled; otherwise a null color fails at
		// getRGB.
		assert color != null;
		// Same digits as getHTML, only upper-cased, for example "#1144BB".
		return "#" + Integer.toHexString(color.getRGB()).substring(2).toUpperCase();

	}

	public static String wrap(String text, Color op) {
		StringBuilder accum = new StringBuilder();
		wrap(accum, text, op);
		return accum.toString();
	}

	public static void wrap(StringBuilder accum, String text, Color op) {
		// Produces <font color=#rrggbb>text</font>; the text is appended verbatim, so callers pass
		// HTML that is already formed.
		accum.append("<font color=" + getHTML(op));
		accum.append(">");
		accum.append(text);
		accum.append("</font>");
	}

	static void createColorChart() {
		String html = "<HTML>";
		String filter = "jidebutton";
		html += " <h2>UI Defaults</h2>";

		// Each UIManager default whose key contains the filter and whose value is a Color becomes
		// a div with that background. ColorUIResource is also a Color but is caught first, so
		// those rows lack the "color" prefix.
		for (Map.Entry<Object, Object> entry : UIManager.getDefaults().entrySet()) {
			if (filter == null || entry.getKey().toString().toLowerCase().contains(filter)) {
				Object value = entry.getValue();
				if (value instanceof ColorUIResource) {
					html += "<div style='background:" + getHTML((ColorUIResource) value) + "'>" + entry.getKey() + "</div>";
				} else if (value instanceof Color) {
					html += "<div style='background:" + getHTML((Color) value) + "'> color " + entry.getKey() + "</div>";
				}
			}
		}

		SwingRenderingService.get().report(html);
	}

	public void clearColors() {
		// Replacing the map and saving it at once means the stored key becomes an empty string,
		// and later lookups then fall through to the other color sources.
		customColors = new HashMap();
		saveMapToSystem(customColors, "CUSTOM_COLORS");
	}

	public Color decode(String colorText) {
		// A column can carry this marker instead of a color; returning null ends getColorFor's
		// search with no color rather than generating one.
		if (colorText.contentEquals("datesDontHaveColors")) {
			return null;// dates have no color
		} else if (StringUtils.isAlphaSpace(colorText)) {
			Color color = ColorMapper.getColor(colorText);
			if (color == null) {
				Log.assertSevere(colorText + " was not found in color mapper");
				return Color.gray;
			}
			return color;
		}
		// Anything else goes to Color.decode, which takes "#rrggbb", "0x" hex or signed decimal,
		// and throws NumberFormatException for other text.
		return Color.decode(colorText);
	}

	/**
	 * line colors are, in order of precedence: 1. custom colors saved by name 2.
	 * colors encoded in the name or term 3. colors associated with columns 4.
	 * colors generated for genFor
	 */
	public Color getColorFor(EyeTable table, String name, int col, Object genFor) {
		// A custom color saved under the exact name wins over every other source.
		Color lineColor = getCustomColors().get(name);
		if (lineColor != null) {
			return lineColor;
		}

		if (name.startsWith("plot-color-")) {
			// Takes the text between the prefix and the first underscore, so
			// "plot-color-red_close" decodes "red". A name with no underscore makes indexOf return
			// -1, and substring throws.
			String colorName = name.substring("plot-color-".length(), name.indexOf("_"));
			return decode(colorName);
		}

		Vodel v = Env.get(name);
		// A term found by this name can carry color text in its tooltip, which then decides the
		// color.
		if (v instanceof TermVodel) {
			String color = TermInfo.getColorTextFromTooptip((TermVodel) v);
			if (color != null) {
				return decode(color);
			}
		}

		// Columns with a COLUMN_COLORS list are colored by position. A "datesDontHaveColors" entry
		// yields null here and stops the search before generation.
		List<String> columnColors = (List) table.get(EyeTable.COLUMN_COLORS);
		if (columnColors != null) {
			String color = columnColors.get(col);
			return decode(color);
		}

		// With no genFor nothing is generated, so the caller gets null.
		if (genFor == null) {
			return null;
		}

		// Uses the shared static graphGen, so every instance and caller draws from the same
		// generator.
		lineColor = graphGen.next(genFor);
		return lineColor;
	}

	public final Color getColorFor(EyeTable table, String columnName, Object genFor) {
		// Looks up the column index by name, then applies the full precedence chain.
		return getColorFor(table, columnName, table.findColumn(columnName), genFor);
	}

	public Color getCustomColor(String name) {
		return getCustomColors().get(name);
	}

	public String getHTMLColor(EyeTable table, int col) {
		String name = table.getName(col);
		// A null genFor stops generation, so only explicit colors come back as HTML, and otherwise
		// null.
		Color result = getColorFor(table, name, null);
		if (result == null) {
			return null;
		}
		return ColorService.getHTML(result);
	}

	public Map<String, Color> getMapFromSystem(String key) {
		// The stored text is "name---rgb###" repeated, with rgb as the signed decimal from getRGB.
		// "a----16777216###b---255###" reads back as a black and b blue (0,0,255), since split
		// drops the trailing empty piece.
		HashMap<String, Color> ret = new HashMap();
		String value = super.getSystemKey(key);
		if (StringUtil.isEmpty(value)) {
			return ret;
		}
		String[] texts = value.split("###");
		for (String text : texts) {
			String[] m = text.split("---");
			// Color.decode accepts the signed decimal but ignores the alpha byte, so every loaded
			// color is opaque.
			Color color = Color.decode(m[1]);
			ret.put(m[0], color);
		}
		return ret;
	}

	@Override
	public void init() {
		// Splitting on runs of spaces gives one hex string per palette entry.
		piePalette = "#E57300 #A1C299 #FFFF00 #8900E5 #00BBE5 #1a113d #E19D9E #748002 #852D02 #6B94AA #E5B000 #E27E4A #790069 #04D0A8 #5C4869 #4f90c9 #E500E5 #00E5E5 #730000 #007300 #aca900 #7A87A1"
				.split(" +");
		// Each init call starts a fresh cache, dropping paints made from the earlier palette.
		termPaints = new HashMap();
		offwhite = Color.decode("#eeeeee");
		transparent = new Color(0, 0, 0, 0);
		screenshotBackground = Color.decode("#ffffff");
		waiting = Color.decode("#E1B65D");
		treeCat1 = Color.decode("#388722");
		treeCat2 = Color.decode("#959E93");
		treeCat3 = Color.decode("#5C615B");
		resultsPopup = Color.decode("#E7EDDF");
		input = Color.decode("#222222");
		editorEvenTop = ColorUtils.getDerivedColor(Color.decode("#E0E6FF"), 0.8f);
		editorOddTop = ColorUtils.getDerivedColor(Color.decode("#E3F2EB"), 0.6f);
		// Editable terms use the two editor tints, so they differ from the gray read-only and
		// disabled pairs.
		editableTerms = new ColorGen(editorEvenTop, editorOddTop);
		lightGray = Color.decode("#dddddd");
		Color firstReadOnly = Color.decode("#f8f8f8");
		Color secondReadOnly = Color.decode("#eeeeee");
		readOnlyTerms = new ColorGen(firstReadOnly, secondReadOnly);
		disabledTerms = new ColorGen(Color.decode("#bbbbbb"), Color.decode("#cccccc"));
		alertBackground = Color.decode("#FDFFF0");
		ColorService.alertUI = new GradientPanelUI(Color.white, alertBackground);
		alertBorder = Color.decode("#A39DC9");
		ColorService.editorUI = new GradientPanelUI(Color.white, Color.decode("#efefef"));
		decorative = Color.decode("#737A85");
		op = Color.decode("#5700B3");
		institutionalOpText = "#B0006D";
		institutionalOp = Color.decode(institutionalOpText);
		editorVar = Color.decode("#15164F");
		specialEditorVar = Color.decode("#395972");
		editorNum = Color.black;
		varHighlight = Color.decode("#181BDB");
		editorVarRef = Color.decode("#2225AA");
		editorParen = Color.decode("#222222");
		editorPropRef = Color.decode("#122E2B");
		// Relies on Prop's static color text already being set when init runs.
		institutionalPropRef = Color.decode(Prop.institutionalPropRefText);
		importFormulaRef = Color.decode("#BF6600");
		// Derived from editorPropRef, so it must stay after that assignment.
		treePropCat = ColorUtils.getDerivedColor(ColorService.editorPropRef, .3f);
		hyperlink = Color.decode("#1144BB");
		// Page colors are set here together with the main palette; Label.init is called last, at
		// the end of init.
		Page.init();
		tableHeader = Color.decode("#494A69");
		Tree.selection = Color.decode("#B55D1F");
		controlBody = Color.decode("#D3E2F0");
		action = Color.decode("#3E751E");
		redText = Color.decode("#750000");
		ColorService.greenText = Color.green.darker();
		mapTabTop = Color.decode("#5B81A3");
		ColorService.mapBarTop = Color.decode("#5B81A3");
		mapBarBottom = Color.black;
		ColorService.mapBadScoreText = Color.decode("#E34949");
		ColorService.mapGoodScoreText = Color.decode("#4B9638");
		greenBackground = Color.decode("#BDDEBD");
		ColorService.redBackground = Color.decode("#E3B6B9");
		tabBottom = Color.decode("#b3c2d0");
		// These UIs derive from mapTabTop and tabBottom, so they must follow both assignments
		// above.
		ColorService.mapToolbarUI = new GradientPanelUI(ColorUtils.getDerivedColor(mapTabTop, 1f),
				ColorUtils.getDerivedColor(mapTabTop, 0.85f));
		ColorService.mapTabUI = new GradientPanelUI(ColorUtils.getDerivedColor(mapTabTop, 0.75f), mapTabTop);
		ColorService.propUI = new GradientPanelUI(mapTabTop, ColorUtils.getDerivedColor(ColorService.tabBottom, .2f));

		ColorService.explorerUI = new GradientPanelUI(Color.decode("#476E65"), Color.decode("#131C1A"));
		ColorService.sexyControlUI = new GradientPanelUI(controlBody, controlBody.brighter());

		filteredOnColor = "#A85E0A";
		scoredOnColor = "#6E0854";
		mapToolbarLabel = "#6B6B6B";
		ColorService.label = Color.decode("#495F6B");
		selected = Color.decode("#3C7FAA");
		ColorService.almostWhite = Color.decode("#fffffe");
		// Alpha 90 of 255 lets content behind the popup show through.
		ColorService.filterPopupBackground = ColorUtil.setAlpha(ColorService.alertBackground, 90);
		ColorService.tableRows = new ColorGen(ColorUtil.setAlpha(Color.decode("#cccccc"), 50), Color.white);
		ColorService.highlighedTableRows = new ColorGen(
				ColorUtil.setAlpha(Color.decode("#D1DEEB"), 50),
				Color.decode("#E9EFF5"));
		ColorService.graphIndicators = new ColorGen(
				Color.decode("#0097b2"),
				Color.decode("#E69F00"),
				Color.decode("#D55E00"),
				Color.decode("#CC79A7"),
				Color.decode("#8E44AD"),
				Color.decode("#E74C3C"));
		ColorService.realTimePrice = Color.decode("#6b4a0a");

		ColorService.barChartsDark = new ColorGen("#003f5c");
		ColorService.barChartsLight = new ColorGen("#d45087");
		// Shares the same Color object as controlBody.
		ColorService.chartBorder = ColorService.controlBody;
		Label.init();
	}

	public void saveMapToSystem(Map<String, Color> map, String key) {
		StringBuilder a = new StringBuilder();
		for (Map.Entry<String, Color> entry : map.entrySet()) {
			if (entry.getValue() != null) {
				// Null colors are skipped, so a name set to null is not saved, and the alpha in
				// getRGB is lost again on load.
				a.append(entry.getKey() + "---" + entry.getValue().getRGB() + "###");
			}
		}
		setSystemKey(key, a.toString());
	}

	public void setColor(String name, Color color) {
		// getCustomColors loads the map before the put, so customColors is non-null when it is
		// saved.
		getCustomColors().put(name, color);
		saveMapToSystem(customColors, "CUSTOM_COLORS");
	}

	private Map<String, Color> getCustomColors() {
		if (customColors == null) {
			// Loaded once; later changes to the system key by other means are not read again in
			// this instance.
			customColors = get().getMapFromSystem("CUSTOM_COLORS");
		}
		return customColors;
	}

	static public class Label {
		public static Color SHORTED;
		public static Color COVERED;
		public static Color BOUGHT;
		public static Color SOLD;
		public static Color PENDING_SELL;
		public static Color PENDING_SHORT;
		public static Color PENDING_BUY;
		public static Color PENDING_COVER;

		/**
		 * Each listed PosType has its own label color; any other constant throws, and a null type
		 * fails with a NullPointerException at the switch.
		 */
		public static Color getSimPosColor(PosType type) {
			switch (type) {
				case BOUGHT:
					return Label.BOUGHT;
				case SOLD:
					return Label.SOLD;
				case SHORTING:
					return Label.SHORTED;
				case COVERED:
					return Label.COVERED;
				case PENDING_BUY:
					return Label.PENDING_BUY;
				case PENDING_SELL:
					return Label.PENDING_SELL;
				case PENDING_SHORT:
					return Label.PENDING_SHORT;
				case PENDING_COVER:
					return Label.PENDING_COVER;
				default:
					throw new IllegalStateException("What label should " + type + " be?");
			}
		}

		public static void init() {
			/*
			 * two basic hues: shorts: pink/purple longs: bluish grays
			 */
			Label.SHORTED = Color.decode("#66194d");
			Label.COVERED = Color.decode("#916f8a");
			Label.BOUGHT = Color.black;
			Label.SOLD = Color.decode("#aaaaaa");
			Label.PENDING_SELL = Color.decode("#72879c");
			Label.PENDING_SHORT = Color.decode("#502f52");
			Label.PENDING_BUY = Color.decode("#497199");
			Label.PENDING_COVER = Color.decode("#705868");
		}
	}

	static public class Page {

		public static Color gradientStart;
		public static Color gradientEnd;
		public static GradientPanelUI backgroundUI;
		public static GradientPanelUI toolbarUI;
		public static Color description;
		public static Color gradientComplement;
		public static Color menuEnd;
		public static GradientPanelUI menuBarUI;

		public static void init() {
			// The bands chain: the menu bar runs from fileStart to menuEnd, the toolbar from
			// menuEnd to gradientStart, and the background from gradientStart to gradientEnd. Each
			// band starts with the color the one above it ends with.
			gradientEnd = Color.decode("#e4f3ff");
			Color fileStart = Color.decode("#BED4E5");
			menuEnd = ColorUtils.getDerivedColor(fileStart, .8f);
			gradientStart = ColorUtils.getDerivedColor(fileStart, .9f);
			description = Color.decode("#ffffff");
			menuBarUI = new GradientPanelUI(fileStart, menuEnd);
			toolbarUI = new GradientPanelUI(menuEnd, gradientStart);
			backgroundUI = new GradientPanelUI(gradientStart, gradientEnd);

		}
	}

	static public class Tree {
		/**
		 * Assigned by ColorService.init, not by this class.
		 */
		public static Color selection;
	}
}
