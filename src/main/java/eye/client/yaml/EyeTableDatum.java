/*
 * Hands a loaded `EyeTable` straight to a table widget; only loading is defined here.
 */
package eye.client.yaml;

import eye.transfer.EyeTable;
import eye.vodel.common.EyeTableVodel;

public class EyeTableDatum<W extends EyeTableVodel> extends WidgetDatum<W, EyeTable> {

	@Override
	protected void load(W vodel, EyeTable field) {
		vodel.setTable(field);
	}

}
