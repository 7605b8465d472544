/*
 * Offers a dialog that lets the user pick a saved item of one record type from a tree.
 * createContent builds the tree: it makes a local tree model on the current account page and
 * copies the home entries of that type into it. It then renders the tree, adds a selection handler
 * and sets the row icon from the type name. Picking a node passes it to the subclass's onLoad. A
 * true result runs the dialog; false clears the selection. The dialog kills the tree on cleanup
 * only if it created that tree itself.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.HasAccountPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.swing.ColorService;
import eye.swing.EyeDialog;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.widget.EyeBorderPanel;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public abstract class PageLoadDialog extends EyeDialog {

	protected LoadTreeVodel loadTree;

	/**
	 * Holds the type's display label.
	 */
	protected final String target;

	protected final EyeType type;

	/**
	 * Icon file name built from the type name plus ".png", given to the shared tree cell renderer.
	 */
	protected final String imageUrl;

	/**
	 * Copied into the tree when createLoadTree runs, so it must be set before the content is
	 * created.
	 */
	public String filter;

	protected String[] includeCats;

	private boolean createdLoadTree;

	/**
	 * The default title is built from the type label, for example "Select a " followed by that
	 * label.
	 */
	public PageLoadDialog(EyeType type) {
		this(type, "Select a " + type.label());
	}

	public PageLoadDialog(final EyeType type, String title) {
		this.type = type;
		this.imageUrl = type.name() + ".png";
		target = type.label();
		setTitle(title);
		// Preferred size comes from Sizes.getFrameDim with a factor of .8.
		Dimension dim = Sizes.getFrameDim(.8);
		setPreferredSize(dim);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// A tree that a subclass supplied without calling createLoadTree leaves the flag false and
		// is not killed here.
		if (createdLoadTree && loadTree != null) {
			loadTree.kill(true);
		}
	}

	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel buttonPanel = super.createButtonPanel();

		return buttonPanel;
	}

	/**
	 * Override as needed
	 */
	public void onDelete() {
		RenderingService.get().report("Delete not implemented yet");
	}

	@Override
	protected EyeBorderPanel createContent() {
		setupLoadTree();
		EyeBorderPanel content = new EyeBorderPanel();
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		content.setBackground(ColorService.controlBody);

		ControlTreeView loadTreeView = (ControlTreeView) loadTree.getWidget();
		content.center(loadTreeView);
		return content;
	}

	protected void createLoadTree() {
		loadTree = new LoadTreeVodel();

		createdLoadTree = true;
		if (filter != null) {
			loadTree.filter = filter;
		}

		loadTree.setLocal(true);
		// The current page must be a HasAccountPage or this cast fails, and the tree is added to
		// that page as a child.
		HasAccountPage page = (HasAccountPage) Env.getPage();
		page.add(loadTree);
			
		NavService.get().ensureHome().copy(loadTree, type, null);
	}

	@Override
	protected JButton createOkButton() {
		JButton button = super.createOkButton();
		// The OK button is hidden because picking a tree node completes the dialog through done.
		button.setVisible(false);
		return button;
	}

	protected void customize(ControlTreeView controlTree) {
		// Each value change with a non-null node is treated as the user's pick.
		loadTree.addValueChangeHandler((e) -> {
			LoadTreeVodel.LoadNode node = loadTree.getValue();
			if (node != null) {
				done(node);
			}
		});
	}

	protected abstract boolean onLoad(LoadTreeVodel.LoadNode node);

	protected void onLoadTree() {}

	@Override
	protected boolean run() {
		return true;
	}

	/**
	 * Final, so the order stays fixed: create the tree, render it, hook selection, set the icon
	 * and background, then call the onLoadTree hook.
	 */
	protected final void setupLoadTree() {
		createLoadTree();
		SwingRenderingService rendering = (SwingRenderingService) RenderingService
				.get();
		ControlTreeView controlTree = (ControlTreeView) rendering
				.ensureWidget(loadTree);
		customize(controlTree);
		// Sets the action icon on the shared cell renderer from SwingRenderingService.
		SwingRenderingService.get().cellRenderer.setActionIcon(imageUrl);
		setBackground(ColorService.controlBody);
		onLoadTree();
	}

	private boolean done(LoadTreeVodel.LoadNode selected) {
		try {
			if (selected == null) {
				return false;
			}
			// If onLoad returns false, the selection is cleared so the same node can be picked
			// again.
			boolean done = onLoad(selected);
			if (!done) {
				loadTree.setValue(null, false);
				return false;
			}
			callRun();
		} catch (Throwable e) {
			cleanup();
			SwingRenderingService.get().lazyReport(e);
		}
		return true;
	}

}
