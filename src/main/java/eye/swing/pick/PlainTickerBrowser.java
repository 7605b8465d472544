/*
 * Shows one ticker's real-time price in a single label, fetched by a background worker so the UI
 * stays responsive. Delisted tickers get a fixed message with no fetch. A positive price also
 * updates any held position.
 */
package eye.swing.pick;

import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeWorker;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.NumberUtil;
import eye.util.logging.Log;

import java.awt.BorderLayout;

import javax.swing.JLabel;

public class PlainTickerBrowser extends EyePanel {

    JLabel content = new JLabel();
    /**
     * Optional callback run after a held position's current price changes while this label is
     * visible.
     */
    public Runnable priceAdjusted;

    public PlainTickerBrowser() {
        super(new BorderLayout());
        add(content);
    }

    public void setTicker(final TickerService.Ticker ticker) {
        content.setFont(Styles.Fonts.block);
        if (ticker.isDelisted()) {
            content.setText("<HTML> Real Time Price: Delisted Stock");
            content.setForeground(ColorService.realTimePrice);
            content.setFont(Styles.Fonts.block);
            return;
        }
        content.setText("Loading Real Time Price... (delayed up to 15 minutes)");
        new EyeWorker() {
            double price;

            @Override
            protected void doInBackground() {
                try {

                    // Any failure is only logged; price then stays 0, and done shows the
                    // not-available message.
                    price = TickerService.get().getRealTimePrice(ticker, false);

                } catch (Throwable e) {
                    Log.config(e, "tearSheet");
                }

            }

            @Override
            protected void done() {

                // Zero or negative prices, including a failed fetch, count as unavailable.
                if (price > 0) {
                    content.setText("Real Time Price:" + NumberUtil.formatCash(price) + " (delayed up to 15 minutes)");
                    content.setForeground(ColorService.realTimePrice);
                    content.setFont(Styles.Fonts.block);
                    EyePosition pos = PositionService.get().getPosition(ticker);
                    if (pos != null) {
                        // The callback runs only when setCurPrice returns true and this label is
                        // visible.
                        if (pos.setCurPrice(price) && content.isVisible() && priceAdjusted != null) {
                            priceAdjusted.run();
                        }
                    }
                } else {
                    content.setText("<HTML>Sorry, real time price is not available");
                }
            }
        }.execute();
    }

}
