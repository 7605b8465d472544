/*
 * Shows a titled panel whose single button names the trading model held by the "tradingModel"
 * vodel. A value-change handler keeps the label in sync on the event thread. Clicking the button
 * opens a PageLoadDialog that can load a saved model, remove the current one, or start a new
 * TradingModelPage. Loading and removing both write the page's trading model and then call
 * S.root.maybeUpdate.
 */
package eye.swing.pick;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.page.stock.TradingModelPage;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.stock.PageLoadDialog;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class TradingModelButton extends EyePanel {

	private final EyeButton button;
	private final RefVodel vodel;

	public TradingModelButton() {
		setLayout(new BorderLayout());

		setBorder(new EyeTitledBorder("Trading Model"));

		// Requires a "tradingModel" vodel already registered in Env that is a RefVodel; any other
		// type fails the cast.
		vodel = (RefVodel) Env.require("tradingModel");
		button = new EyeButton() {

			@Override
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
				createTradingModel().display();
			}
		};

		button.setToolTipText("<HTML>"
				+ " You can optionally add a trading model to your Stock Screener. <br> Click here to do so </html>");
		button.setButtonStyle(3);
		add(button);

		// The direct updateRef call sets the label before any change event arrives.
		vodel.addValueChangeHandler(e -> RenderingService.runOnEventThread(this::updateRef, true));
		updateRef();
	}

	/**
	 * Icon-only variant that opens the same dialog; callers must add the button themselves.
	 */
	public EyeButton createDefaultTradingModelButton() {
		ImageIcon icon = ImageUtil.getScaledIcon(
				EyeType.tradingModel.name(), 20, 20);
		EyeButton b = new EyeButton(icon, null) {

			@Override
			public void actionPerformed(ActionEvent e) {
				createTradingModel().display();

			}

		};
		return b;

	}

	/**
	 * Replaces the page's trading model with a new EyeRef built only from the trading-model type.
	 */
	public void useCurrentFilter() {
		FilterPage page = (FilterPage) Env.getPage();
		page.getTradingModel().setValue(new EyeRef(EyeType.tradingModel), true);
	}

	private PageLoadDialog createTradingModel() {
		PageLoadDialog dialog = new PageLoadDialog(EyeType.tradingModel,
				"Select " + EyeType.tradingModel.label()) {

			@Override
			protected void addMoreButtons(ButtonPanel buttonPanel) {
				EyeButton remove = new EyeButton("Remove "
						+ EyeType.tradingModel.label()) {

					@Override
					public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
						// Clears the model, resets it through useCurrentFilter, triggers a root
						// update, then cancels the dialog.
						FilterPage page = (FilterPage) Env.getPage();
						page.getTradingModel().clear(true);
						useCurrentFilter();
						S.root.maybeUpdate();
						callCancel();
					}
				};
				remove.setMnemonic('R');
				remove.setIcon(ImageUtil.getScaledIcon("delete-icon.png", 20, 20));
				buttonPanel.add(remove);

				JButton create = new EyeButton() {

					@Override
					public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
						// The new page is owned by the current page and seeded with the first
						// row's TickerId when the tickers table has rows. The dialog is cleaned up
						// before navigating forward.
						FilterPage page = (FilterPage) Env.getPage();
						TradingModelPage newPage = new TradingModelPage();
                        newPage.owner = page;
						EyeTable t = page.tickers.getSource().getTable();
						if (t != null && t.getRowCount() > 0) {
							String firstId = (String) t.getValueAt(0, "TickerId");
							newPage.setTicker(firstId);
						}

						cleanup();

						new LazyAction() {

							@Override
							public void run() {
								NavService.get().goForward(newPage);

							}
						};

					}
				};
				create.setText("New " + EyeType.tradingModel.label());
				create.setIcon(ImageUtil.getScaledIcon("Button-Add-icon.png", 20, 20));
				create.setMnemonic('N');
				buttonPanel.add(create);

				super.addMoreButtons(buttonPanel);
			}

			@Override
			protected boolean onLoad(LoadTreeVodel.LoadNode selected) {
				FilterPage page = (FilterPage) Env.getPage();
				page.getTradingModel().setValue(selected.createRef(),
                        true);
                page.getTradingModel().setReadOnly(false);
                updateRef();
				S.root.maybeUpdate();
				return true;
			}
		};
		return dialog;
	}

	/**
	 * A null record id shows the "Add Trading Model..." prompt; otherwise the record label is
	 * shown.
	 */
	private void updateRef() {
		if (vodel.getRecordId() != null) {
			button.setText(vodel.getRecordLabel());
		} else {
			button.setText("Add Trading Model...");
		}
	}

}
