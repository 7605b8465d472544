/*
 * Base dialog for placing a brokerage order on a ticker picked from a TickerMapPopup. Subclasses
 * build the fields with createShares, createTradingOptions, createLimit and createEstimatedValue,
 * then install a RequestOrder through setMyOrder. Until that happens, updateShares and updateLimit
 * return without effect. Each share or limit edit feeds the order and ends in updateEstimate,
 * which rewrites the estimate label from the order's shares, limit and per-share price. Subclasses
 * supply the action wording and which comparison sign the limit uses. TextFieldChanged turns key,
 * action and focus events on a field into one doAction call per changed value.
 */
package eye.swing.pick;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialLineBorder;

import eye.service.integration.BrokerageService;
import eye.service.integration.RequestOrder;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;

public abstract class BrokerageDialog extends EyeDialog {
	/**
	 * The popup's row id when the dialog was built, so subclasses can tell whether the popup still
	 * shows the same row.
	 */
	final protected Object rowId;
	protected final TickerMapView view;

	protected final BrokerageService brokerage;
	protected final TickerMapPopup popup;
	/**
	 * Null until setMyOrder is called; the update methods return early while it is null.
	 */
	protected RequestOrder myOrder;
	protected JLabel estimatedValue;

	protected JTextField shares;
	/**
	 * May be negative; BrokerageEnter uses a negative count for shorts.
	 */
	private double sharesValue;
	protected JTextField limit;
	protected JLabel limitLabel;
	MigPanel tradingOptions;

	public BrokerageDialog(TickerMapPopup popup) {
		// Any open tooltip is hidden and S.tip set to null inside a LazyAction rather than
		// directly in the constructor.
		if (S.tip != null) {
			new LazyAction() {
				@Override
				public void run() {
					S.tip.hide();
					S.tip = null;
				}
			};
		}
		brokerage = BrokerageService.get();
		view = popup.view;
		rowId = popup.rowId;
		this.popup = popup;
	}

	/**
	 * createTradingOptions must run first, since the label and field are added to tradingOptions.
	 */
	public void createLimit() {
		limitLabel = new JLabel("Limit");
		tradingOptions.add(limitLabel);
		tradingOptions.add(createLimitField(), new CC().width("100px"));
	}

	public JTextField createLimitField() {
		limit = new JTextField();
		// The limit is parsed on every change, but the text is rewritten only on focus loss
		// (isFocusLost), so typing is not reformatted mid-entry.
		new TextFieldChanged(limit) {
			@Override
			public void doAction(String value) {
				updateLimit(value, isFocusLost);
			}
		};
		return limit;
	}

	/**
	 * Typing 12. is skipped, because updateShares would rewrite the field to the formatted 12
	 * before the fraction is typed.
	 */
	public void createShares() {
		shares = addTextField("Shares", null);
		shares.addActionListener(e->{updateShares();});
		new TextFieldChanged(shares) {
			@Override
			public void doAction(String value) {
				clearWarning(shares);
				if (!value.endsWith(".")) {
					updateShares();
				}
			}
		};
	}

	public void createTradingOptions() {
		tradingOptions = new MigPanel();
		addSep("Trading Options");
		cur.add(tradingOptions);
	}

	/**
	 * The message is shown only if it has content, through a LazyAction built with 2000. It is
	 * read from the order again, and checked for null, when the action runs.
	 */
	public void reportOrder() {
		if (StringUtil.hasContent(myOrder.getMessage())) {
			new LazyAction(2000) {
				@Override
				public void run() {
					if (myOrder.getMessage() != null) {
						SwingRenderingService.get().report(myOrder.getMessage());
					}
				}
			};
		}
	}

	/**
	 * Example: 10 shares at an estimate of 25.00 with a limit of 20.00 shows a cost of 200.00 and
	 * 20.00 per share, because a positive limit below the estimate replaces it. A NaN limit fails
	 * both > 0 checks and is ignored. Shorts use the absolute share count, so the cost stays
	 * positive.
	 */
	public void updateEstimate() {
		double estimated = myOrder.estimatePerShare;
		assert estimated != 0;
		String accum = "<html>" + Styles.Fonts
				.s6(emitAction() + ObjectUtil.format(Math.abs(myOrder.getShares())) + " shares of " + myOrder.ticker);
		if (myOrder.limit > 0) {
			String symbol;
			// useLessThanOnLimit returning false gives the at-most sign, and true gives the
			// at-least sign.
			if (!useLessThanOnLimit()) {
				symbol = "\u2264";
			} else
				symbol = "\u2265";
			accum += "<br>Only when share price " + symbol + " " + NumberUtil.formatCash(myOrder.limit);
		}
		accum += "</font>";
		if (myOrder.limit > 0 && myOrder.limit < estimated) {
			estimated = myOrder.limit;
		}
		double shares = myOrder.getShares();
		if (myOrder.isShort()) {
			shares = Math.abs(shares);
		}
		myOrder.estimateTotal = estimated * shares;
		accum += "<br> Estimated cost:" + NumberUtil.formatCash(myOrder.estimateTotal) + "<br> Estimated per share: "
				+ NumberUtil.formatCash(estimated);
		estimatedValue.setText(accum);
	}

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		buttonPanel.add(new EyeButton("Show balance") {
			@Override
			public void actionPerformed(ActionEvent e) {
				BrokerageService.get().showAccountDetails();
			}
		}, 0);
	}

	protected void createEstimatedValue() {
		estimatedValue = new JLabel();
		estimatedValue.setFont(Styles.Fonts.fieldLabel);
		estimatedValue.setText("Loading...");
		estimatedValue.setBorder(new EmptyBorder(10, 10, 10, 10));
		addSep("Order");
		EyePanel wrapper = new EyePanel(estimatedValue, new GridBagLayout());
		wrapper.setBorder(new PartialLineBorder(ColorService.alertBorder, 4, true));
		wrapper.setUI(ColorService.alertUI.copy());
		cur.add(new EyePanel(wrapper));
	}

	protected abstract String emitAction();

	/**
	 * Requires createLimit to have run, because the limit label and field are shown or hidden by
	 * the order's supportLimit.
	 */
	protected void setMyOrder(RequestOrder myOrder) {
		this.myOrder = myOrder;
		assert myOrder.estimatePerShare != 0;
		limitLabel.setVisible(myOrder.supportLimit);
		limit.setVisible(myOrder.supportLimit);
	}

	/**
	 * Blank text and values of zero or below become NaN, meaning no limit. With updateText, a
	 * positive value is rewritten in cash format and NaN empties the field. Parse failures are
	 * reported to the user only when updateText is set; otherwise they are just logged. After a
	 * failure the order keeps its earlier limit, and the estimate is still recomputed.
	 */
	protected void updateLimit(String text, boolean updateText) {
		if (myOrder == null)
			return;
		try {
			double limit;
			if (StringUtil.isEmpty(text)) {
				limit = Double.NaN;
			} else {
				limit = NumberUtil.parseCash(text);
				if (limit <= 0) {
					limit = Double.NaN;
				}
			}
			myOrder.limit = limit;
			if (updateText) {
				if (limit > 0) {
					this.limit.setText(NumberUtil.formatCash(limit));
				} else {
					this.limit.setText("");
				}
			}
		} catch (Throwable e) {
			double limit = Double.NaN;
			if (updateText) {
				report("Could not parse " + text);
				if (updateText) {
					this.limit.setText("");
				}
			} else {
				Log.config(e, "control.flow");
			}
		}
		updateEstimate();
	}

	/**
	 * Blank text means zero shares. A lone minus sign is left alone so a negative number can still
	 * be typed. Unparseable text is reported and blanks the estimate, leaving sharesValue and the
	 * order unchanged.
	 */
	protected void updateShares() {
		if (myOrder == null)
			return;
		String text = shares.getText();
		if (StringUtil.isEmpty(text)) {
			setSharesValue(0);
		} else {
			if (text.trim().equals("-")) {
				return;
			}
			try {
				setSharesValue(NumberUtil.parseDouble(text));
			} catch (NumberFormatException e) {
				report("Cannot understand '" + text + "'");
				estimatedValue.setText("");
			}
		}
	}

	protected abstract boolean useLessThanOnLimit();

	double getSharesValue() {
		return sharesValue;
	}

	/**
	 * The field is refilled from the order's own count rather than the argument, and the estimate
	 * is refreshed afterwards.
	 */
	void setSharesValue(double sharesValue) {
		this.sharesValue = sharesValue;
		myOrder.setShares(getSharesValue());
		shares.setText(NumberUtil.formatNumber(myOrder.getShares()));
		updateEstimate();
	}

	/**
	 * value holds the last text passed to doAction. callAction compares the raw text and focusLost
	 * compares the trimmed text, so doAction runs only when the text differs from that.
	 * isFocusLost tells doAction which path fired, and callers use it to decide whether to
	 * reformat the field.
	 */
	public abstract class TextFieldChanged extends KeyAdapter implements ActionListener, FocusListener {
		private String value;
		private final JTextField field;
		public boolean isFocusLost;

		public TextFieldChanged(JTextField field) {
			this.field = field;
			this.field.addKeyListener(this);
			this.field.addFocusListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			callAction();
		}

		public abstract void doAction(String value);

		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			String newValue = field.getText().trim();
			if (value == null || !value.equals(newValue)) {
				isFocusLost = true;
				value = newValue;
				doAction(value);
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			callAction();
		}

		private void callAction() {
			isFocusLost = false;
			if (value == null || !value.equals(field.getText())) {
				value = field.getText();
				doAction(value);
			}
		}
	}
}
