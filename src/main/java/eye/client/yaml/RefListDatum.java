/*
 * Loads a list of record ids into a reference-list widget as `EyeRef`s and saves them back as ids.
 * `load` is final: until NavService is ready it queues itself to run again, and then it hands the
 * list to `doLoad`, which subclasses may override.
 */
package eye.client.yaml;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.page.stock.RefListVodel;
import eye.transfer.EyeData;
import eye.util.logging.Log;
import eye.vodel.service.RenderingService;

import java.util.ArrayList;
import java.util.List;

public class RefListDatum<V extends RefListVodel> extends WidgetDatum<V, List> {

	protected void doLoad(final V vodel, final List field) {
		ArrayList<EyeRef> accum = new ArrayList<EyeRef>();
		for (Object value : field) {
			// An id that fails to resolve is logged and skipped instead of failing the whole list,
			// and the user is told when rendering is ready. For example, ids [3, 99] with 99
			// unknown load as one ref.
			try {
				accum.add(NavService.get().ensureRef(Long.valueOf(((Number) value).longValue())));
			} catch (Throwable e) {
				Log.severe(value+" ref doesn't seem to exist", e);
				if (RenderingService.get().isReady())
					RenderingService
							.get()
							.emergencyReport(
									"One of the formulas or screeners you refer to id="
											+ value
											+ " does not seem to exist, so we are removing it. ");
			}
		}
		vodel.setValue(accum, false);
	}

	@Override
	protected final void load(final V vodel, final List field) {
		if (!NavService.get().isReady()) {
			NavService.get().addPending(() -> load(vodel, field));
			return;
		}

		doLoad(vodel, field);
	}

	@Override
	protected void save(RefListVodel vodel, EyeData record) {
		List<Long> accum = new ArrayList<>();
		// Save expects the widget's value to be an `ArrayList` of `EyeRef`s, which is what
		// `doLoad` stores.
		for (EyeRef value : (ArrayList<EyeRef>) vodel.getValue()) {
			accum.add(value.getRecordId());
		}
		record.set(vodel.getName(), accum);
	}
}
