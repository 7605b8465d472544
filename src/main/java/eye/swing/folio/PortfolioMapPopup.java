/*
 * Builds the popup shown for one position in the portfolio tree map, on top of the backtest map
 * popup. For a position still held while brokerage is live, addButtons adds an exit button that
 * opens a BrokerageExit dialog and, when that dialog is done, asks the page's PortfolioView for a
 * lazy reload. For a closed position, addPositionInfo shows its final value and gain in place of
 * the inherited position details. Holding status comes from the row's End_Type entry in value, and
 * short status comes from the position's type.
 */
package eye.swing.folio;

import eye.page.folio.PortfolioPage;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.EyePosition;
import eye.swing.EyeButton;
import eye.swing.pick.BrokerageExit;
import eye.swing.treemap.BackMapPopup;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.NumberUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class PortfolioMapPopup extends BackMapPopup {

	public PortfolioMapPopup(PortfolioMapView portfolioMapView) {
		super(portfolioMapView);
	}

	@Override
	public boolean run() {
		return false;
	}

	/**
	 * Raises the button, gives it the brokerage icon scaled to 20 by 20, and puts it in the first
	 * cell of the button panel, where it grows to fill that cell.
	 */
	protected void addBrokerageButton(MigPanel buttons,
			final SimBrokerageService brokerService, EyeButton right) {
		right.asRaised();

		right.setIcon(ImageUtil.getScaledIcon(brokerService.getIcon(), 20, 20));
		buttons.add(right, new CC().cell(0, 0).grow());
	}

	@Override
	protected void addButtons(MigPanel buttons) {
		// Nothing is added for a closed position, when brokerage is not live, on a professor's
		// page, or when no position is found.
		if (isHolding() && BrokerageService.isLive()) {

			final PortfolioPage page = (PortfolioPage) Env.getPage();
			if (page.professor) {
				return;
			}

			final SimBrokerageService brokerService = SimBrokerageService.get();
			final EyePosition position = getPosition();
			if (position==null) {
				return;
			}

			// The label is the position type's exit wording, then the ticker handle, then a
			// question mark.
			EyeButton right = new EyeButton(position.getPositionType().emitExitButton() +
					position.getTicker().toHandle() + "?") {
				@Override
				public void actionPerformed(ActionEvent e) {

					new BrokerageExit(PortfolioMapPopup.this, position) {
						@Override
						protected void onDone() {
							// When the exit is done, the page's view reloads lazily so the map
							// shows the new holdings.
							PortfolioView view = (PortfolioView) page.getWidget();
							view.requestLazyUpdate();
						}}.display();
					}
			};
			addBrokerageButton(buttons, brokerService, right);

			enterBrokerage(buttons, true);
			
			// The button stays in the panel but is disabled whenever the brokerage cannot buy or
			// sell at this moment.
			if (!BrokerageService.get().canBuyOrSell()) {
				right.setEnabled(false);
				right.setToolTipText("Cannot sell when the market is closed");
			}
 		}
	}

	@Override
	protected void addPositionInfo(EyePanel overview) {
		if (isHolding()) {
			super.addPositionInfo(overview);
		} else {
			// PositionSize and score are cast straight to Double, so closed rows must carry both
			// entries as boxed doubles.
			double size = (Double) value.get("PositionSize");
			double gain = (Double) value.get("score");

			JLabel label = new JLabel("Final Value: " + NumberUtil.formatCash(size) + 
				"       Gain/Loss:" + NumberUtil.formatAsPercent(gain));

			label.setHorizontalAlignment(JLabel.CENTER);
			overview.add(label, new CC().dockNorth().growY());
		}
	}

	@Override
	protected boolean isShort() {
		EyePosition position = getPosition();
		if (position == null) {
			return false;
		} else {
			
		    return position.getPositionType().isShort(); 
		}
	}

	/**
	 * True only when End_Type holds exactly the characters "still holding"; contentEquals compares
	 * content, not identity.
	 */
	boolean isHolding() {
		Object endType = value.get("End_Type");
		return "still holding".contentEquals((CharSequence) endType);
	}

}
