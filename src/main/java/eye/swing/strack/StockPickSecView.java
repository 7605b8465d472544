/*
 * A SecView for stock-pick pages: the company label always uses the larger black font, all buttons
 * share one row with a wider gap, and the rendered description is added below. addNavButtons
 * rebuilds the whole layout to put previous and next buttons on a top row around the ticker field
 * or company label. It reads fields set in display, so it must run after display.
 */
package eye.swing.strack;

import eye.page.stock.SecVodel;
import eye.swing.EyeButton;
import eye.swing.FieldView;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;

import java.awt.BorderLayout;
import java.awt.Color;

import net.miginfocom.layout.CC;

public class StockPickSecView extends SecView {

	/**
	 * Set in display and re-added by addNavButtons.
	 */
	FieldView desc;

	public void addNavButtons(EyeButton prevButton, EyeButton nextButton) {

		// Drops the layout from display; each part is then added again in the new order.
		removeAll();

		EyePanel top = new EyePanel(new BorderLayout());

		top.add(prevButton, BorderLayout.WEST);
		top.add(nextButton, BorderLayout.EAST);

		add(top, new CC().wrap().growX());
		add(company, new CC().alignX("center").wrap());
		add(buttonBar, new CC().wrap());
		add(desc, new CC().alignY("top").width("600").spanY().growY());

		// ticker is null for read-only models because display renders it only when editable; then
		// the company label fills the center slot, and Swing moves it out of the place added
		// above.
		if (ticker != null) {
			top.add(ticker, BorderLayout.CENTER);
		} else {
			top.add(company, BorderLayout.CENTER);
		}

	}

	@Override
	public void display() {
		super.display();

		assert vodel != null;
		// Set before rendering so the description view is built with mouse-scroll delegation on.
		vodel.description.delegateMouseScroll = true;

		desc = (FieldView) render(vodel.description);
		add(desc, new CC().alignX("center").maxWidth("650").spanX());

	}

	@Override
	public EyePanel layoutButtons(LinkButton finance, LinkButton motley,
			LinkButton alpha, LinkButton yahoo, LinkButton filings,
			LinkButton charts, EyeButton notes) {
		EyePanel webShows = new MigPanel(MigPanel.layoutLC().gridGap("30", "0"));

		webShows.setBackground(null);
		webShows.setOpaque(false);
		webShows.setBorder(null);

		webShows.add(finance);
		webShows.add(motley);
		webShows.add(alpha);
		webShows.add(yahoo);
		webShows.add(filings);
		webShows.add(charts);
		webShows.add(notes);

		return webShows;
	}

	@Override
	protected void createCompany() {
		super.createCompany();
		// The superclass uses h3 only for read-only models; this view uses it for every model.
		company.setFont(Styles.Fonts.h3);
		company.setForeground(Color.BLACK);
	}

}
