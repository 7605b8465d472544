/*
 * Shows a `RefListVodel` as a main button that opens a `RefListDialog`, next to a grid of buttons,
 * one per reference, each navigating to its reference. The whole content is rebuilt on every value
 * change. Rows hold `numColumns` buttons, and past 13 row breaks the rest are replaced by "...".
 * Subclasses can change the leading text, the button labels and the tooltips.
 */
package eye.swing.common;

import eye.page.stock.EyeRef;
import eye.page.stock.RefListVodel;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.stock.HasAccountView;
import eye.util.swing.ImageUtil;
import eye.vodel.event.ValueChangeEvent;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class RefListView extends AbstractView<RefListVodel> implements
		ValueChangeEvent.ValueChangeHandler {

	public EyeButton button;
	public boolean horizontal;

	@Override
	public void display() {
		setLayout(new MigLayout(new LC().gridGapX("10px:20px:30px")));
		button = new EyeButton() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				RefListDialog d = new RefListDialog(vodel, "Done");
				d.display();
			}
		};
		button.setButtonStyle(3);
		button.setFont(Styles.Fonts.sectionInput);
		updateValues();
		button.setToolTipText(vodel.getToolTip());
		button.setIcon(ImageUtil.getScaledIcon("Button-Add-icon", 20, 20));
	}

	@Override
	public void onVodelChange(ValueChangeEvent e) {
		updateValues();
	}

	public void updateValues() {
		// Clears everything and puts the main button back first, spanning all rows.
		removeAll();
		add(button, new CC().spanY());
		// An empty list shows the vodel's `emptyText` and no reference buttons.
		if (vodel.getValue().size() == 0) {
			button.setText(vodel.emptyText);
			return;
		} 
			button.setText(emitBeginText());
			int height = 0;
			// `column` starts at -1, so with `numColumns` 3, refs 0 to 2 fill the first row and
			// the fourth ref wraps to column 0 on a new row.
			int column = -1;
			for (final EyeRef ref : (ArrayList<EyeRef>) (ArrayList) vodel.getValue()) {
				// `height` counts row breaks; once it exceeds 12, the next reference becomes "..."
				// and the loop ends.
				if (height > 12) {
					add(new JLabel("..."), new CC().newline());
					break;
				}
						
						EyeButton button = (EyeButton) add(new EyeButton(
								emitLabel(ref)) {
							@Override
							public void actionPerformed(ActionEvent e) {
								// Navigation goes through the root view, which is assumed to be a
								// `HasAccountView`.
								HasAccountView view = (HasAccountView) S.root;
								view.goForward(ref);
							}
						});
						button.setToolTipText(emitTooltip(ref));
						button.setButtonStyle(3);
						button.setBorder(new EmptyBorder(0,1,1,1));
						// Reference buttons take the main button's text colour.
						button.setForeground(RefListView.this.button
								.getForeground());
						column++;
						if (column == vodel.numColumns) {
							column = 0;
							height++;
							add(button, new CC().newline());
						} else {
							add(button);
						}
				}
	}
	/**
	 * Text for the main button when the list is not empty; empty by default.
	 */
	protected String emitBeginText() {
		return "";
	}

	protected String emitLabel(final EyeRef ref) {
		return ref.recordLabel;
	}



	protected String emitTooltip(final EyeRef ref) {
		// Wraps the description in an HTML div of scaled width 300 px so long text wraps.
		return "<HTML> <div width='" + Sizes.scale(300) + "px'>"
				+ ref.recordDescription;
	}
}
