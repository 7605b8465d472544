/*
 * Loads a record id into a reference widget and saves the reference back as its record id, with
 * null meaning no reference on both sides.
 */
package eye.client.yaml;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.transfer.EyeData;

public class RefDatum extends WidgetDatum<RefVodel, Number> {

	@Override
	protected void load(final RefVodel vodel, Number number) {
		if (number != null) {
			Long value = number.longValue();
			// When NavService refs are not yet available, the load is queued and later repeated
			// with the same id; otherwise the id is resolved at once.
			if (NavService.get().refs != null) {
				try {
					EyeRef ref = NavService.get().ensureRef(value);
					vodel.setValue(ref, false);
				} catch (IllegalStateException e) {
					 // An id that `ensureRef` rejects still loads, as a ref labelled "unknown"
					 // that carries the widget's record type.
					 EyeRef ref = new EyeRef(null, value, "unknown", "unknown");
					 ref.recordType = vodel.recordType;
					 vodel.setValue(ref, false);
				}
			} else {
				NavService.get().addPending(() -> load(vodel, value));
			}
		}
		else {
			vodel.clear(false);
		}
	}
	@Override
	protected void save(RefVodel vodel, EyeData r) {
		if (vodel.getValue() == null) {
			r.set(vodel.getName(), null);
		}
		else {
			r.set(vodel.getName(), vodel.getValue().getRecordId());
		}	
	}
}
