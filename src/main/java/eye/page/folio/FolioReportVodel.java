/*
 * Holds the input vodels for a portfolio performance report: benchmark tickers, portfolio and
 * custom-field pickers, an optional date range and a list of option checkboxes. The constructor
 * fills the benchmark list from createDefaultBenchmarkList, which subclasses override. Callers
 * choose which checkboxes to add through setupIndividual or addStandard. Every checkbox is both
 * added as a child and recorded in folioOptions, and its name carries the meta-report-has- prefix.
 */
package eye.page.folio;

import eye.page.stock.RefListVodel;
import eye.page.stock.TickerListVodel;
import eye.service.stock.TickerService;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.vodel.Vodel;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.List;

public class FolioReportVodel extends Vodel {
	private DateRangeVodel range;
	/**
	 * Holds the checkboxes in the order they were added, alongside their registration as children.
	 */
	public List<CheckBoxVodel> folioOptions = new ArrayList<CheckBoxVodel>();

	/**
	 * Initialised before the constructor body, so it already exists when the default benchmarks
	 * are set.
	 */
	public TickerListVodel benchmarks = add(new TickerListVodel("meta-report-tickers"));
	public RefListVodel folios;
	public EyeTable reportMetadata;
	public RefListVodel customFields;

	public FolioReportVodel() {
		benchmarks.isVertical = true;
		// Virtual call: a subclass override runs before that subclass's own field initialisers.
		ArrayList<TickerService.Ticker> defaultTickers = createDefaultBenchmarkList();
		benchmarks.setValue(defaultTickers, false);
		benchmarks.setLabel("Select Benchmarks");
		folios = add(new RefListVodel("folios", EyeType.portfolio));
		customFields = add(new RefListVodel("ref-report-custom-fields", EyeType.macro));
		customFields.numColumns = 2;
		customFields.filter = "Portfolio Report";
		customFields.setLabel("Custom Portfolio Fields");
		customFields.emptyText = "No custom fields.";
	}

	/**
	 * e.g. addOption("std-dev", ...) yields a checkbox named meta-report-has-std-dev.
	 */
	public CheckBoxVodel addOption(String name, String label) {
		CheckBoxVodel vodel = new CheckBoxVodel("meta-report-has-" + name, label, true);
		folioOptions.add(add(vodel));
		return vodel;
	}

	/**
	 * Lower-cases the name for the key but passes it unchanged to TermVodel for the label: "YTD"
	 * gives meta-report-has-returns-ytd.
	 */
	public CheckBoxVodel addReturn(String name) {
		final CheckBoxVodel box = new CheckBoxVodel("meta-report-has-returns-" + name.toLowerCase(),
				TermVodel.getLabel(name), true);
		folioOptions.add(add(box));
		return box;
	}

	/**
	 * Creates the range on the first call only, from three years before today's date to today, and
	 * returns the same instance afterwards.
	 */
	public DateRangeVodel ensureRange() {
		if (range == null) {
			range = add(new DateRangeVodel("report-date", DateUtil.addYears(DateUtil.getPureDate(), -3),
					DateUtil.getPureDate()));
			range.low.setName("meta-eval-start-date");
			range.high.setToolTip(
					"<HTML>The range includes all data up to, but not including, the end date. <BR>  To select Dec select Dec 1 to Jan 1st. <br> To select 2018, put 2018 to 2019. <br>To select Dec 11 to 12, put  Dec 11 to Dec 13");
			range.high.setName("meta-eval-end-date");
			range.normalize();
		}
		return range;
	}

	/**
	 * Adds the 1W, 1M and YTD returns ahead of the standard set, so they come first in
	 * folioOptions.
	 */
	public void setupIndividual() {
		addReturn("1W");
		addReturn("1M");
		addReturn("YTD");
		addStandard();
	}

	protected void addStandard() {
		addOption("value", "Value");
		// The generic labels from addReturn are replaced just below with Gain/Loss wording.
		CheckBoxVodel total = addReturn("total");
		CheckBoxVodel annual = addReturn("annual");
		annual.setToolTip("Annualized Total Gain/Loss ");
		annual.setLabel("Annualized Gain/Loss");
		total.setLabel("Gain/Loss");
		total.setToolTip("Gain/Loss for the total specified period");
		addOption("std-dev", "Standard Deviation");
		addOption("max-drawdown", "Max Drawdown");
		CheckBoxVodel trades = addOption("num-trades", "Number of Trades");
		trades.setToolTip("Total Number of Trades in Portfolio, Regardless of time frame chosen");
	}

	protected ArrayList<TickerService.Ticker> createDefaultBenchmarkList() {
		ArrayList<TickerService.Ticker> defaultTickers = new ArrayList<>();
		defaultTickers.add(TickerService.get().getTickerById("s-SPY-fund"));
		defaultTickers.add(TickerService.get().getTickerById("s-VTWO-fund"));
		return defaultTickers;
	}

}
