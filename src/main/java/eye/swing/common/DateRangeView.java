/*
 * Shows a date range vodel's low and high dates as coloured labels joined by a "to" button, all in
 * one flush MigLayout row built by display(). When the vodel is not read-only, the row also gets
 * year and interval step links that call the vodel, and clicking either date label or the "to"
 * button opens a DateRangePopup over the view's parent. Both date boxes share toButton, so they
 * open the same popup as the button.
 */
package eye.swing.common;

import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.FieldView;
import eye.swing.JLabelDisplay;
import eye.swing.LazyAction;
import eye.swing.Styles;
import eye.swing.widget.LinkButton;
import eye.util.swing.MigUtil;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.DateVodel;
import eye.vodel.event.ValueChangeEvent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class DateRangeView extends AbstractView<DateRangeVodel>
	implements ValueChangeEvent.ValueChangeHandler {
	/**
	 * Assigned in display(); the date labels' click handlers call it, so a click can only be
	 * handled after display() has run.
	 */
	EyeButton toButton;
	FieldView low;
	FieldView high;
	int temp = 100;

	/**
	 * Link the two date labels to each other for keyboard navigation.
	 */
	public void addKeyboardNav() {
		// Both casts assume the field views display JLabelDisplay instances, and low and high must
		// already exist. Stepping next from the high label wraps back to the low one.
		JLabelDisplay toLabel = (JLabelDisplay) high.getDisplay();
		JLabelDisplay fromLabel = (JLabelDisplay) low.getDisplay();
		fromLabel.next = toLabel;
		toLabel.next = fromLabel;
		toLabel.previous = fromLabel;
	}

	public FieldView createDateBox(DateVodel vodel, Color color) {
		// ensureWidget supplies the field view for this end of the range; its value label gets the
		// given colour and top alignment, and its optional caption is set tiny, bottom-aligned and
		// in the toolbar label colour.
		FieldView viewDate = (FieldView) ensureWidget(vodel);
		JLabel viewDisplay = (JLabel) viewDate.getDisplay();
		viewDisplay.setFont(Styles.Fonts.input);
		viewDisplay.setForeground(color);
		viewDisplay.setVerticalAlignment(SwingConstants.TOP);
		viewDisplay.setVerticalTextPosition(SwingConstants.TOP);
		viewDate.setAlignmentX(.5f);
		assert Styles.Fonts.tiny != null;
		if (viewDate.getLabel() != null) {
			viewDate.getLabel().setFont(Styles.Fonts.tiny);
			viewDate.getLabel().setVerticalAlignment(SwingConstants.BOTTOM);
			viewDate.getLabel().setVerticalTextPosition(SwingConstants.BOTTOM);
			viewDate.getLabel().setForeground(
					Color.decode(ColorService.mapToolbarLabel));
		}
		// Read-only dates get no click handler, so clicking them never opens the popup.
		if (!vodel.isReadOnly()) {
			((JComponent) viewDate.getDisplay()).addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					new LazyAction() {
						@Override
						public void run() {
							// Passing null is harmless because toButton's override ignores the
							// event and only calls showPopup.
							toButton.actionPerformed(null);
						}
					};
				}
			});
		}
		return viewDate;
	}

	@Override
	public void display() {
		// The vodel's display dates are reset each time the row is rebuilt.
		vodel.resetDisplayDates();
		this.setLayout(new MigLayout(new LC().gridGap("0", "0").noVisualPadding()
				.insets("0", "0", "0", "0")));
		boolean readWrite = vodel.isReadOnly() ? false : true;
		CC constraints = new CC();
		Color dateControls = Color.blue;
		if (readWrite) {
			// The outer links step twelve months through moveMonth, while "<" and ">" step one
			// interval through moveInterval, whose length the vodel decides.
			LinkButton backYear = new LinkButton("<<", () -> vodel.moveMonth(-12));
			backYear.setToolTipText("Go back one year");
			this.add(backYear, MigUtil.copy(constraints));

			LinkButton back = new LinkButton("<", () -> vodel.moveInterval(-1));
			back.setToolTipText("Go back one interval  F3");

			back.setForeground(dateControls);
			backYear.setForeground(dateControls);
			this.add(back, constraints);
		}
		low = createDateBox(vodel.low, Color.decode(ColorService.filteredOnColor));
		this.add(low, constraints);

		toButton = new EyeButton("to") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPopup();
			}
		};

		toButton.setButtonStyle(3);
		toButton.setVerticalAlignment(SwingConstants.BOTTOM);
		toButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		toButton.setFont(Styles.Fonts.addUnderline(Styles.Fonts.h3));
		toButton.setBorder(new EmptyBorder(0, 10, 0, 10));
		toButton.setForeground(Color.blue);
		// A read-only range keeps the "to" button visible but black and disabled, so it cannot
		// open the popup.
		if (!readWrite) {
			toButton.setForeground(Color.black);
			toButton.setEnabled(false);
		}
		this.add(toButton, constraints);
		high = createDateBox(vodel.high, Color.decode(ColorService.scoredOnColor));

		// Runs after high is created, because it links both date labels.
		addKeyboardNav();

		this.add(high, constraints);
		if (readWrite) {
			LinkButton forward = new LinkButton(">", () -> vodel.moveInterval(1));
			forward.setToolTipText("Go forward one interval   F4");
			this.add(forward, constraints);

			LinkButton forwardYear = new LinkButton(">>", () -> vodel.moveMonth(12));
			forwardYear.setToolTipText("Go forward one year");
			this.add(forwardYear, constraints);

			forward.setForeground(dateControls);
			forwardYear.setForeground(dateControls);
		}
	}

	/**
	 * Left empty: the view itself reacts to no vodel change events.
	 */
	@Override
	public void onVodelChange(ValueChangeEvent e) {
	}

	/**
	 * Both ends and the user flag go to the vodel in a single setValue call.
	 */
	public void setDisplayRange(Date lowValue, Date highValue, boolean user) {
		vodel.setValue(lowValue, highValue, user);
	}

	public void showPopup() {
		// The popup is anchored to the parent container, so the view must already be added to one.
		new DateRangePopup(this).show((JComponent) this.getParent());
	}
}
