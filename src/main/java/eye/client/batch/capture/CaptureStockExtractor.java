/*
 * Collects a single candidate: the record whose id is given by the -id option, parsed as a long
 * and turned into a reference by NavService.
 */
package eye.client.batch.capture;

import eye.client.batch.ClientJob;
import eye.client.batch.Collector;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;

import org.kohsuke.args4j.Option;

public class CaptureStockExtractor extends Collector {

		@Option(name="-id", usage="master extractor default 'sector'")
		public String masterId = "3047701";

		@Override public void gatherCandidates(ClientJob job) {
			// TODO: master is default Sector label record
			long id = Long.parseLong( masterId);  // 3047701: WIG,  3518724: World Industry Group, 
			EyeRef ref = NavService.get().ensureRef( id);
			add( ref);
		}
}
