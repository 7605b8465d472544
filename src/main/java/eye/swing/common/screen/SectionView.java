/*
 * Lays out a section's children in a grid of vodel.grid columns when that value is positive, and
 * stacked vertically otherwise; a labelled section gets a titled border, and children marked
 * never-rendered are skipped.
 */
package eye.swing.common.screen;

import eye.swing.AbstractView;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.Vodel;
import eye.vodel.common.screen.SectionVodel;

import java.awt.GridLayout;

import org.jdesktop.swingx.VerticalLayout;

public class SectionView extends AbstractView<SectionVodel> {
	
	@Override
	public void display() {
		if (vodel.grid > 0){
			setLayout(new GridLayout(0, vodel.grid));
		}
		else
		setLayout(new VerticalLayout());
		
		if (vodel.getLabel() != null) {
			setBorder(new EyeTitledBorder(vodel.getLabel()));
		}

		for (Vodel child : vodel) {
			if (!child.isNeverRendered())
				add(render(child));
		}
	}
}
