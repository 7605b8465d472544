package eye.client.batch;

import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.collection.MapUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.Option;

/** collect stocks based on properties defined in the system */
public class PropCollector extends Collector {
	/**
	 * Static, so once debug() sets it, every instance sees it.
	 */
	public static boolean DEBUG;

	/** name of a pick filter to use as a template */
	@Option(name = "-template", usage = "specify name of template")
	public String templateName;
	public EyeRef template;
	/** keywords to find in prop names as a boolean OR, default MarketCap, PE, Beta */
	@Option(name = "-filter", usage = "filter for which properties to to match, default "
			+ "'MarketCap, PE, Beta'")
	public String filter = "MarketCap PE Beta";
	public EyeRecord templateData;
	private List<Prop> props = new ArrayList();

	/**
	 * Uses the currently open page as the template instead of a named pick filter. That page must
	 * be a HasAccountPage or the cast fails.
	 */
	public void debug() {
		template = new EyeRef((HasAccountPage) Env.getPage());
		DEBUG = true;
		templateData = (EyeRecord) EditorDataService.get().createUpdateRecord().require("strategy");
		run();
	}

	@Override
	public void gatherCandidates(ClientJob job) {
		// Resolves templateName to a pick filter node, then loads its "strategy" record from the
		// server by record id. The name must match an existing pick filter.
		template = NavService.get()
				.getLoadNode(templateName, EyeType.pickFilter)
				.createRef();
		templateData = (EyeRecord) HttpConnectionService.get()
				.get("PickFilterControl/load", MapUtil.create("id", template.recordId))
				.require("strategy");
		List<EyeRef> list = run();
		assert list != null;
	}

	/** find out what the rules are, what properties to filter, etc */
	protected EyeRecord createScreener(Prop p) {
		return null;
	}

	/**
	 * The list is rebuilt on each call, so repeated runs don't pile up props. The split is on
	 * single spaces: the default gives three names, and a double space yields an empty name.
	 */
	protected void gatherProps() {
		props = new ArrayList();
		for (String propName: filter.split(" "))
			props.add(PropLookupService.get().getProp(propName));
		Log.info("Gathered " + props.size() + " Properties to run");
	}

	protected List<EyeRef> run() {
		gatherProps();
		for (Prop p: props) {
			EyeRecord data = createScreener(p);
			assert data != null;
		}
		return null;
	}
}
