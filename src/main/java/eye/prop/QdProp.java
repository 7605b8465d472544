package eye.prop;

/** A Quandl series used as a property, named Qd_<database>.<dataset> (see getQuandlFromPermalink) */
public class QdProp extends Prop {
	protected static String CUSTOM_TOOLTIP = "<HTML>Custom Quandl property, showing the values of the Quandl data set ";

	public QdProp(String name) {
		setName(name);
		opType = OpType.numOp;
		super.setDescription(CUSTOM_TOOLTIP + "<b>" + getCode() + "</b>");
		setLabel("Quandl:" + getCode());
		shortLabel = "Quandl:" + getCode();

		becomeGlobal();
	}

	/** the Quandl code, e.g. WIKI/AAPL */
	public String getCode() {
		return getName().substring("Qd_".length()).replace(".", "/");
	}
}
