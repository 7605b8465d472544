package eye.swing.pick;

import com.jidesoft.treemap.TreeMapField;

import eye.NameInfo;
import eye.page.stock.FilterPage;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.swing.common.OptionButton;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.UserException;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * A dropdown (optionButton) which is tied to a textBoxVodel. The textbox is
 * used to store the datafield id of the selected widget.
 * 
 * Options are determined by calling createOptions().
 * 
 */
@SuppressWarnings("serial")
public abstract class PickButton extends OptionButton {
	/**
	 * Decides which fields are offered: a PickMapView lists its own field groups, any other view
	 * lists all of its data fields.
	 */
	protected final TickerMapView view;

	protected String instructions = "</b> <br> Click to change";
	private final String MARKET_CAP = "market cap";

	public EyePanel wrapper;
	protected List<String> buttonOptions = new ArrayList();
	protected final Map<String, String> labels = new HashMap();

	/**
	 * The passed in map view controls whether we show fields from allFields or
	 * graphed fields only
	 * 
	 */
	public PickButton(final TextBoxVodel vodel, TickerMapView view) {
		this(vodel, view, Color.decode(ColorService.mapToolbarLabel));
	}

	/**
	 * createOptionLabels is overridable and runs from this constructor, so an override runs before
	 * the subclass's own field initializers.
	 */
	public PickButton(final TextBoxVodel vodel, TickerMapView view, Color borderColor) {
		this.vodel = vodel;
		this.view = view;
		assert this.view != null;
		// Keeps the button text in step with the textbox whenever its value changes.
		vodel.addValueChangeHandler(e -> updateLabel());
		useBoxStyle(borderColor);
		createOptionLabels();
		// did any modifications in subclasses
		updateLabel();
	}

	public PickButton(final TextBoxVodel vodel, TickerMapView view, ImageIcon icon) {
		this(vodel, view);
		setIcon(icon);
		vodel.addValueChangeHandler(e -> updateLabel());
		updateLabel();
	}

	@Override
	public final void actionPerformed(ActionEvent target) {
		// Options are built from the map's fields, so with no results there is nothing to offer;
		// the user is told and no menu opens.
		if (!view.hasContents()) {
			ServiceEnv.report("Hey! We need results before we can customize how they are displayed.");
			return;
		}
		FilterPage page = (FilterPage) Env.getPage();
		// Each click starts from a fresh copy of buttonOptions, so what createOptions appends
		// never accumulates in buttonOptions and defaults always come first.
		options = new ArrayList<>(buttonOptions); // something else can modify options via
											// createOptions()
		createOptions();
		onAction(page);
	}

	public void addOptionLabel(String value, String label) {
		labels.put(value, label);
	}

	// not good to do contains on dataField names note
	public boolean containsColumn(String colName) {
		return (buttonOptions.contains(colName));
	}

	public void createOptionLabels() {
		addOptionLabel("MarketCap", MARKET_CAP);
		addOptionLabel("score", "return");
	}

	@Override
	public String getOptionLabel(String option) {
		assert option != null;
		// Explicit labels win over the suffix-based colouring below.
		String val = labels.get(option);
		if (val != null) {
			return val;
		}
		if (option == null) {
			return "NULL";
		}
		// Fields ending in "-score" get the scored colour and those ending in "-filter" get the
		// filtered colour; any other field gets a plain label.
		if (option.endsWith("-score")) {
			option = "<font color="+ColorService.scoredOnColor+" size=3>" + NameInfo.getLabel(option) + "</font>";
		} else if (option.endsWith("-filter")) {
			option = "<font color="+ColorService.filteredOnColor+" size=3>" + NameInfo.getLabel(option) + "</font>";
		} else {
			option = NameInfo.getLabel(option);
		}
		return option;
	}

	/**
	 * Adds an option as the first option in out list and sets it as the default
	 * value.
	 * 
	 * If option does not exist.
	 * 
	 * @param value
	 * @param label
	 */
	public void setDefaultLabel(String value, String label) {
		// Adding the same value again changes nothing: the list, the labels and the textbox value
		// are all left as they are.
		if (!buttonOptions.contains(value)) {
			// Index 0 puts the default first in every menu built from buttonOptions.
			buttonOptions.add(0, value);
			addOptionLabel(value, label);
			vodel.setValue(value, false);
		}
	}

	// Translated from string to TreeMapFields (so we have types)
	protected void createOptions() {
		// Generate our menu options and labels
		String s;

		// Order of the menu: singles, then a "Chosen on" header with the filtered fields, then a
		// "Returned on" header with the scored fields. Filtered fields are listed only when there
		// are scored fields.
		if (view instanceof PickMapView) {
			PickMapView myView = ((PickMapView) view);
			// Singles are added without the numeric or boolean type check.
			for (TreeMapField field : myView.singles) {
				options.add(field.getName());
			}
			if (myView.scoredBy.size() > 0) {
				boolean use = false;
				s = SEPERATOR + "<HTML>"
						+ Styles.Fonts.s4("Returned on " + myView.formatScoredBy(), ColorService.scoredOnColor);
				String s2 = SEPERATOR + "<HTML>"
						+ Styles.Fonts.s4("Chosen on " + myView.formatFilteredBy(), ColorService.filteredOnColor);
				options.add(s2);

				for (TreeMapField field : myView.filteredBy) {
					if (isCandidate(field)) {
						options.add(field.getName());
						use = true;
					}
				}
				// Drops the "Chosen on" header when no filtered field qualified, so the header
				// never stands alone.
				if (!use) {
					options.remove(s2);
				}
				options.add(s);
				for (TreeMapField field : myView.scoredBy) {
					if (isCandidate(field)) {
						options.add(field.getName());
					}
				}
			}
		} else {
			assert view.vodel.isLive();
			for (Iterator iterator = view.allDataFields.iterator(); iterator.hasNext();) {
				TreeMapField field = (TreeMapField) iterator.next();
				// One field that fails is reported to admins and skipped, so the rest of the menu
				// still builds. A UserException is rethrown so that it reaches the user.
				try {
					if (isCandidate(field)) {
						options.add(field.getName());
					}
				} catch (Throwable e) {
					if (e instanceof UserException)
						throw e;
					Env.adminReport("While analysing map field got: " + ExceptionUtil.getMessage(e), e);
				}
			}
		}
	}

	protected abstract void onAction(FilterPage page);

	/**
	 * Only fields typed as Number or Boolean (or subtypes) qualify.
	 */
	private boolean isCandidate(TreeMapField field) {
		return Number.class.isAssignableFrom(field.getType())
				|| Boolean.class.isAssignableFrom(field.getType());
	}

}
