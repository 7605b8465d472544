/*
 * Edits a DateVodel through a JIDE DateComboBox whose calendar popup is opened as soon as
 * configureInput loads the vodel's value and maximum date. Whenever the popup becomes invisible,
 * finish() runs, and doFinish passes the chosen date through DateUtil.makePure before storing it
 * as a user change. With a North label, the view's label is hidden while editing, shown inside the
 * popup panel instead, and made visible again in doCleanup.
 */
package eye.swing.common;

import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.combobox.DefaultDateModel;

import eye.swing.FieldEditor;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.util.DateUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.DateVodel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Open up the popup calendar for the given field. Register a listener and when
 * it closes, get the date that was selected
 * */
public class DropdownDateEditor extends FieldEditor<DateVodel, DateComboBox> {
	private DefaultDateModel dateModel;

	public DropdownDateEditor() {
		setInput(createInput());
		// Detect when the popup is closed and react to that
		input.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// This is the editor's only path to finish().
				finish();
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}
		});
	}

	/**
	 * A click counts as inside the calendar when the source component's toString contains
	 * "DateChooserPanel"; a null source also counts.
	 */
	public static boolean isDatePopup(MouseEvent event) {
		Component target = event.getComponent();
		return target == null ||
			target.toString().contains("DateChooserPanel");
	}

	@Override
	public void checkLeftClick(MouseEvent event) {
		// Calendar clicks skip the superclass left-click handling.
		if (!isDatePopup(event)) {
			super.checkLeftClick(event);
		}
	}

	public DateComboBox createInput() {
		dateModel = new DefaultDateModel();
		Calendar calendar1 = Calendar.getInstance();
		// Year 1960 with DAY_OF_YEAR at its minimum gives 1 January 1960 as the earliest
		// selectable date.
		calendar1.set(Calendar.YEAR, 1960);
		calendar1.set(Calendar.DAY_OF_YEAR, calendar1
				.getActualMinimum(Calendar.DAY_OF_YEAR));
		dateModel.setMinDate(calendar1);
		DateComboBox dateComboBox = new DateComboBox(dateModel);
		dateComboBox.setMinimumSize(new Dimension(Sizes.DATE_BOX_WIDTH, Sizes.DATE_BOX_HEIGHT));
		Calendar prototypeCalendar = Calendar.getInstance();
		// Month 8 is zero-based, so the prototype is 30 September 2000, which sizes the display
		// text.
		prototypeCalendar.set(Calendar.YEAR, 2000);
		prototypeCalendar.set(Calendar.MONTH, 8);
		prototypeCalendar.set(Calendar.DATE, 30);
		dateComboBox.setPrototypeDisplayValue(prototypeCalendar);
		Calendar calendar2 = Calendar.getInstance();
		//set to today so that date edit will show todays date
		dateComboBox.setCalendar(calendar2);
		dateComboBox.setLocale(Locale.getDefault());
		dateComboBox.setShowOKButton(true);
		dateComboBox.setShowNoneButton(false);
		// Strips every focus listener the combo box holds at this point.
		for (FocusListener l : dateComboBox.getFocusListeners()) {
			dateComboBox.removeFocusListener(l);
		}
		return dateComboBox;
	}

	public boolean isNorthLabel() {
		return view.getLabel() != null
			&& vodel.labelPos == FieldVodel.LabelPos.North;
	}

	@Override
	protected void configureInput() {
		if (isNorthLabel()) {
			view.getLabel().setVisible(false);
			input.setShowOKButton(true);
		}
		input.setDate(vodel.getValue());
		Calendar max = Calendar.getInstance();
		// By default the max date is the last day of the current year (day 365, or 366 in a leap
		// year); a non-null vodel max replaces it.
		max.set(Calendar.DAY_OF_YEAR, max.getActualMaximum(Calendar.DAY_OF_YEAR));
		if (vodel.max != null) {
			max.setTime(vodel.max);
		}
		dateModel.setMaxDate(max);
		new LazyAction() {
			@Override
			public void run() {
				// The label is added after showPopup, once the popup panel is in use.
				input.showPopup();
				if (isNorthLabel()) {
					input.getPopupPanel().add(new JLabel(vodel.getLabel()), BorderLayout.NORTH);
				}
			}
		};
	}

	@Override
	protected void doCleanup() {
		if (isNorthLabel()) {
			view.getLabel().setVisible(true);
		}
		super.doCleanup();
	}

	@Override
	protected void doFinish() {
		// A null date leaves the vodel unchanged; otherwise makePure is applied to the Date from
		// getDate, which is then read again and stored with the user flag set.
		if (input.getDate() != null) {
			DateUtil.makePure(input.getDate());
			vodel.setValue(input.getDate(), true);
		}
	}
}
