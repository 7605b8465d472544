/*
 * Dialog for viewing and editing a security's note. createContent shows a loading icon, then a
 * background worker settles the note box value and done() swaps in its text area. The value on
 * opening is kept, so cancelling restores it. On OK, run() saves the note through the account data
 * service only if the box is dirty, then calls the doUpdate hook.
 */
package eye.swing.strack;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.SecNoteVodel;
import eye.page.stock.SecVodel;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.TextAreaView;
import eye.swing.widget.EyeBorderPanel;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.swing.ImageUtil;

import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class SecNoteDialog extends EyeDialog {

	private final SecVodel sec;
	private final SecNoteVodel note;
	/**
	 * This holds the note box value when the dialog opened. callCancel writes it back so that
	 * edits are discarded.
	 */
	String previousValue;

	public SecNoteDialog(SecVodel sec){
		this.sec = sec;
		this.note = sec.note;
		setPreferredSize(Sizes.getFrameDim(.8));
	}
	
	public SecNoteDialog(SecVodel sec, Date d) {
		this(sec);
		// Selects the date of the note. The notes must already be loaded, which the assertion
		// checks when assertions are enabled.
		this.note.curDate = d;
		assert sec.note.noteBox.getValue() != null: "Notes should already be loaded";
	}

	
	
	@Override
	public void callCancel() {
		note.noteBox.setValue(previousValue, false);
		super.callCancel();
	}
	
	@Override
	protected JComponent createContent() {
		final EyeBorderPanel p = new EyeBorderPanel();

		JLabel title = new JLabel();
		title.setFont(Styles.Fonts.subSectionLabel);
		title.setText(sec.company.getValue() + "notes");
		final String text = sec.company.getValue() + " notes";
		setTitle(text);
		JLabel waiting = new JLabel();
		waiting.setIcon(ImageUtil.getIcon("lib/images/loading.gif"));
		p.center(waiting);
		// The box is marked clean here, so only edits made in this dialog make run() save.
		note.noteBox.setDirty(false);
		// shown until the note is loaded
		note.noteBox.setDefaultContent("Loading...");
		previousValue = note.noteBox.getValue();
		new EyeWorker() {

			@Override
			protected void doInBackground() {
				previousValue = note.noteBox.getValue();
				// Only a missing value is handled here: text without content becomes null, and the
				// box is marked clean again.
				if (previousValue == null) {
					StopWatch watch = new StopWatch("get note", false);
					watch.report("About to start");
					previousValue = note.noteBox.getValue();
					watch.report("Time");
					if (StringUtil.hasContent(previousValue)) {
						note.noteBox.setValue(previousValue, false);
					} else {
						note.noteBox.setValue(null, false);
					}
					note.noteBox.setDirty(false);
				}
			}

			@Override
			protected void done() {
				// Once the background step finishes, the loading icon is replaced by the note
				// editor.
				displayNoteBox(p);
			}
		}.execute();

		return p;
	}

	protected void displayNoteBox(final EyeBorderPanel p) {
		TextAreaView textArea = (TextAreaView) SwingRenderingService.get().ensureWidget(note.noteBox);
		p.center(textArea);
		p.refresh();
		S.setEditor(textArea.getDisplay());
	}

	/** Hook for subclasses, called after a changed note has been saved. */
	protected void doUpdate(String text) {

	}
	
	@Override
	protected boolean run() {
		S.setEditor(null, true);

		if (note.noteBox.isDirty()) {
			HasAccountDataService.get().saveNote(sec.getValue(), note.noteBox.getValue());
			doUpdate(note.noteBox.getValue());
		}
		
		return true;
	}
}
