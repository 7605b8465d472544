/*
 * Chooses the order in which the treemap places companies, and edits the custom ticker list behind
 * that order. A pick runs only if S.setEditor(null, false) succeeds; it then sorts the view and
 * passes the current sort key and ticker list to TickerSorterService as a default. The dialog adds
 * a count box and the list text area beside the usual options. Selecting a key fetches its stored
 * default list and writes it into the list vodel.
 */
package eye.swing.treemap;

import eye.EyeConstants;
import eye.client.service.stock.TickerSorterService;
import eye.page.stock.FilterPage;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.ScaledDim;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.OptionButton;
import eye.swing.pick.PickButton;
import eye.swing.widget.EyePanel;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.common.IntBoxVodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.common.TickerMapVodel;

import java.awt.GridLayout;

import javax.swing.JComponent;

class MapSortBy extends PickButton {

	/**
	 * The number of ticks we'll display
	 */
	private final IntBoxVodel sortByMax;
	/**
	 * The list of ticks to load and plot
	 */
	private final TextAreaVodel sortByList;
	/**
	 * The view's vodel, cast once; the sort, count and list vodels all come from it.
	 */
	TickerMapVodel treeMap;

	public MapSortBy(TickerMapView view) {
		super(((TickerMapVodel) view.vodel).sortBy, view);
		this.treeMap = (TickerMapVodel) view.vodel;
		sortByMax = treeMap.sortByMax;
		sortByList = treeMap.sortByList;
	}

	@Override
	public String getOptionLabel(String option) {
		// The sector option takes its label from the view rather than from the option table.
		if (StringUtil.equals(option, EyeConstants.CUSTOM_GROUP_SECTOR)) {
			return view.getDefaultSortByLabel();
		}
		return super.getOptionLabel(option);
	}

	@Override
	public boolean run(String value) {
		// If S.setEditor returns false, the pick is abandoned and reported as not run.
		if (!S.setEditor(null, false)) {
			return false;
		}
		view.sortBy(value);
		TickerSorterService.get().addToDefault(vodel.getValue(),
				sortByList.getValue());
		return true;
	}

	@Override
	protected boolean isOnlyCombo() {
		return false;
	}

	@Override
	protected void onAction(FilterPage page) {
		if (S.setEditor(null, true)) {
			// With no options the dialog would have nothing to offer, so the user is told why
			// instead.
			if (options.size() == 0) {
				SwingRenderingService.get().report(
						"You must have a plotted variable before you "
								+ "can define a custom sort order");
			} else {
				// Puts the sector grouping first in the choices the dialog shows.
				options.add(0, EyeConstants.CUSTOM_GROUP_SECTOR);
				new Dialog().display(this);
			}
		}
	}

	protected class Dialog extends OptionButton.PickDialog {
		protected JComponent createContent() {
			this.setPreferredSize(new ScaledDim(600, 500));
			super.createContent();
			EyePanel side = new EyePanel(new GridLayout(1, 2));
			cur.add(side);

			// this is the # of ticks to use, not a selection of ticks
			// to do this really well you'd need 2 custom controls, one for
			// the "top X tickers", and one for "only the following tickers"
			FieldView num = (FieldView) SwingRenderingService.get()
					.ensureWidget(sortByMax);
			side.add(num);
			num.setFont(Styles.Fonts.subSectionLabel);

			FieldView list = (FieldView) SwingRenderingService.get()
					.ensureWidget(sortByList);
			list.setFont(Styles.Fonts.input);
			side.add(list);
			return cur;
		}
	};

	/**
	 * TODO As an enhancement, some JButton might have this text area
	 * automatically pop up "below" it.
	 */
	protected void onSelected(String key) {
		Log.config("Selected key " + key, "treeMap.sorting");
		new EyeWorker() {
			String value;

			@Override
			protected void doInBackground() {
				// The lookup happens in doInBackground and the result is applied only in done(),
				// so the list vodel is written after the fetch completes.
				value = TickerSorterService.get().getDefaultSort(key);
			}

			@Override
			protected void done() {
				try {
					// Any failure while applying the list is logged rather than escaping the
					// worker.
					sortByList.setValue(value, false);
				} catch (Throwable e) {
					Log.warning(e);
				}
			}
		}.execute();
	}

	@Override
	protected void updateLabel() {
		String label = vodel.getValue();
		// No sort value means grouping by sector, so "Sector" is what gets looked up and shown.
		if (label == null) {
			label = "Sector";
		}
		label = getOptionLabel(label);
		setToolTipText("<HTML>" + "Companies are sorted by <br><b>"
				+ getOptionLabel(label));
		label = "<HTML>" + label;
		setText(label);
	}

}
