/*
 * Runs an action on one term view. When asked, it first commits a dirty editor, and afterwards it
 * restores focus. If the commit succeeds, the action is run again later as a LazyAction.
 * Subclasses supply doAction(TermView) and the activity test isActive(TermView).
 */
package eye.swing.term.widget;

import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.util.StringUtil;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

public abstract class SingleTermAction extends TermAction {
	/**
	 * Set only by the three-argument constructor; otherwise it stays false, so dirty editors are
	 * cleaned up rather than saved.
	 */
	public boolean saveDirtyEditor;

	public SingleTermAction(String name, boolean saveDirty, String accel) {
		super(StringUtil.upperCaseFirstLetter(name), accel);
		this.saveDirtyEditor = saveDirty;
	}

	public SingleTermAction(String name, String accel) {
		super(StringUtil.upperCaseFirstLetter(name),accel);
	}


	@Override
	public void doAction() {
		// Read before any editor changes, so focus can go back to the var editor at the end.
		final boolean isVarFocused = S.getLastFocused() instanceof VarEditor;
		final TermView view = getView();
		if(view==null || !isActive())
			return;

		// capture the vodel, the view may change before the action runs
		final TermVodel vodel = view.vodel;
		if(S.getLastFocused() != null) {
			if(saveDirtyEditor && S.getLastFocused().isDirty()){
				// If the editor cannot be closed with saving, the action is dropped.
				if (S.setEditor(null, true)){ 
					setView(null);
					new LazyAction(){
						@Override public void run() {
							// Reruns on the vodel's present widget while it is live; otherwise the
							// full doAction starts over and looks up a view again.
							if(vodel.isLive() && vodel.getWidget()!=null)
							SingleTermAction.this.doAction((TermView) vodel.getWidget());
							else
								SingleTermAction.this.doAction();
						}
					};
					return; // relaunched later
				} else 
					return;
			} else {
				S.cleanupEditor(); // make sure no leftover edits still around
			}
		}
		doAction(view);
		doFocus(vodel, isVarFocused);
	} 
	

	public abstract void doAction(TermView view);

	@Override 
	public final boolean isActive(){
		TermView view = getView();
		// A view whose vodel has no parent is never active, whatever the subclass test says.
		return view!=null && view.vodel.getParent()!=null && isActive(view);
	}
	
	public boolean isEditable(TermView view) {
		return view.vodel != null && !view.vodel.isReadOnly();
	}

	public EyeMenuItem maybeAdd(EyeMenu menu) {
		if(shouldShowInMenu()){
			addToMenu(menu);
		} 
		// Returns this whether or not the item was added.
		return this;
	}
	
	public boolean shouldShowInMenu(){
		return isActive();
	}
	
	protected void doFocus(final TermVodel vod, boolean isVarFocused) {
		// Nothing is focused once the vodel is killed or no longer sits under the current page.
		if (vod.killed || !vod.isDescendantOf(Env.getPage()))
			return;

		// restore focus on the var editor
		if (isVarFocused && vod.getName() != null) {
			TermView newView = (TermView) vod.getWidget();
			newView.var.requestFocus();
		} else {
			vod.requestFocus();
		}
	}
	
	protected abstract boolean isActive(TermView view);
}
