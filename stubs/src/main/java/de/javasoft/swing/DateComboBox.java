// Stand-in for SyntheticaAddons' de.javasoft.swing.DateComboBox: an editable combo box that parses and shows a
// date with the date formats it is given.
package de.javasoft.swing;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateComboBox extends JYComboBox<Object> {
   private DateFormat[] dateFormats = { DateFormat.getDateInstance(DateFormat.SHORT) };

   public void setDateFormats(DateFormat[] dateFormats) {
      this.dateFormats = dateFormats;
      setDate(getDate());
   }

   public Date getDate() {
      Date date = getDateTime();
      if (date == null)
         return null;
      try {
         return dateFormats[0].parse(dateFormats[0].format(date));
      } catch (ParseException e) {
         return date;
      }
   }

   public Date getDateTime() {
      Object item = isEditable() ? getEditor().getItem() : getSelectedItem();
      if (item instanceof Date || item == null)
         return (Date) item;
      for (DateFormat format : dateFormats)
         try {
            return format.parse(item.toString());
         } catch (ParseException e) {
            // try the next format
         }
      return null;
   }

   public void setDate(Date date) {
      String text = date == null ? null : dateFormats[0].format(date);
      setSelectedItem(text);
      if (isEditable())
         getEditor().setItem(text);
   }
}
