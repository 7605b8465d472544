/*
 * Base for pages that edit an account-owned record built around a strategy. conf registers the
 * editor, property, ticker, operator, sorter and disk-cache services on top of the inherited ones.
 * createVodel builds the page in a fixed order: inherited summary and account fields, the shared
 * tool tree, the subclass strategy, then the scaffold. setRecordId links a newly saved record back
 * to the master list it was picked from, and doFirstUpdate starts the first data update for
 * records loaded without error.
 */
package eye.page.stock;

import eye.NameInfo;
import eye.client.service.ClientPropService;
import eye.client.service.stock.TickerSorterService;
import eye.client.yaml.HasAccountDataService;
import eye.service.stock.TickerService;
import eye.transfer.DiskCacheService;
import eye.vodel.common.AutosaveVodel;
import eye.vodel.common.screen.HeaderVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.StrategyVodel;

import java.util.concurrent.Future;

public abstract class EditorPage<GSummary extends PageSummaryVodel> extends HasAccountPage<GSummary> {

	public StrategyVodel strategy;
	public AutosaveVodel autosave;
	// a pointer to what happens when somebody picks a specific flavor... hack
	private RefListVodel masterList;

	public EditorPage() {
	}

	/** Used only for formulas, themes, etc */
	public void copyPage() {
		// Clearing the record first makes the next save a new record; the label then gets " Copy"
		// appended, so "Trend" becomes "Trend Copy".
		clearRecord();
		summary.labelBox.setValue(summary.labelBox.getValue() + " Copy", true);
	}

	public void doFirstUpdate(Future realWorker) {
		// New records and records that failed to load get no first update.
		if (!isNewRecord() && !errorOnLoad) {
			eye.swing.S.root.setPreparingUpdate(true);
			// The real update
			HasAccountDataService.get().update(realWorker, null, "init", null);
		}
	}

	public ToolTreeVodel ensureControlTree() {
		return Env.ensureGlobal(ToolTreeVodel.class);
	}

	/** "My " followed by the record type's short label */
	public String getBlankLabel() {
		return "My " + getRecordType().shortLabel();
	}

	public RefListVodel getMasterList() {
		return masterList;
	}

	@Override
	public PageVodel newInstance(boolean copyCrumbs) {
		// The wizard is copied so the new instance stays in the same wizard.
		EditorPage newInstance = (EditorPage) super.newInstance(copyCrumbs);
		newInstance.wizard = wizard;
		return newInstance;
	}

	public void setMasterList(RefListVodel masterList) {
		this.masterList = masterList;
	}

	@Override
	public void setRecordId(Long recordId) {
		super.setRecordId(recordId);
		// Once a master list is set and the record gets an id, the list receives a ref to this
		// page; the field is then cleared, so this happens only once.
		if (recordId != null && masterList != null) {
			masterList.newRef = new EyeRef(this);
			masterList = null;
		}
	}

	@Override
	public String validate() {
		// The strategy is type-checked before the inherited checks run.
		strategy.typeCheck();
		return super.validate();
	}

	// ****************************** initialization

	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		super.conf(env, mode);
		env.ensureService(EditorDataService.class);
		env.ensureService(ClientPropService.class);
		env.ensureService(TickerService.class);
		env.ensureService(Ops.class);
		env.ensureService(TickerSorterService.class);
		env.ensureService(DiskCacheService.class);
		NameInfo.init();
	}

	@Override
	protected HeaderVodel createHeader() {
		assert header == null;
		HeaderVodel newHeader = new HeaderVodel();
		newHeader.setLabel(getLabel());
		return newHeader;
	}

	/** can be overridden */
	protected void createScaffold() {
		NavService.get().maybeUpdate();
	}

	protected abstract void createStrategy();

	@Override
	protected void createVodel() {
		// Runs after the inherited build so summary and account fields exist; the strategy is made
		// before the scaffold, so scaffold code sees the strategy field set.
		super.createVodel();
		ensureControlTree();
		createStrategy();
		createScaffold();
	}

}
