/*
 * Balloon popup for picking a date range: a row of preset range links plus two calendars for the
 * low and high dates. The constructor fixes today, builds the presets and the pickers, then loads
 * the vodel's current range. Picks go through setValueFromPickers or setValues, which write both
 * dates to the vodel, hide the popup and clear the editor. Browsing months only sets changed, and
 * that is applied when the popup closes.
 */
package eye.swing.common;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateModel;
import com.jidesoft.popup.JidePopup;

import eye.EyeConstants;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateRangeVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.layout.CC;

public class DateRangePopup extends EyeBalloonTip {

	DateRangeView view;
	DateRangeVodel vodel;
	DateChooserPanel start;
	DateChooserPanel end;
	private RangeButton todayButton;
	private Date minShown;

	public Date today;
	public boolean settingUp;
	public boolean hasChanged;
	/**
	 * user clicked in
	 */
	boolean changed;

	public DateRangePopup(DateRangeView view) {
		super(new MigPanel());
		this.view = view;
		vodel = view.getVodel();
		// today must be computed before the pickers, because config uses it as their maximum date.
		calcToday();
		addInterval();
		createPickers();
		begin();
		setColor(Color.black);
		setFocusable(false);
	}

	public void addInterval() {
		EyePanel interval = new EyePanel();
		interval.setBackground(ColorService.transparent);
		// The unit and amount of All are never used, because the click handler picks its range by
		// label.
		interval.add(new RangeButton("All", Calendar.YEAR, 10));
		interval.add(new RangeButton("10 years", Calendar.YEAR, 10));
		interval.add(new RangeButton("5 years", Calendar.YEAR, 5));
		interval.add(new RangeButton("1 year", Calendar.YEAR, 1));
		interval.add(new RangeButton("6 months", Calendar.MONTH, 6));
		interval.add(new RangeButton("3 months", Calendar.MONTH, 3));
		interval.add(new RangeButton("1 month", Calendar.MONTH, 1));
		if (vodel.supportsSingleDay) {
			// Added only when the vodel supports single-day ranges; like All, its handler matches
			// by label.
			todayButton = new RangeButton("Today", Calendar.DATE, 1);
			interval.add(todayButton);
		}
		add(interval, new CC().growX().newline().dockSouth());
	}

	public void createPickers() {
		start = config(vodel.low);
		end = config(vodel.high);

		EyePanel startWrapper = new EyePanel(start, vodel.low.getLabel());
		EyePanel endWrapper = new EyePanel(end, vodel.high.getLabel());

		panel.add(startWrapper, new CC().gapRight("10px").width("300px:300px:300px"));

		// or/to label
		panel.add(new JLabel("to"), new CC().gapRight("10px").alignY("center"));

		panel.add(endWrapper, new CC().width("300px:300px:300px"));
	}

	@Override
	public void requestFocus() {
		start.requestFocus();
	}

	protected void begin() {
		// Loading happens while the popup is not showing, so the pickers' setSelectedDate override
		// does not write back to the vodel.
		settingUp = true;
		start.setSelectedDate(vodel.low.getValue());
		end.setSelectedDate(vodel.high.getValue());
		settingUp = false;
	}

	@Override
	protected void customizePopup(final JidePopup popup) {
		super.customizePopup(popup);
		popup.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Month browsing only sets changed, so the displayed dates are written once, when
				// the popup hides.
				if (changed) {
					changed = false;
					setValueFromPickers();
				}
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}
		});

	}

	protected void setValueFromPickers() {
		try {
			Date low = getSelectedDate(start);
			Date high = getSelectedDate(end);
			setValues(low, high);
		} catch (Exception e) {
			ServiceEnv.report(e);
		}
	}

	protected void setValues(Date low, Date high) {
		// Cleared first so that the hide below does not write the range a second time through the
		// popup listener.
		changed = false;
		vodel.setValue(low, high);
		hide();
		S.setEditor(null);
	}

	private void add(JComponent c, CC args) {
		panel.add(c, args);
	}

	/**
	 * lock this in for the popup life.  if midnight comes while it's showing, give user a break
	 */
	private void calcToday() {
		// When the vodel has a data-high date, that date is used as "today" instead of the clock.
		if (vodel.dataHigh != null) {
			today = vodel.dataHigh.getValue();
		} else {
			today = DateUtil.getPureDate();
		}
	}

	private DateChooserPanel config(DateBoxVodel dateVodel) {
		DateChooserPanel panel = new DateChooserPanel() {
			{
				setShowShortWeekLabels(true);
			}

			@Override
			public void setSelectedDate(Date selectedDate) {
				super.setSelectedDate(selectedDate);
				// Picking a date in a visible calendar writes both pickers' dates at once.
				if (isShowing()) {
					setValueFromPickers();
				}
			}

			// the displayed month can change without the selected date changing
			@Override
			public void updateCalendar() {
				super.updateCalendar();
				if (isShowing()) {
					changed = true;
				}
			}
		};
		panel.setSelectedDate(dateVodel.getValue());
		panel.setBackground(Color.white);
		panel.setShowTodayButton(false);
		panel.setShowNoneButton(false);

		// The same constant is assigned for each picker; it bounds the earliest date here and in
		// the range buttons.
		minShown = EyeConstants.firstDate;

		DateModel m = panel.getDateModel();
		m.setMinDate(DateUtil.toCal(minShown));
		m.setMaxDate(DateUtil.toCal(today));

		return panel;
	}

	/**
	 * poll to make sure current view and actual date are same.
	 * <p/>
	 * we get callbacks at very odd times
	 * you can't trust the call to panel.getDisplayed()
	 *
	 * @param panel
	 * @return
	 */
	private Date getSelectedDate(DateChooserPanel panel) {
		Date selected = panel.getSelectedDate();
		Date showing = panel.getDisplayedCalendar().getTime();
		// If the user browsed to another month, the displayed calendar's date wins: a date
		// selected in March while June is displayed returns a date in June.
		if (selected.getMonth() != showing.getMonth() || selected.getYear() != showing.getYear()) {
			selected = showing;
		}
		return selected;
	}

	private class RangeButton extends EyeButton {

		int unit;
		int amount;

		public RangeButton(String label, int unit, int amount) {
			setButtonStyle(0);
			setFont(Styles.Fonts.hyperlink);
			setText(label);
			this.unit = unit;
			// Stored negated so that cal.add moves back in time, e.g. "6 months" adds -6 months.
			this.amount = -1 * amount;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			changed = true;
			Date low, high;

			Calendar cal = Calendar.getInstance();
			cal.setTime(today);
			if (getText().equals("Today")) {
				low = today;
				high = today;
			} else if (getText().equals("All")) {
				// All starts at FIRST_PUBLIC_DATE rather than at the pickers' minimum.
				low = EyeConstants.FIRST_PUBLIC_DATE;
				high = today;
			} else {
				// Relative presets count back from the high picker's date, not from today: with
				// high on the 30th of June, "3 months" gives low on the 30th of March.
				high = getSelectedDate(end);
				cal.setTime(high);
				cal.add(unit, amount);
				// Clamped so the low date never falls before the pickers' minimum date.
				if (cal.getTime().before(minShown)) {
					cal.setTime(minShown);
				}
				low = cal.getTime();
			}
			setValues(low, high);
		}
	}

}
