/*
 * Top term view tied to a dock frame, linked both ways by setDockFrame, which must run before
 * prepareToKill. On kill, a transient dock is destroyed. The next frame is shown first, and focus
 * is restored afterwards unless updates are blocked. A dock that is not transient is kept but
 * emptied to a loading label.
 */
package eye.swing.term.widget;

import eye.page.stock.EditorPage;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.stock.EditorView;
import eye.swing.term.OpRenderer;
import eye.vodel.term.RootTermVodel;

import javax.swing.JLabel;

public class RootTermView extends TermView {

	private EyeDock dockFrame;

	public RootTermView(RootTermVodel vod) {
		super(vod);
		
	}
	
	public EyeDock getDockFrame() {
		return dockFrame;
	} 

	public void prepareToKill() {
		
		if(getDockFrame().isTransient()){
			EditorView<EditorPage> view = (EditorView)S.root;
		if(!view.blockUpdate && dockFrame.isShowing()){
			// Switches to another frame before the visible one is destroyed.
			EyeDock prev = S.docker.getNextFrame(false);
			if(prev != null)
				S.docker.showFrame(prev);
		}
		S.docker.destroy(getDockFrame().getKey());
		if(!view.blockUpdate)
			new LazyAction(){
				// Re-enables focus, moves it to the frame left active after the destroy, and
				// clears the preparing-update flag.
				@Override public void run() {
					S.setAllowFocus(true);
					S.docker.getActiveFrame().requestFocus();
					S.root.setPreparingUpdate(false);
				}
			};
		}else{
			dockFrame.vodel = null;
			dockFrame.view = null;
			dockFrame.setContentPane(new JLabel("Loading..."));
		}
	}

	
	@Override
	public void requestFocus(){
		// Focus goes to the container rather than to the view itself.
		container.requestFocus();
	}
	
	@Override public void rerender(){
		OpRenderer.rerenderChild(this);		
	}

	public void setDockFrame(EyeDock dockFrame) {
		this.dockFrame = dockFrame;
		this.dockFrame.view = this;
	}
	/**
	 * Left empty, so the root term shows no context menu from here.
	 */
	@Override
	public void showContextMenu() {
		
	}

}
