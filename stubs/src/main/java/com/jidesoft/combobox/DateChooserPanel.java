// Stand-in for JIDE's commercial com.jidesoft.combobox.DateChooserPanel: a month calendar to pick a date from,
// with previous/next month buttons, days outside the date model's range disabled and optional Today, None
// and OK buttons; picking a day selects it (and tells the item listeners).
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DateChooserPanel extends PopupPanel {
	private final DateModel dateModel;
	private final Calendar displayed = Calendar.getInstance();
	private Date selectedDate;
	private boolean showShortWeekLabels, showTodayButton = true, showNoneButton = true, showOKButton;
	private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
	private final JPanel grid = new JPanel(new GridLayout(7, 7));
	private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 2));
	private final DayButton[] days = new DayButton[42];

	public DateChooserPanel() {
		this(new DefaultDateModel());
	}

	public DateChooserPanel(DateModel dateModel) {
		this.dateModel = dateModel;
		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		header.add(navigation("<", -1), BorderLayout.WEST);
		header.add(monthLabel, BorderLayout.CENTER);
		header.add(navigation(">", 1), BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		grid.setOpaque(false);
		add(grid, BorderLayout.CENTER);
		buttons.setOpaque(false);
		add(buttons, BorderLayout.SOUTH);
		for (int i = 0; i < days.length; i++)
			days[i] = new DayButton();
		setDefaultFocusComponent(grid);
		updateButtons();
		updateCalendar();
	}

	private JButton navigation(String text, final int months) {
		JButton b = new JButton(text);
		b.setMargin(new Insets(0, 4, 0, 4));
		b.setFocusable(false);
		b.addActionListener(e -> {
			displayed.add(Calendar.MONTH, months);
			updateCalendar();
		});
		return b;
	}

	public DateModel getDateModel() {
		return dateModel;
	}

	/** The month shown, on the selected day of the month where it has one. */
	public Calendar getDisplayedCalendar() {
		return (Calendar) displayed.clone();
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	/** Selects the date and shows its month. */
	public void setSelectedDate(Date selectedDate) {
		this.selectedDate = selectedDate;
		if (selectedDate != null)
			displayed.setTime(selectedDate);
		updateCalendar();
		super.setSelectedObject(selectedDate);
	}

	@Override
	public void setSelectedObject(Object object) {
		setSelectedDate(object instanceof Calendar ? ((Calendar) object).getTime() : object instanceof Date ? (Date) object : null);
	}

	/** A click on a day picks it, so a dialog needs no OK button. */
	@Override
	public boolean needsButtons() {
		return false;
	}

	public void setShowShortWeekLabels(boolean shortLabels) {
		showShortWeekLabels = shortLabels;
		updateCalendar();
	}

	public void setShowTodayButton(boolean show) {
		showTodayButton = show;
		updateButtons();
	}

	public void setShowNoneButton(boolean show) {
		showNoneButton = show;
		updateButtons();
	}

	public void setShowOKButton(boolean show) {
		showOKButton = show;
		updateButtons();
	}

	private void updateButtons() {
		buttons.removeAll();
		if (showTodayButton)
			buttons.add(button("Today", () -> setSelectedDate(new Date())));
		if (showNoneButton)
			buttons.add(button("None", () -> setSelectedDate(null)));
		if (showOKButton)
			buttons.add(button("OK", () -> fireItemStateChanged(
					new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getSelectedObject(), ItemEvent.SELECTED))));
		buttons.setVisible(buttons.getComponentCount() > 0);
		revalidate();
	}

	private static JButton button(String text, Runnable action) {
		JButton b = new JButton(text);
		b.setMargin(new Insets(1, 4, 1, 4));
		b.addActionListener(e -> action.run());
		return b;
	}

	/** Redraws the displayed month. */
	public void updateCalendar() {
		monthLabel.setText(new SimpleDateFormat("MMMM yyyy", getLocale()).format(displayed.getTime()));
		grid.removeAll();
		Calendar c = (Calendar) displayed.clone();
		int first = c.getFirstDayOfWeek();
		String[] names = DateFormatSymbols.getInstance(getLocale()).getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			String name = names[(first - 1 + i) % 7 + 1]; // short labels: two letters, else the short name
			grid.add(new JLabel(showShortWeekLabels ? name.substring(0, Math.min(2, name.length())) : name, SwingConstants.CENTER));
		}
		c.set(Calendar.DAY_OF_MONTH, 1);
		int lead = (c.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
		c.add(Calendar.DAY_OF_MONTH, -lead);
		Calendar today = Calendar.getInstance();
		for (DayButton day : days) {
			day.set(c, c.get(Calendar.MONTH) == displayed.get(Calendar.MONTH), sameDay(c, today));
			grid.add(day);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		grid.revalidate();
		grid.repaint();
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private boolean inRange(Calendar c) {
		Calendar min = dateModel.getMinDate(), max = dateModel.getMaxDate();
		return (min == null || !c.before(min) || sameDay(c, min)) && (max == null || !c.after(max) || sameDay(c, max));
	}

	private class DayButton extends JButton {
		private Date date;

		DayButton() {
			// a thin border of its own, not the look and feel's wide button margins: a seventh of a narrow calendar
			// still holds two digits
			setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			setFocusable(false);
			addActionListener(e -> setSelectedDate(date));
		}

		void set(Calendar c, boolean inMonth, boolean today) {
			date = c.getTime();
			setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
			setEnabled(inRange(c));
			setForeground(inMonth ? (today ? Color.red.darker() : Color.black) : Color.gray);
			Calendar selected = Calendar.getInstance();
			boolean isSelected = false;
			if (selectedDate != null) {
				selected.setTime(selectedDate);
				isSelected = sameDay(c, selected);
			}
			setBorderPainted(isSelected);
			setContentAreaFilled(isSelected);
		}
	}
}
