/*
 * Text field for entering stock tickers, tied to the page that was running when it was created.
 * Tab, Enter, losing focus and a click elsewhere each run update. update looks up each entry
 * through TickerService, passes known tickers to the abstract addTicker, reports unknown ones,
 * then clears the field. When allowMulti is set, the text is split on commas first. finish
 * succeeds when update does or when forced.
 */
package eye.swing.common;

import com.jidesoft.swing.LabeledTextField;

import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.util.StringUtil;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public abstract class TickerField extends LabeledTextField implements S.EyeInput {
	public EyeDialog owner;
	private int pageHash;
	
	private boolean allowMulti;

	public TickerField(EyeDialog myOwner, boolean allowMulti) {
		owner = myOwner;
		this.allowMulti = allowMulti;
		// Once this page is no longer running, update returns false and does nothing.
		pageHash = Env.getPageHash();
		getTextField().addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent event) {
				update();
			}
			
			@Override
			public void focusGained(FocusEvent event) {
				S.setFocus(TickerField.this);
			}
		});
		setBackground(Color.white);
		getTextField().setFont(Styles.Fonts.input);
		getLabel().setFont(Styles.Fonts.input);
		setFont(Styles.Fonts.input);
		setHintText("<HTML><table><tr><td>"+ Styles.Fonts.s4("GE") +"</td></table>");
		setBorder(new LineBorder(ColorService.alertBorder));
		getTextField().addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				S.docker.hideAlert();
				if (!KeyStrokeUtil.hasModifier(e)) {
					// Any unmodified keypress clears the last report, so an error message goes
					// away once the user starts correcting it.
					report(null);
					switch(e.getKeyCode()) {
					case KeyEvent.VK_TAB:
					case KeyEvent.VK_ENTER:{
						update();
						e.consume();
						break;
					}
					}
				}
			}
			
			@Override
			public void keyTyped(KeyEvent e) {
			}
		});
		setColumns(20);
	}


	@Override
	public void cancel() {
	}


	@Override
	public void checkLeftClick(MouseEvent event) {
		// Clicks inside this field are ignored; a click elsewhere commits the entry and, if that
		// succeeds, moves focus to the frame and clears the current editor.
		boolean child = SwingUtilities.isDescendingFrom(event.getComponent(), this);
		if (child) 
		{
			return;
		}
		if (update()) {
			S.frame.requestFocus();
			S.setEditor(null);
		}
	}


	@Override
	public boolean finish(boolean force) {
		return update() || force;
	}


	@Override
	public boolean isDirty() {
		return true;
	}


	@Override
	public boolean isFinishing() {
		return false;
	}


	@Override
	public boolean isLive() {
		return owner == null || owner.isActive();
	}
	@Override
	public void requestFocus() {
		getTextField().requestFocus();
	}
	
	public boolean update() {
		if (!Env.isRunning(pageHash)) {
			return false;
		}

		String text = getText();
		if (StringUtil.isEmpty(text)) {
			return true;
		}
		text = text.trim();
		if (allowMulti) {
			// The pattern absorbs spaces around each comma: "AB , CD,,EF" gives AB, CD, an empty
			// piece that is skipped, and EF.
			String[] tickers = text.split(" *[,] *");
			for (String ticker:tickers) {
				if (!StringUtil.isEmpty(ticker)) {
					prepareToAddTicker(ticker);
				}
			}
		}
		else {
			prepareToAddTicker(text);
		}
		setText("");

		return true;
	}


	protected void report(String message) {
		// With no owner, a null clear is dropped and only real messages reach the rendering
		// service; an owner receives nulls too.
		if (owner == null) {
			if (message != null) {
				SwingRenderingService.get().report(message);
			}
		}
		else {
			owner.report(message);
		}
		
	}


	private void prepareToAddTicker(String ticker) {
		TickerService.Ticker row = TickerService.get().guessTicker(ticker);
		if (row==null) {
			report(ticker + " is not a known ticker");
		}
		else {
			addTicker(row);
		}
	}

	public abstract void addTicker(TickerService.Ticker row);

}
