/*
 * Renders the root term of a strategy formula into a dock supplied by the subclass, and provides
 * the add-clause action. render builds the wrapper panels and a RootTermView in a TermContainer,
 * and adds a plus button through addChildren. It then gives the dock screenshot and default-focus
 * callbacks and links the dock with the view. addClause(root) chooses from the first child's op
 * whether to add an argument or insert an AND op. Errors during rendering are reported and shown
 * as HTML inside the wrapper.
 */
package eye.swing.term;

import eye.prop.OpType;
import eye.service.ServiceEnv;
import eye.swing.EditableWrapper;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.term.widget.RootTermView;
import eye.swing.term.widget.TermButton;
import eye.swing.term.widget.TermContainer;
import eye.swing.term.widget.TermNavigator;
import eye.swing.term.widget.TermView;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.service.RenderingService;
import eye.vodel.term.AbstractBossOp;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.PanelUI;

public abstract class AbstractRootOpJ extends OpRenderer {

	/** add another clause or arg into some AbstractSeqOp! */
	public static void addClause(final RootTermVodel root) {
		// The root must have at least one child.
		final TermVodel child = root.getChild(0);
		if (root.isReadOnly() || child.isReadOnly()) {
			ServiceEnv.report("Cannot add clause to " + child + " it is read only");
			return;
		}

		final TermView view = (TermView) child.getWidget();
			// An argument is added directly to a sequence of boolean ops, to a boss op, or to a
			// sequence that is laid out vertically or whose op type boolOp does not accept.
			// Anything else is wrapped in an AND.
			if ((child.op instanceof AbstractSeqOp &&
					((AbstractSeqOp)child.op).argType.equals(OpType.boolOp))
					|| child.op instanceof AbstractBossOp) {				
				view.callAddArg();				
			} else if (child.op instanceof AbstractSeqOp && (
					child.verticalLayout || !OpType.boolOp.accepts(child.op.opType))) {
				view.callAddArg();
			} else {
				view.callInsertOp(Ops.AND, true);
			}
		
		new LazyAction() {
			public void run() {
				view.requestFocus();
			}
		};
	}

	/** renders the root unless it was never rendered */
	public static void renderRoot(final RootTermVodel child) {
		// A root that was never rendered stays unrendered. The registered renderer must be an
		// AbstractRootOpJ.
		if (child.isNeverRendered())
			return;
		
		AbstractRootOpJ renderer = (AbstractRootOpJ)OpRendererService.get().getRenderer(child);
		renderer.render(child);
		
	}

	public void addChildren(TermView view) {
		RootTermVodel child = (RootTermVodel) view.vodel;
		// if clauses can be added then add plus
		if (child.getCurrentType().accepts(OpType.boolOp)) {
			addClause(view, child);
		} else if (child.getChildCount()>0) {
			TermVodel grandchild = child.getChild(0);
			if (grandchild.op instanceof AbstractSeqOp) {
				addClause(view, child);
			}
		}
	}

	
	/** subclass should provide a frame */
	protected abstract EyeDock createFrame(final RootTermVodel root,JComponent wrapper);

	protected void createNavigation(TermView widget) {
		TermNavigator nav = new TermNavigator();
		widget.getContainer().setFocusTraversalPolicy(nav);
		TermNavigator.visit(widget.getContainer());
	}

	/**
	 * Renders the formula into the dock provided by the subclass.
	 */
	protected void render(final RootTermVodel child) {
		
		assert child.isLive() : child + " should not be rendered";
		assert child.getParent()==child.strategy : child + " should be a child of strategy";
		// The watchlist root gets no dock or view.
		if (child.op==Ops.WATCHLIST_ROOT) {
			return;
		}
		final EyePanel wrapper = new EyePanel();
		if (!EditableWrapper.IGNORE_PAINT)
			wrapper.setUI(new GradientPanelUI(Color.white, Color.decode("#efefef")));
		
		
		final EyePanel innerWrapper = new EyePanel() {
			@Override
			public String toString() {
				return child.getLabel() + " img";
			}
		};
		
		innerWrapper.setBorder(new EmptyBorder(10,10,10,10));
		
		// A null dock from the subclass stops rendering before any view is built.
		EyeDock dock = createFrame(child, wrapper);
		if (dock==null) 
			return;
		dock.pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		try {
		final RootTermView view = new RootTermView(child);
		assert child.getParent()!=null;
		
		final TermContainer container = new TermContainer(view);
		view.setContainer(container);
		container.setFocusCycleRoot(true);
		
		addChildren(view);
		
		// For the screenshot, innerWrapper gets a plain gradient UI, and a LazyAction puts the
		// real UI back.
		dock.setScreenshot(() -> {
				PanelUI realUI = 
				innerWrapper.getUI();
				
				// paint a plain background for the screenshot, restore afterwards
				innerWrapper.setUI(
							new GradientPanelUI(Color.white, Color.decode("#efefef")));
				
				new LazyAction() {
					@Override
					public void run() {
						innerWrapper.setUI(realUI);
					}
				};
				return innerWrapper;
		});
		
			container.pack();
			innerWrapper.add(view.getContainer());
			wrapper.add(innerWrapper);
		
		view.checkStructure();
		
		createNavigation(view);
		// Focus goes to the first empty value term's primary button, with its context menu turned
		// on. With no empty term, it goes to the first child's var or primary button. With no
		// child widget, it goes to the root's widget if that is a JComponent, and otherwise
		// nowhere.
		dock.defaultFocus = () -> {
				TermVodel empty = child.getFirstEmptyValueTerm();
				if (empty == null) {
					TermView firstChild = (TermView) child.getChild(0).getWidget();
					if (firstChild == null) {
						if (child.getWidget() instanceof JComponent)
							return (JComponent) child.getWidget();
						return null;
					}
					if (firstChild.var!=null)
						return firstChild.var;
					return firstChild.getPrimaryButton();
				}
				
				TermView emptyWidget = (TermView) empty.getWidget();
				assert emptyWidget!=null : empty + " should have a widget:" + empty.getStrategy().toPrettyString();
				assert emptyWidget.getPrimaryButton()!=null : empty + " should have a primary button";
				if (emptyWidget==null)
					return null;
				TermButton primary = emptyWidget.getPrimaryButton();
				primary.getEditor().showContextMenu=true;
				return primary;
		};
		
		// The dock and the view are linked only after everything above has succeeded.
		dock.vodel = child;
		view.setDockFrame(dock);
		} catch (Throwable e) {
			RenderingService.get().report(e);
			wrapper.add(new JLabel(ExceptionUtil.toHTMLWithStackTrace(e)));
		}
	}

	/** adds a plus button that appends a new clause */
	private void addClause(TermView view, final RootTermVodel child) {
		// Clicking clears the current editor before adding the clause.
		EyeButton and = new EyeButton(ImageUtil.getIcon("Button-Add-icon.png",15), "Add new clause") {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.setEditor(null,true);
				AbstractRootOpJ.addClause(child);
			}
		};
		
		and.setButtonStyle(3);
		and.setBorder(new EmptyBorder(25,0,20,20));
		view.add(and);
		
	}

}
