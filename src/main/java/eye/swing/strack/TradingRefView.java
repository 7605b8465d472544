/*
 * Shows a reference dropdown that gives way to a custom term with the same name. The real name is
 * the vodel name without its first four characters. activate and checkForCustom look that name up
 * in Env. When a custom term with a parent exists, the dropdown is cleared and labelled "Using
 * Custom"; once the term is gone, the label goes back to "Add". The load dialog gets an extra
 * button that creates the custom term as a value term and opens a variable tab for it.
 */
package eye.swing.strack;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.EditorPage;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.prop.OpType;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.stock.EditorView;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.event.ActionEvent;

/**
 * ref whose dropdown can be replaced by a custom term of the same name
 */
public class TradingRefView extends RefView {

	public void activate() {
		String realKey = getRealName();
		// The dropdown is refused while any custom term of the real name exists.
		TermVodel custom = (TermVodel) Env.get(realKey);
		if (custom != null)
			SwingRenderingService.get().report("You have a custom " + getRealName()
					+ " term, you must delete it before you can use this dropdown");
		else
			super.activate();
	}

	public void display() {
		super.display();
		// The tooltip comes from the "Template:" load node for this filter when there is one.
		LoadTreeVodel.LoadNode node = NavService.get().getLoadNode("Template:" + ((RefVodel) vodel).filter);
		if (node != null)
			button.setToolTipText("<HTML><body width=240px>" + node.getDescription());
		checkForCustom();
	}

	protected void checkForCustom() {
		String realKey = getRealName();
		TermVodel custom = (TermVodel) Env.get(realKey);

		// A custom term only counts once it has a parent; the ref value is cleared without firing
		// events.
		if (custom != null && custom.getParent() != null) {
			((RefVodel) vodel).setValue(null, false);
			vodel.setDefaultContent("Using Custom " + ((RefVodel) vodel).filter);
			onRefresh(null);
		} else if (vodel.getDefaultContent().contains("Using Custom")) {
			((RefVodel) vodel).setValue(null, false);
			vodel.setDefaultContent("Add " + ((RefVodel) vodel).filter);
			onRefresh(null);
		}
	}

	@Override
	protected void customizeButtonPanel(ButtonPanel buttonPanel, RefLoadDialog dialog) {
		super.customizeButtonPanel(buttonPanel, dialog);

		EyeButton plus = new EyeButton("Create Custom " + ((RefVodel) vodel).filter) {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.cleanup();
				// Nothing is created when a term of that name already exists.
				if (Env.get(getRealName()) != null)
					return;

				TermVodel term;

				String key = getRealName();
				term =  new ValueTermVodel();
				term.setLocal(false);
	    		term.setName(key);
				// The new term's operation type is inferred from the filter, and its initial value
				// comes from Ops for that type.
				OpType guess = EyeRef.inferOpType(((RefVodel) TradingRefView.this.vodel).filter);
	    		term.becomeOp(Ops.getValueFor(guess));
				EditorView<EditorPage> view = (EditorView<EditorPage>) S.root;
				view.createVarTab(term);
				checkForCustom();
			}

		};

		plus.asRaised();
		buttonPanel.add(plus, 0);

	}

	protected String getRealName() {
		// Drops the first four characters of the vodel name; a name shorter than four characters
		// throws StringIndexOutOfBoundsException.
		return vodel.getName().substring(4);
	}


}
