/*
 * Resolves props by name: any name starting with Import_ is built from a saved import formula, and
 * every other name goes to the parent service.
 */
package eye.client.service;

import eye.prop.MorningstarPropService;
import eye.prop.Prop;
import eye.vodel.term.ImportProp;

public class ClientPropService extends MorningstarPropService {

	@Override
	public Prop getProp(String name) {
		ready();
		if (name.startsWith("Import_")) {
			return ImportProp.importSavedFormula(name);
		}
		return super.getProp(name);
	}

}
