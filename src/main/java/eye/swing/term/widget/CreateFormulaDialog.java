/*
 * Saves a root term as a macro with a label and a description. createContent builds the default
 * label from the name of the root's first child, with separators added and the first letter
 * upper-cased, and pre-fills the description with that label followed by " formula". run turns the
 * description into HTML and rejects it if empty; otherwise it passes the label, the description
 * and the term to the editor data service.
 */
package eye.swing.term.widget;

import eye.page.stock.EditorDataService;
import eye.swing.EyeDialog;
import eye.swing.ScaledDim;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.StringUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;
import eye.vodel.term.RootTermVodel;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.atlanticbb.tantlinger.shef.EyeEditorPane;

import org.jdesktop.swingx.VerticalLayout;

public class CreateFormulaDialog extends EyeDialog {

	RootTermVodel vodel;
	JTextField labelBox;
	EyeEditorPane desc;
	
	public CreateFormulaDialog(RootTermVodel v) {
		setTitle("Create Formula");
		vodel = v;
	}

	@Override
	public JPanel createContent() {
		cur = new EyePanel(new VerticalLayout());
		String nameValue = vodel.getChild(0).getName();
		String label = StringUtil.addSepToJavaNormalFormName(nameValue, " ");
		label = StringUtil.upperCaseFirstLetter(label);
		labelBox = addTextField("Label", label);
	
		labelBox.setFont(Styles.Fonts.sectionLabel);
		
		addSep("Description");
		desc = new EyeEditorPane();
		desc.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED, Color.black, Color.LIGHT_GRAY), new EmptyBorder(4,4,4,4)));
		desc.setPreferredSize(new ScaledDim(500,300));
		cur.add(desc);

		desc.setText(label + " formula");
		
		// Focus starts in the description rather than the label.
		setInitFocusedComponent(desc);
		
		return cur;
	}

	@Override
	protected boolean run() {
		// The label is used as typed and is not checked.
		String label = labelBox.getText();
		
		String descText = desc.getText();
		// The description is converted to HTML before the empty check, so the check applies to the
		// converted text.
		descText = StringUtil.toHtml(descText);
		if (StringUtil.isEmpty(descText)) {
			RenderingService.get().report("Must provide a description for your macro");
			desc.requestFocus();
			// Returning false follows a report and moves focus to the description; nothing is
			// saved.
			return false;
		}
		
		// Casts the environment's data service to EditorDataService to reach saveMacro.
		EditorDataService dataService = (EditorDataService) Env.getDataService();
		dataService.saveMacro(label, descText, vodel);
		
		return true;
	}

}
