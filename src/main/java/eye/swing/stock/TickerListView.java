/*
 * Shows a button that summarizes a list of tickers, plus the content of a dialog built by
 * createDialogContent where the user adds tickers through a search field, removes them from a list
 * and previews one in a security panel. display() renders the vodel's scratchSec into a SecView
 * once, and each dialog places that same panel, so display must run first. The list model and the
 * vodel value are kept in step by the add and remove overrides. Hovering a row loads its ticker
 * into scratchSec, and every value change rebuilds the button text through updateButton.
 */
package eye.swing.stock;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.PartialLineBorder;

import eye.page.stock.TickerListVodel;
import eye.service.stock.TickerService.Ticker;
import eye.swing.ColorService;
import eye.swing.EyeAction;
import eye.swing.ScaledDim;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.AbstractButtonView;
import eye.swing.common.EyeList;
import eye.swing.common.TickerField;
import eye.swing.strack.SecView;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.FieldVodel;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;

import net.miginfocom.layout.CC;

/**
 * Remove a Ticker from an ArrayList via click
 * 
 * Show an associated Ticker panel
 * 
 * 
 * 
 */

@SuppressWarnings({ "unchecked", "serial", "rawtypes" })
public class TickerListView extends AbstractButtonView<TickerListVodel> {
	// Assigned in display() from vodel.scratchSec and reused by every dialog built afterwards.
	SecView sec;
	EyeList list;
	public EyeAction onCleanup;

	@Override
	public JComponent createDialogContent() {
		MigPanel wrapper = new MigPanel();

		// A new list is built for each dialog, so it starts empty and is filled from the vodel
		// near the end of this method.
		list = new EyeList<Ticker>() {

			@Override
			protected void customize(StyledListCellRenderer renderer,
					final Ticker value, final int index) {
				renderer.setText(Sizes.getScaledHTMLHeader()
						+ value.getHtmlLabel());
				// The renderer runs while the list paints, so the preview follows the mouse
				// rollover row; passing false updates scratchSec without firing its change
				// handlers on every repaint.
				if (index == list.getNavigationRolloverRow()) {
					vodel.scratchSec.setValue(value, false);
				}
			}

			@Override
			protected void remove(Ticker value) {
				// The vodel is updated before the model so both drop the same ticker, keeping list
				// and value in step.
				vodel.removeValue(value);
				list.getModel().removeElement(value);
			}
		};

		// The preview opens on the first ticker (set by id), or is cleared with null when the list
		// is empty.
		if (vodel.getValue().size() > 0) {
			vodel.scratchSec.setValue(vodel.getValue(0).getId(), false);
		} else
			vodel.scratchSec.setValue((Ticker) null, false);

		wrapper.add(sec, new CC().cell(0, 0).grow());

		TickerField ticker = new TickerField(dialog, true) {

			@Override
			public void addTicker(Ticker row) {
				// A ticker already in the value is not added twice, but it still becomes the
				// preview. New tickers go to index 0, so they show at the top of the list.
				if (!vodel.getValue().contains(row)) {
					list.getModel().add(0, row);
					vodel.addValue(row);
				}
				vodel.scratchSec.setValue(row, false);
			}
		};

		dialog.setInitFocusedComponent(ticker);
		dialog.setPreferredSize(new ScaledDim(900, 400));
		// The dialog takes over onCleanup; when removeAfterUse is set, the field is cleared so a
		// later dialog does not get the same action.
		dialog.onCleanup = onCleanup;
		if (onCleanup != null && onCleanup.removeAfterUse) {
			// caller instigated. so gets removed while on stack.
			onCleanup = null;
		}
		JLabel label = new JLabel(vodel.inputLabel);
		label.setForeground(Color.black);
		wrapper.add(label, new CC().cell(0, 1).alignY("bottom"));
		wrapper.add(ticker, new CC().cell(0, 2).alignY("top").grow());
		EyePanel listWrapper = new EyePanel(new BorderLayout());
		listWrapper.setUI(ColorService.editorUI.copy());
		listWrapper.add(list);
		JScrollPane pane = new JScrollPane(listWrapper);
		// The list takes column 1 and spans the three rows of column 0: preview, input label and
		// ticker field.
		wrapper.add(pane, new CC().cell(1, 0).minWidth("200px").alignY("top")
				.spanY(3).grow());
		list.setOpaque(false);
		// Loads the existing tickers in vodel order; tickers added later appear above them.
		for (Ticker row : vodel.getValue()) {
			list.getModel().addElement(row);
		}
		wrapper.setUI(ColorService.editorUI.copy());
		return wrapper;
	}

	@Override
	public void display() {
		setLayout((new BorderLayout()));
		labelCutOff = 500;
		// Rendered once here and reused by each dialog.
		sec = (SecView) render(vodel.scratchSec);
		sec.setBorder(new PartialLineBorder(ColorService.alertBorder));
		// Set before super.display() so the inherited display code sees the vodel's orientation.
		isVertical = vodel.isVertical;
		super.display();
		if (vodel.labelPos != FieldVodel.LabelPos.None) {
			createLabel();
		}
		button.setButtonStyle(3);
		button.setIcon(ImageUtil.getScaledIcon("Button-Add-icon", 20, 20));
		// Keeps the button text in step with the list after any add, remove or forced change.
		vodel.addValueChangeHandler(e -> {
			updateButton();
		});
	}

	@Override
	protected boolean completeDialog() {
		vodel.maybeFireValueChange(true);// be sure we trigger change handler
		return true;
	}

	@Override
	protected void updateButton() {
		// An empty list shows emptyText instead of an empty label.
		if (vodel.getValue().size() == 0) {
			button.setText(vodel.emptyText);
			return;
		}
		// emit appends to the builder returned by emitAccum; for tickers [A, null, B] the text
		// holds A's label, "Missing Ticker", then B's label.
		StringBuilder b = emitAccum();
		for (int i = 0; i < vodel.getValue().size(); i++) {
			Ticker row = vodel.getValue(i);
			if (row == null) {
				// ugly but prevents stupid error
				Log.severe("How do we get a null ticker in "
						+ Env.getPage().toHandle());
				emit("Missing Ticker"); // placeholder keeps later rows in place
			} else {
				emit(row.getHtmlLabel());
			}
		}
		button.setText(b.toString());
	}

	// Only called when labelPos is not None; North and West become BorderLayout regions, Section
	// becomes a titled border, and any other position throws.
	private void createLabel() {
		final JLabel label = new DecorativeLabel(Styles.Fonts.fieldLabel) {

			// create this tooltip. not registeration with vodel.
			@Override
			public JToolTip createToolTip() {
				// The label's tooltip comes from this view's createToolTip, so the label and the
				// field show the same kind of tooltip.
				return TickerListView.this.createToolTip();
			}
		};
		label.setFont(Styles.Fonts.input);
		label.setLabelFor(this);
		label.setToolTipText(vodel.getToolTip());

		switch (vodel.labelPos) {
		case North:
			label.setText(vodel.getLabel());
			add(label, "North");
			break;

		case West:
			label.setText(vodel.getLabel());
			add(label, "West");
			break;

		case Section:
			EyeTitledBorder labelBorder = new EyeTitledBorder(vodel.getLabel());
			setBorder(labelBorder);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

}
