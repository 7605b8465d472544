/*
 * Holds the static state shared by a page: cached editors, per-page references such as root,
 * docker and the context menu, a registry of open dialogs, and the logic that moves focus between
 * inputs. setEditor is the main path: it asks the current EyeInput to finish, clears focus, then
 * makes the next display's editor the new lastFocused. During that switch it uses allowFocus as a
 * guard, so a nested focus request is refused. resetGlobalConstants clears the cached editors and
 * resetPageConstants clears the per-page fields; the lazy getters then build new editors on next
 * use.
 */
package eye.swing;

import eye.swing.common.ComboEditor;
import eye.swing.common.HtmlEditor;
import eye.swing.common.HtmlPopupEditor;
import eye.swing.common.SimpleDateEditor;
import eye.swing.common.StringEditor;
import eye.swing.common.TextAreaEditor;
import eye.swing.common.TextNumberEditor;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.menu.EyePopupMenu;
import eye.swing.pick.UpdateTimer;
import eye.swing.term.TimeOpEditor;
import eye.swing.term.widget.OpEditor;
import eye.swing.term.widget.T;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.Vodel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

/**
 * Shared access to once-within-bslp-page objects and methods.
 * Contains shortucts to objects and a collection of
 * code that handles global editors,context menus and
 * state.
 * 
 *
 */
public class S{
	
	/************  Global Constants */
	
	private static SimpleDateEditor dateEditor;
	private static StringEditor stringEditor;
	private static TextNumberEditor numberEditor;
	private static ViewEditor textAreaEditor;
	private static ViewEditor htmlEditor;
	private static ViewEditor htmlInlineEditor;
	private static ViewEditor fxEditor;
	private static ViewEditor comboEditor;
	private static TimeOpEditor timeEditor;
	private static AlertPanel alertPanel;
	
	/*********** Page constants ******/
	public static EyeInput lastFocused;
	private static boolean allowFocus;
	public static PageView root;
	public static Docker docker;
	public static DockerFrame frame;
	public static EyePopupMenu context;
	public static EyeBalloonTip tip;
	public static UpdateTimer updateTimer;

	public static JLabel hovered;
	/**
	 * Dialogs are keyed by hashCode, so a second dialog with an equal hash replaces the first. A
	 * dialog whose hash changes after it is registered can no longer be removed by key.
	 * LinkedHashMap keeps registration order, and getActiveWindow scans in that order.
	 */
	private static Map<Integer,EyeDialog> dialogs=new LinkedHashMap();
	
	private static final boolean USE_FX_EDITOR=false;
	
	public static void addDialog(EyeDialog d){
		dialogs.put(d.hashCode(),d);
	}
	
	// Adds a shortcut key to set focus to a single button
	public static void addFocusShortcut(char charx, final JComponent target){
		// Every shortcut uses the same action key "focusShortcut". This works because each
		// component has its own action map, and each action only focuses its own target.
		target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(charx, InputEvent.ALT_DOWN_MASK), "focusShortcut");
		target.getActionMap().put("focusShortcut", new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				target.requestFocus();
			}});
	}

	public static void cleanupEditor(){
		if (lastFocused!=null) lastFocused.cancel();
	}

	/**
	 * Drops the current input without calling cancel or finish on it, closes the context menu and
	 * allows focus changes again.
	 */
	public static void clearFocus(){
		Log.config("Cleared focus","focus");
		resetContextMenu();
		lastFocused=null;
		setAllowFocus(true);
	}

	public static void closeTip() {
		if (tip!=null)tip.hide();
	}
	
	/**
	 * Chooses a window in this order: the first live EyeDialog that is active; otherwise any other
	 * active window that is not the main frame; otherwise the last inactive live dialog met in the
	 * scan; otherwise frame, which may be null. For example, with dialogs A (dead), B (inactive)
	 * and C (active), A is pruned and C is returned. The loop stops at the first active dialog, so
	 * dead dialogs registered after it stay in the map.
	 */
	public static Window getActiveWindow(){
		Window active=null,any = null;
		ArrayList<EyeDialog> removeMe = new ArrayList();
		
		for (EyeDialog dialog:dialogs.values()){
			if (dialog.isDead()) {
				Log.warning("Why do we still have a dead dialog "+toString(dialog));
				removeMe.add(dialog);
			}
			else if (dialog.isActive()){
				active=dialog;
				break;
			}
			else {
				any=dialog;
			}
		}
		// Dead dialogs are removed after the loop because removing from the map while iterating
		// over its values would break the iteration.
		for (EyeDialog log:removeMe){
			dialogs.remove(log.hashCode());
		}
		Window altActive = null;
		// Other windows are searched only when no EyeDialog is active. The main frame is skipped
		// so that an active frame falls through to the inactive-dialog case.
		if (active==null)for (Window w:Window.getWindows())
			if (w.isActive()&&w!=frame){
				altActive=w;
				break;
			}
		
		Window center;
		if (active!=null){
			center=active;
			final Window c=center;
			Log.config(()->"Active Window: Active Dialog "+toString(c),"window.alert");
		}
		else if (altActive!=null){
			center=altActive;
			final Window c=center;
			Log.config(()->"Active Window: Active non EyeDialog "+toString(c),"window.alert");
		}		
		else if (any!=null){
			center=any;
			Log.config("Active Window: Inactive Dialog "+toString(center),"window.alert");
		}			
		else {
			center=frame;
			Log.config("Active Window: frame","window.alert");
		}	
		return center;
	}

	/**
	 * Each getter of this kind creates its object on first call and caches it in its static field.
	 * Later calls return the same instance until a reset sets the field to null.
	 */
	public static AlertPanel getAlertPanel(){		
		if (alertPanel==null) alertPanel=new AlertPanel();
		return alertPanel;
	}	
	
	public static ViewEditor getComboEditor(){
		if (comboEditor==null) comboEditor=new ComboEditor();		
		return comboEditor;
	}
	
	public static ControlTreeView getConciergeTree() {
		if (root!=null&&root.concierge!=null) return root.concierge.controlTree;
		return null;
	}
	
	public static SimpleDateEditor getDateEditor(){
		if (dateEditor==null) dateEditor=new SimpleDateEditor();	
		return dateEditor;
	}

	public static ViewEditor getHtmlEditor(){
			if (htmlEditor==null) htmlEditor = new HtmlPopupEditor();		
		return htmlEditor;
	}

	public static ViewEditor getHtmlInlineEditor(){
		if (htmlInlineEditor==null) htmlInlineEditor = new HtmlEditor();		
	return htmlInlineEditor;
}

	/**
	 * The cast is unchecked, so the caller's chosen type is not verified here; a mismatch only
	 * shows up as ClassCastException at the call site.
	 */
	@SuppressWarnings("unchecked")
	public static <GDisplay extends JComponent & VodelDisplay> GDisplay getLastDisplay(){
			AbstractViewEditor editor=getLastEditor();
			return (GDisplay)(editor==null?null:editor.getDisplay());
	}
		
	public static AbstractViewEditor getLastEditor(){
		// Only an AbstractViewEditor counts here. If lastFocused is some other EyeInput, for
		// example one set through setFocus, this returns null.
		if (lastFocused instanceof AbstractViewEditor) return (AbstractViewEditor) lastFocused;
		else return null; 
	}
	
	/**
	 * Unlike a direct read of the field, this getter clears lastFocused when the input reports it
	 * is no longer live, so later reads of the field also see null.
	 */
	public static EyeInput getLastFocused(){
		if (lastFocused!=null&&!lastFocused.isLive())
			lastFocused=null;
		return lastFocused;
	}
	public static Vodel getLastVodel(){
		AbstractViewEditor editor=getLastEditor();
		return editor==null?null:editor.vodel;		
	}
	
	public static TextNumberEditor getNumberEditor(){
		if (numberEditor==null) numberEditor = new TextNumberEditor();
		return numberEditor;
	}
	
	public static StringEditor getStringEditor(){
		if (stringEditor==null) stringEditor = new StringEditor();
		return stringEditor;
	}
	
	public static ViewEditor getTextAreaEditor(){
		if (textAreaEditor==null) textAreaEditor = new TextAreaEditor();
		return textAreaEditor;
	}
	
	/**
	 * The first call also schedules timeEditor.showHints through LazyAction(500). Later calls
	 * return the cached editor without scheduling again.
	 */
	public static OpEditor getTimeEditor(){
		if (timeEditor==null){
			timeEditor = new TimeOpEditor();
			new LazyAction(500){
				public void run() {
					timeEditor.showHints();
				}};
		}
		return timeEditor;
	}
	
    public static void hideDialogs()  {
    	//need a copy, as the list will be updated as the keys are reduced
    	ArrayList<EyeDialog> current = new ArrayList(dialogs.values());
    	for (EyeDialog dialog:current){
    		// Only dead dialogs are removed here. A live dialog stays registered after callCancel
    		// unless its cancel path calls removeDialog.
    		if (!dialog.isDead()) dialog.callCancel(); 
    		else dialogs.remove(dialog.hashCode());
    	}
    }
	
	public static boolean inRender() {
		return inRender;
	}

	public static boolean isAllowFocus() {
		// Focus changes are refused while a render is in progress, whatever the allowFocus flag
		// says.
		return allowFocus&&!inRender;
	}
	
	public static boolean isFinishing(){
		return lastFocused!=null&&lastFocused.isFinishing();
	}

	public static boolean isWaiting(){
		if (root==null) return false;
		return root.waiting;
	}
	
	/**
	 * Assumes root is set; calling this after resetPageConstants and before a new root exists
	 * throws NullPointerException.
	 */
	public static void refresh() {
		root.doLayout();
		root.revalidate();
		root.repaint();
	}

	public static void removeDialog(EyeDialog d){
		dialogs.remove(d.hashCode());
	}

	public static void resetContextMenu() {
		if (context!=null){
			context.setVisible(false);
			context=null;
		}
	}
	
	/**
	 * Removes all relevant global state.
	 */
	public static void resetGlobalConstants(){
		stringEditor=null;
		textAreaEditor=null;
		numberEditor=null;
		comboEditor=null;
		dateEditor=null;
		htmlEditor=null;
		alertPanel=null;
		timeEditor=null;
	}

	/**
	 * Removes page state...
	 */
	public static void resetPageConstants(){
		//reset the main editor. 
		if (getLastEditor()!=null) try {
			getLastEditor().cancel();			
		}
		catch (Throwable e){Log.warning(e);}
		docker=null;
		root=null;
		setAllowFocus(true);
		lastFocused=null;	
		context=null;
		tip=null;
		hovered=null;
		// An existing timer is stopped and kept for reuse, and a new UpdateTimer is made only when
		// none exists. Nothing in this class sets the field back to null.
		if (updateTimer!=null) updateTimer.stop();
		else updateTimer=new UpdateTimer();
	}

	public static void setAllowFocus(boolean allowFocus) {
		// Logs only real changes; setting the same value again does nothing.
		if (allowFocus!=S.allowFocus) {
			Log.config("Allow focus set to "+allowFocus,"focus");
			S.allowFocus = allowFocus;
		}
	}
	
	public static boolean setEditor(VodelDisplay next) {
		return setEditor(next, false);
	}

	/**
	 * Returns true when next now has focus or already had it. Returns false when focus is
	 * forbidden, the current input will not finish, or next is off-screen and has no current
	 * replacement. allowFocus is cleared before finish, so a call made during finish is refused.
	 * Each false path and any thrown exception set it back to true. After a successful switch to a
	 * non-null display, allowFocus stays false until something calls setAllowFocus(true) or
	 * clearFocus.
	 */
	public static boolean setEditor(VodelDisplay next, boolean force) {

		try {
			if (Log.isConfig("focus"))
			Log
					.config("set Editor " + next + " forced:" + force
							+ " current:" + getLastDisplay(), "focus");
			
			resetContextMenu();
			if (next == getLastDisplay()) { //not same as lastVodel in case they
				return true;
			} // they have used updateVodel... need better approaches
			if (isAllowFocus()) {
				setAllowFocus(false);

				// A null current input counts as finished, so the first focus on a page needs no
				// finish call.
				boolean finished = (lastFocused == null||lastFocused.finish(force));
				if (finished) {
					clearFocus();
					if (next != null) {
						setAllowFocus(false);
						JComponent n = (JComponent) next;
						// An off-screen display is replaced by its getCurrent result. If that is
						// null, the switch is dropped and focus allowed again; the assert only
						// fires when assertions are enabled.
						if (!n.isShowing()) {
							if (next.getCurrent() == null) {
								assert next.getCurrent() != null : next
										+ " unexpectedly disapeared";
								setAllowFocus(true);
								return false;
							}

							next = next.getCurrent();
						}
						// If a replacement was substituted, its editor is used and is bound to
						// that replacement display.
						lastFocused = next.getEditor(); 
						next.getEditor().setDisplay((JComponent)next);
					}
					return true;
				} else {
					Log.info("Focus on " + next + "failed as last focused did not finish:"
							+ lastFocused, "focus");
					setAllowFocus(true);					
					return false;
				}
			} else {
				Log.config("forbidden to focus on"+next,"focus");
				return false;
			}
		} catch (Throwable e) {
			setAllowFocus(true);
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void setFocus(EyeInput focused){
		// When there is no last display, for example because the current input is not an
		// AbstractViewEditor, setEditor(null, true) returns early without calling finish. Either
		// way its result is ignored, and focused replaces the current input.
		setEditor(null,true);
		lastFocused=focused;
	}
	

	/**
	 * Add underline when rolled over
	 */
	public static void setHover(JLabel newHovered) {
		// The old label loses its underline only while it still has a parent; a detached label
		// keeps its underline.
		if (hovered==newHovered) return;
		if (hovered!=null&&hovered.getParent()!=null)
		hovered.setFont(Styles.Fonts.removeUnderline(hovered.getFont()));
		hovered = newHovered;
		if (newHovered!=null) newHovered.setFont(Styles.Fonts.addUnderline(newHovered.getFont()));		
	}
	
	private static boolean inRender;	
	public static void setInRender(boolean newInRender){
		// Only entering render does work: it clears T's bolded variable and highlight and cancels
		// the active editor. Leaving render only resets the flag.
		if (inRender==newInRender) return;
		inRender=newInRender;
		if (inRender){
			T.setBoldedVar(null);
			T.setHighlight(null);
			if (getLastEditor()!=null) getLastEditor().cancel();
		}
	}

	public static boolean killing;

	/**
	 * Describes a window by its quoted title where it has one.
	 */
	static String toString(Window center) {
		if (center instanceof JDialog){ 
			JDialog dialog = (JDialog)center;
			return "\""+dialog.getTitle()+"\"";
		}
		else if (center instanceof JFrame){ 
			JFrame frame = (JFrame)center;
			return "\""+frame.getTitle()+"\"";
		}
		return center.toString();
	}	

	/**
	 * finish(force) returns whether the input gave up focus, and setEditor keeps the old input
	 * when it returns false. isLive decides whether getLastFocused keeps the input, and cancel is
	 * called when an edit is abandoned.
	 */
	public static  interface EyeInput {
		
		void cancel();
		
		void checkLeftClick(MouseEvent e);
		
		public boolean finish(boolean force);
		
		public boolean isDirty();
		
		public boolean isFinishing();
		
		public boolean isLive();
	}
	
}
