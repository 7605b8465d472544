package eye.client.service.wizard;

import eye.service.ServiceUtil;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.fx.FxWebView;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.Timer;

import net.miginfocom.layout.CC;

/**
 * A web view that rotates through tips, with previous and next buttons.
 */
public class TipRotatorPanel extends FxWebView {

	Timer timer;

	public TipRotatorPanel() {
		// When the service failed on init, the panel stays hidden and no timer or buttons are
		// created.
		if (ServiceUtil.checkForErrorOnInit(TipRotatorService.class)) {
			setVisible(false);
			return;
		}
		setHtml("Loading Tips...");
		MigPanel buttons = new MigPanel();
		// Advances every 20 seconds. Once the panel is no longer showing, the timer stops itself
		// and nothing here restarts it.
		timer = new Timer(20000, e -> {
			if (!isShowing()) {
				timer.stop();
			} else {
				nextTip();
			}
		});

		timer.setRepeats(true);
		timer.setDelay(20000);
		timer.start();

		buttons.add(new EyeButton("Previous Tip") {
			@Override
			public void actionPerformed(ActionEvent e) {
				TipRotatorService.get().gotoPrevious();
				// Reads the tip after the index moves, so the view shows the new step.
				setHtml(TipRotatorService.getHtml());
			}
		}.asCompact(), new CC().gapBefore("5"));
		buttons.addSep();
		buttons.add(new EyeButton("Next Tip") {
			@Override
			public void actionPerformed(ActionEvent e) {
				nextTip();
			}

		}.asCompact(), new CC().gapAfter("5"));
		south(buttons);
		
		buttons.setBackground(Color.white);
		buttons.setOpaque(true);
		setBorder(new EyeTitledBorder("Tips"));

		// in the background, run the following code (which will possibly trigger
		// downloading (maybe from slow network)
		new EyeWorker() {
			@Override
			protected void doInBackground() {
				TipRotatorService.get().ready();
			}

			@Override
			protected void done() {
				// The first real tip is shown only after the background load finished; until then
				// the placeholder stays.
				setHtml(TipRotatorService.getHtml());
			}

			@Override
			protected void handleThrowable(Throwable e) {
				// if a problem occurs for ANY reason, hide component entirely
				setVisible(false);
			}

		}.execute();

	}

	/**
	 * Shared by the timer and the Next button, so both wrap around the same way.
	 */
	protected void nextTip() {
		TipRotatorService.get().gotoNext();
		setHtml(TipRotatorService.getHtml());
	}

}
