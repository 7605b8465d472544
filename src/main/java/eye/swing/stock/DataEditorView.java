/*
 * Base view for data editor pages that coordinates result docks. It shows results on request,
 * decides whether a tab switch should trigger maybeUpdate, and keeps out-of-date state and
 * keyboard focus in step with the page vodel. doRenderWithData registers a refresh handler before
 * base rendering, so an out-of-date change reaches the subclass's setOutOfDate and, once data is
 * current, focus returns to the editor dock.
 */
package eye.swing.stock;

import eye.page.stock.DataEditorPage;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import javax.swing.SwingUtilities;

public abstract class DataEditorView<G extends DataEditorPage> extends EditorView<G> {
 
	public EyeDock resultDock;
	public EyeFileMenu fileMenu;
	public ResultsMenu resultMenu;
 
	/**
	 * Does nothing when there is no result dock or the result type is already showing; a dock
	 * whose vodel is dead is logged and refused; otherwise the dock is shown later on the UI.
	 */
	public final void maybeShowResults(EyeDock dock) {
		EyeDock.Type resultType = dock.getResultType();
		if (resultDock == null) {
			return;
		}

		if (!S.docker.isShowing(resultType)) {
			if (dock.vodel != null && dock.vodel.isDead()) {
				Log.severe(new Exception("Why are we asking " + dock + " to be shown when it's vodel " + ((DataEditorPage) vodel).toHandle() + " is dead?"));
				return;
			}
			new LazyAction() {
				@Override
				public void run() {
					S.docker.showFrame(dock);
				}

			};
		}
	}

	@Override
	public void onTabSwitch(EyeDock lastFrame, EyeDock nextFrame) {
		assert SwingUtilities.isEventDispatchThread();
		// Switches that arrive during rendering are dropped without calling the base handler.
		if (S.inRender()) {
			Log.config("Not switching as currently rendering", "control.flow");
			return;
		}
		Log.config("Switching now to " + nextFrame, "control.flow");
		super.onTabSwitch(lastFrame, nextFrame);
	}

	protected void checkIfWeWantToAutoUpdate(final EyeDock lastFrame, final EyeDock nextFrame) {
		// Staying on the same dock never triggers an update; e.g. running while on Results keeps
		// the view out of date.
		if (lastFrame == nextFrame) {
			// don't update if staying where we are?
			// case: run while on results, want out of date
			return;
		}

		if (S.root == null || S.root.isDead() || S.root.vodel == null || Env.getPage() == null || Env.getPage().killed || !Env.getPage().isRendered()) {
			return;
		}

		String nextKey = nextFrame.getKey();
		boolean check = false;

		// Triggers: moving to any dock whose key contains "Results", reaching "Overview" from
		// another dock, or leaving the concierge dock; e.g. Editor to "Overview" schedules
		// maybeUpdate.
		if (nextKey.contains("Results")) {
			check = true;
		}

		if (lastFrame != null && "Overview".equals(nextKey)) {
			check = true;
		}
		if (lastFrame == S.root.concierge.dock) {
			check = true;
		}
		if (check) {
			new LazyAction() {

				@Override
				public void run() {
					maybeUpdate();
				}

			};
		}
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		this.resultDock = null;
		this.fileMenu = null;
		this.resultMenu = null;
	}

	@Override
	protected void doRenderWithData() {

		((DataEditorPage) vodel).addVodelRefreshHandler(e -> {
			// Only out-of-date events are handled; others are ignored.
			if (e.propName == "out_of_date") {
				setOutOfDate(((DataEditorPage) vodel).isOutOfDate());
				if (!((DataEditorPage) vodel).isOutOfDate()) {
					restoreKeyboardFocus();
				}
			}

		});
		super.doRenderWithData();
	}

	protected void restoreKeyboardFocus() {
		if (resultDock == null || S.docker == null) {
			return;
		}
		EyeDock current = S.docker.current;
		// Focus is restored only when the current dock is an editor dock.
		if (current != null && current.type == EyeDock.Type.Editor) {
			Log.config("restore keyboard focus", "focus");
			current.focusOnDefault();
		}
	}

	protected abstract void setOutOfDate(boolean b);

}
