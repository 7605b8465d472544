/*
 * Base namer whose createName does nothing; TermNamer overrides it for term vodels.
 */
package eye.vodel.service.naming;

import eye.util.TypedObject;
import eye.vodel.Vodel;

public class VodelNamer <W extends Vodel> extends TypedObject{

	public void createName(W vodel) {
		
	}

	@Override
	protected String getTypeSuffix() {
		return "Namer";
	}

}
