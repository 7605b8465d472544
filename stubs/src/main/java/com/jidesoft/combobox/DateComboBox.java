// Stand-in for JIDE's commercial com.jidesoft.combobox.DateComboBox: an editable combo box holding a Date, shown
// and typed in the locale's medium date format, that pops up a DateChooserPanel sharing its date model.
package com.jidesoft.combobox;

import java.awt.Component;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class DateComboBox extends ExComboBox {
	private final DateModel dateModel;
	private boolean showOKButton, showNoneButton = true;

	public DateComboBox(DateModel dateModel) {
		this.dateModel = dateModel;
		setEditable(true);
		setEditor(new BasicComboBoxEditor() {
			private Date value;

			@Override
			public void setItem(Object item) {
				value = toDate(item);
				super.setItem(format(value));
			}

			@Override
			public Object getItem() {
				String text = editor.getText().trim();
				if (text.isEmpty())
					return null;
				try {
					return format().parse(text);
				} catch (ParseException e) {
					return value;
				}
			}
		});
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, format(toDate(value)), index, selected, focus);
			}
		});
	}

	private DateFormat format() {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale());
	}

	private String format(Date date) {
		return date == null ? "" : format().format(date);
	}

	private static Date toDate(Object o) {
		return o instanceof Calendar ? ((Calendar) o).getTime() : o instanceof Date ? (Date) o : null;
	}

	public Date getDate() {
		return toDate(getSelectedItem());
	}

	public void setDate(Date date) {
		setSelectedItem(date);
	}

	public void setCalendar(Calendar calendar) {
		setDate(calendar == null ? null : calendar.getTime());
	}

	public void setShowOKButton(boolean show) {
		showOKButton = show;
	}

	public void setShowNoneButton(boolean show) {
		showNoneButton = show;
	}

	@Override
	public PopupPanel createPopupComponent() {
		DateChooserPanel panel = new DateChooserPanel(dateModel);
		panel.setShowOKButton(showOKButton);
		panel.setShowNoneButton(showNoneButton);
		panel.setSelectedDate(getDate());
		return panel;
	}
}
