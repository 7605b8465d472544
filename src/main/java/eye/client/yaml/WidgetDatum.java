package eye.client.yaml;

import eye.transfer.EyeData;
import eye.util.TypedObject;
import eye.vodel.DataVodel;

/* Loads data of type F into a vodel of type W. */
public abstract class WidgetDatum<W extends DataVodel,F> extends TypedObject {

	@Override
    protected String getTypeSuffix() {
		return "Datum";
	}

	/**
	 * Subclasses fill the given vodel from the source.
	 */
	protected abstract void load(W vodel, F source);


	/**
	 * Saving is not supported unless a subclass overrides this.
	 * */
	protected void save(W vodel, EyeData record) {
		throw new UnsupportedOperationException(vodel + "cannot yet be saved");
	}

}
