/*
 * Button that checks the text of a linked text component and, if it passes, runs the subclass's
 * doInBackground on an EyeWorker. The constructor makes Enter in the source component click the
 * button and adds the button, wrapped in an EyePanel, to the dialog's cur container. On click,
 * runs of whitespace in the text become single spaces and the ends are trimmed before checkText. A
 * UserException is reported and ends the click; otherwise the button shows "Working..." and is
 * disabled while the work runs.
 */
package eye.swing;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.UserException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/****
 * A light wrapper for a button requiring communication with the server. Short
 * circuits on illegal data.
 * Assumes EyeDialog as parent. 
 * via EyePanel
 */
public abstract class ServerDialogButton extends RaisedButton  {

	private EyeDialog dialog;
	private String label; 
	private String text;
	JTextComponent source;
	
	public ServerDialogButton(final String label,JTextComponent source,EyeDialog dialog) {
		super(label);
		this.dialog=dialog;
		this.label=label;
		this.source=source;
		source.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent event){
				if (event.getKeyCode()==KeyEvent.VK_ENTER) doClick();
			}
		});
		dialog.cur.add(new EyePanel(this, new MigLayout()));
	}

	public void actionPerformed(ActionEvent e)  {
		// send via a background worker
		text=source.getText();
		text=text.replaceAll("\\s+"," ").trim();
		try {
			checkText(text);
		}
		catch (UserException ex){
			ServiceEnv.report(ex.getMessage());
			return;
		}
		setEnabled(false);
		setText("Working...");
		new EyeWorker(){
		public void doInBackground()  {
			ServerDialogButton.this.doInBackground();
		}
		
		public void done()  {
			dialog.cleanup();
		}
		
		// After the inherited handling, the button is enabled again and gets back its original
		// label, so the user can retry.
		protected void handleThrowable(Throwable e){
			super.handleThrowable(e);
			setEnabled(true);
			setText(label);
		}
		
		}.execute();
	}
	
	protected abstract void doInBackground();

	protected void checkText(String text) {};

}
