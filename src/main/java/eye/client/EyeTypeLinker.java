/*
 * Links each EyeType constant to the Java class used for its values, pairing them by identical
 * constant name; getType resolves an EyeType through valueOf on this enum and returns the class
 * stored for it.
 */
package eye.client;

import eye.transfer.EyeType;

public enum EyeTypeLinker {

	// primitives
	Boolean(java.lang.Boolean.class), Float(java.lang.Double.class),
	Price(java.lang.Double.class),
	String(java.lang.String.class), Integer(java.lang.Integer.class),
	Long(java.lang.Long.class),
	Date(java.util.Date.class),
	Percent(java.lang.Float.class),
	DateTime(java.util.Date.class),
	DateOnly(java.util.Date.class),
	Op(eye.vodel.term.Operator.class),
	Prop(eye.prop.Prop.class),
	pickFilter(eye.page.stock.PickFilterPage.class, "Stock Screener"),
	tradingModel(eye.page.stock.TradingModelPage.class, "Trading Model"),
	watchlist(eye.page.stock.WatchlistPage.class, "Watchlist"),
	stockPick(eye.page.stock.StockPickPage.class, "Trading Model"),
	/**
	 * macro carries no class, so getType returns null for it.
	 */
	macro(null, "Formula"),
	account(eye.page.stock.AccountPage.class),
	visuals(eye.page.museum.vis.VisualsPage.class, "Visuals Test"),
	
	StringList(java.lang.String[].class),
	DateList(java.util.Date[].class),
	watchPick(eye.page.stock.WatchlistPage.class, "Trading Model"),
	holding(eye.page.stock.HoldingPage.class, "home"),
	note(java.lang.String.class),
	Coded(java.lang.Double.class),
	course(eye.vodel.school.CoursePage.class, "Course"),
	homework(eye.vodel.school.HomeworkFilterPage.class),
	simOrder(eye.vodel.sim.SimOrderPage.class),
	;

	private Class clazz;

	EyeTypeLinker(Class clazz) {
		this.clazz = clazz;
	}


	EyeTypeLinker(Class clazz, String label) {
		this.clazz = clazz;
	}

	/**
	 * The lookup is by exact, case-sensitive name, e.g. EyeType.pickFilter resolves to pickFilter
	 * and returns PickFilterPage.class; an EyeType with no same-named constant here makes valueOf
	 * throw IllegalArgumentException.
	 */
	public static Class<?> getType(EyeType eyeType) {

		EyeTypeLinker link = EyeTypeLinker.valueOf(eyeType.name());

		return link.clazz;
	}

}
