package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.HasListVodel;

import java.util.ArrayList;

/** A list of record references of one type */
public class RefListVodel extends HasListVodel<EyeRef> {
	public EyeType refType;
	public String refLabel;
	public String emptyText;
	public String helpText = "";
	public String search;
	public EyeRef newRef;
	public String filter;
	public int numColumns = 3;

	/** Returns a placeholder ticker ("B1", "B2", ...) for the reference's position in the list,
	 * or an error text if it is not in the list. */
	public String getFakeTickerFor(EyeRef ref) {
		int index = getValue().indexOf(ref);
		if (index == -1)
			return "ERROR:" + ref.recordLabel + " not registered";
		return "B" + (index + 1);
	}

	public RefListVodel(String name, EyeType refType) {
		setName(name);
		this.refType = refType;
		setValue(new ArrayList(), false);
	}

	@Override
	public void populate(String toParse) {
		throw new IllegalStateException("Not supported");
	}

	@Override
	protected void onValueChange() {
	}

}
