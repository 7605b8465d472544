package eye.swing.treemap;

import eye.page.stock.NavService;
import eye.swing.EyeButton;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;

import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;

/**
 * Panel offering the tutorial to new users.
 */
public class BeginnerPanel extends MigPanel {
	/**
	 * Every child goes into this wrapper, which fills the panel, so setupPanel can rebuild the
	 * content by emptying the wrapper alone.
	 */
	EyePanel wrapper = new MigPanel();

	public BeginnerPanel() {
		add(wrapper, new CC().grow());
	}

	/**
	 * Adds the tutorial button to the wrapper without clearing it, so calling this twice shows two
	 * buttons; setupPanel clears first.
	 */
	public void display() {

		EyeButton learn = new EyeButton("Learn how to use Equities Lab") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				NavService.get().launchTutorial();
			}

		};
		showMainButton(learn);

	}

	public void setupPanel() {
		// Empties the wrapper first so repeated setups never stack buttons.
		wrapper.removeAll();
		display();
		SwingRenderingService.get().emergencyReport("this far");
		refresh();
		wrapper.refresh();
	}

	private void showMainButton(final EyeButton learn) {
		learn.asRaised();
		learn.setFont(Styles.Fonts.giant);
		learn.setBorder(new EmptyBorder(50,50,50,50));
		learn.setHorizontalTextPosition(SwingConstants.CENTER);
		learn.setVerticalTextPosition(SwingConstants.TOP);
		// Centered on both axes inside the wrapper.
		wrapper.add(learn, new CC().alignY("center").alignX("center"));

	}

}
