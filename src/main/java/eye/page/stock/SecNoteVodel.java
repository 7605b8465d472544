package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.util.DateUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.common.TextAreaVodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.jsoup.Jsoup;

/**
 * Edits the note for a security. The text is a run of dated entries, each headed "<h4>On
 * date</h4>".
 */
@SuppressWarnings("serial")
public class SecNoteVodel extends Vodel {
	public static class TimedNote implements Comparable<TimedNote> {
		public Date date;
		public String content;

		@Override
		public int compareTo(TimedNote o) {
			return date.compareTo(o.date);
		}

		public boolean hasContent() {
			if (StringUtil.isBlank(content)) {
				return false;
			}
			// let long HTML docs pass, they'll have images not captured by
			// html parser
			if (content.length() < 100) {
				String val = Jsoup.parse(content).text();
				return !StringUtil.isBlank(val);
			}
			return true;
		}

		@Override
		public String toString() {
			return DateUtil.displayFormat.format(date) + ":" + content;
		}
	}

	public TextAreaVodel noteBox = add(new TextAreaVodel() {
		@Override
		public String formatValueForEdit() {
			String text = super.formatValueForEdit();
			// what is posted is not what we display!
			Date forDate = curDate;
			if (forDate == null) {
				forDate = DateUtil.getPureDate();
			}
			String date = DateUtil.displayFormat.format(forDate);
			// append a heading for the date unless already there or showing the default
			if (!text.contains(date) && text != getDefaultContent()) {
				// Opens a heading and an unclosed div for curDate, or for today, so new typing
				// lands under that date.
				text = (text + "<h4>On " + date + "</h4>" + "<div>");
			}

			return text;
		};

		/** nest timed notes */
		@Override
		public void setValue(String newValue, boolean userInput) {
			try {
				// Only user input is split and rebuilt. Values set by the program, such as a
				// loaded note, are stored unchanged.
				if (userInput) {
					setValueWithParse(newValue, userInput);
				} else {
					// done parsing input, use as is
					super.setValue(newValue, userInput);
				}
			} catch (Throwable e) {
				// Any failure while parsing is shown to the user with the expected format.
				throw new UserException(
				        "Sorry, could not parse your note. Format is <h4>on Feb 20, 2013</h4> I am a note",
				        e, true);
			}
		}

		private void setValueWithParse(String newValue, boolean userInput) {
			if (StringUtil.isEmpty(newValue)) {
				super.setValue(null, userInput);
				return;
			}
			ArrayList<TimedNote> list = parseNote(newValue);
			// Orders entries oldest first. Every entry needs a non-null date for compareTo.
			Collections.sort(list);
			StringBuilder accum = new StringBuilder();
			for (TimedNote note : list) {
				if (note.hasContent()) {
					accum.append("<h4>On "
					        + DateUtil.displayFormat.format(note.date) + " </h4>"
					        + note.content);
				}
			}
			super.setValue(accum.toString(), userInput);// done parsing input, use as is
		};

	});

	public SecVodel sec;
	public Date curDate;

	public SecNoteVodel() {
		// Edits do not mark the page dirty or out of date. The change handler below saves them
		// straight away.
		noteBox.setIgnoreForOutOfDate(true);
		noteBox.setIgnoreForDirty(true);
		noteBox.isHtml = true;
		noteBox.usePopup = false;
		noteBox.setDefaultContent("<HTML><h2><a>Click to add a note</a></h2>");
		noteBox.setLocal(true);
		noteBox.setName("note-box");
		noteBox.addValueChangeHandler(e -> {
			if (e.userInput) {
				if (sec != null) {

					// User has edited the secNote
					HasAccountDataService.get()
					        .saveNote(sec.getValue(), noteBox.getValue());
				}
			}
		});
	}

	/** splits a note into date-headed entries; unparsable entries are skipped */
	public ArrayList<TimedNote> parseNote(String note) {
		// text before the first heading tag is kept as an entry for the current date
		// each entry looks like <h4>On Feb 20, 2013</h4> note text
		int first = note.indexOf("<h4>");
		String lead = first < 0 ? note : note.substring(0, first);
		// Example: "hi<h4>On Feb 20, 2013</h4>x" gives lead "hi" and rest "On Feb 20, 2013</h4>x".
		// With no heading the rest is "", which fails in the loop below and is skipped.
		note = first < 0 ? "" : note.substring(first + 4);
		String[] args = note.split("<h4>");
		ArrayList<TimedNote> accum = new ArrayList<>();
		if (!StringUtil.isBlank(lead) && !lead.equals(noteBox.getDefaultContent())) {
			TimedNote timed = new TimedNote();
			timed.date = curDate != null ? curDate : DateUtil.getPureDate();
			timed.content = lead;
			accum.add(timed);
		}
		for (String arg : args) {
			try {
				String[] split = arg.split("</h4>");
				Date date = DateUtil.parseUserDate(split[0].replace("On ", ""));
				TimedNote timed = new TimedNote();
				timed.date = date;
				// Only the text up to the next "</h4>" is kept as content.
				timed.content = split[1];
				accum.add(timed);
			} catch (Throwable e) {
				Log.config("Could not parse " + arg + " as date,note pair", "note");
			}
		}
		return accum;
	}
}
