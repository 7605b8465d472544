/*
 * Lays out one homework requirement as a titled row: min and max fields, a filler that pushes the
 * export checkbox to the right edge (shown only when editable), and the instructions docked along
 * the bottom.
 */
package eye.swing.school;

import eye.swing.AbstractView;
import eye.swing.CheckBoxView;
import eye.swing.FieldView;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.school.HomeReqVodel;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class HomeReqView extends AbstractView<HomeReqVodel> {

	public void display() {
		setLayout(new MigLayout(MigPanel.layoutLC().fillX()));
		setBorder(new EyeTitledBorder(vodel.getLabel()));
		FieldView min = (FieldView)renderChild(vodel.min);
		add(min, new CC().gapAfter("20px"));
		FieldView max = (FieldView)renderChild(vodel.max);
		add(max, new CC());
		// The empty label takes all spare width, so the export checkbox ends up right-aligned.
		add(new JLabel(), new CC().push().growX(1000).growPrioX(1000));
		if (!vodel.isReadOnly()) {
			CheckBoxView export = (CheckBoxView)renderChild(vodel.export); 
			add(export, new CC().alignX("right"));
		}
		add(new DecorativeLabel(vodel.instructions), new CC().dockSouth());
	}

}
