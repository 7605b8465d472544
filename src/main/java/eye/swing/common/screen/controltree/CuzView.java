package eye.swing.common.screen.controltree;

import eye.page.stock.CuzVodel;
import eye.prop.Prop;
import eye.swing.AbstractView;
import eye.swing.term.widget.TermView;
import eye.swing.widget.MigPanel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.TermVodel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Customizes which properties and variables are shown in the results: drag
 * them between "Show in Results" and "Hide in Results", or in from the tools
 * and the editor.
 */
public class CuzView extends AbstractView<CuzVodel> implements VodelRefreshEvent.VodelRefreshHandler {

	private CuzTreeView showView;

	private CuzTreeView hideView;

	public CuzView() {
		setLayout(new MigLayout(MigPanel.layoutLC().fill().flowY()));
	}

	@Override
	public void display() {
		showView = (CuzTreeView) ensureWidget(vodel.show);
		hideView = (CuzTreeView) ensureWidget(vodel.hide);
		add(showView, new CC().grow().push());
		add(hideView, new CC().grow().push().gapTop("10"));
		new ShowTransfer(showView, this);
		new HideTransfer(hideView, this);
		// drag out of either list
		new ToolTreeTransferHandler(showView);
		new ToolTreeTransferHandler(hideView);
	}

	@Override
	public void onRefresh(VodelRefreshEvent event) {
		if (event.isData()) {
			showView.update();
			hideView.update();
		}
	}

	/** a drop here plots the property or variable */
	private static class ShowTransfer extends AbstractCuzTransfer {

		ShowTransfer(CuzTreeView view, CuzView master) {
			super(view, master);
		}

		@Override
		protected boolean canImport(TermVodel vodel) {
			if (vodel.getValue() instanceof Prop) {
				return !view.vodel.contains((Prop) vodel.getValue());
			}
			return !view.vodel.contains(vodel) && CuzVodel.shouldRegister(vodel);
		}

		@Override
		protected void doAddProp(Prop prop) {
			master.vodel.addProp(prop);
		}

		@Override
		protected void doAddVar(TermVodel vodel) {
			master.vodel.addVar(vodel);
		}
	}

	/** a drop here stops plotting the property or variable */
	private static class HideTransfer extends AbstractCuzTransfer {

		HideTransfer(CuzTreeView view, CuzView master) {
			super(view, master);
		}

		@Override
		protected boolean canImport(TermVodel vodel) {
			if (vodel.getValue() instanceof Prop) {
				return master.vodel.show.contains((Prop) vodel.getValue());
			}
			return vodel.isPlotted();
		}

		@Override
		protected void doAddProp(Prop prop) {
			master.vodel.removeProp(prop);
		}

		@Override
		protected void doAddVar(TermVodel vodel) {
			((TermView) vodel.getWidget()).setPlot(false);
		}
	}
}
