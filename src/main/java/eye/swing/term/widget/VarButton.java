/*
 * A button that shows a variable's name in the term editor and builds its right-click menu. The
 * menu starts from the owner's primary button menu. If the vodel isn't nailed down, it adds plot,
 * copy, remove, tear-off, macro and tooltip entries. On a pick filter page it can add a narrowing
 * entry, and it adds a paste-replace entry when the strategy clipboard holds a term. Drag and drop
 * uses a transfer handler chosen by vodel type. setValue reapplies font and color each time the
 * label changes, so special variables stay italic in their own color.
 */
package eye.swing.term.widget;

import eye.NameInfo;
import eye.page.stock.EditorDataService;
import eye.page.stock.PickFilterPage;
import eye.prop.OpType;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Styles;
import eye.swing.ViewEditor;
import eye.swing.VodelDisplay;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.pick.PickMapView;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Font;
import java.awt.event.ActionEvent;

public class VarButton extends TermButton {

    /**
     * The term container for this variable; VarWrapper reads its owner's tab and top colors to
     * paint the tab behind the button.
     */
    public final TermContainer child;

    public VarButton(final TermVodel vodel, final TermContainer child) {
        super(vodel);
        // Runs before setValue at the end of the constructor reads vodel.getName() to build the
        // label.
        vodel.ensurePublicName();
        setFont(Styles.Fonts.input);
        setForeground(ColorService.editorVar);
        this.child = child;

        // Value terms get ValueTermTransferHandler; every other term gets the general
        // TermTransferHandler.
        if (vodel instanceof ValueTermVodel) {
            setTransferHandler(new ValueTermTransferHandler(this, vodel));
        } else {
            setTransferHandler(new TermTransferHandler(this, vodel));
        }
        setBorder(Styles.varPadding);
        setValue(vodel.getName());
    }

    @Override
    public EyePopupMenu createContextMenu() {
        // Read-only and dead vodels get null instead of a menu, so callers must allow for no menu.
        if (vodel.isReadOnly()) {
            return null;
        } else if (vodel.isDead()) {
            Log.warning("Why are we creating a context menu for a dead vodel?:"
                    + vodel.toPrettyString());
            return null;
        }

        // Variable entries are appended after the items of the owner's primary button menu.
        EyePopupMenu menu = owner.getPrimaryButton().createContextMenu();

        if (!vodel.isNailedDown()) {
            String value = vodel.getName();

            // While this button is being edited, the menu follows the text typed in the var box
            // rather than the stored name, e.g. typing "plot_x" over "x" offers Unplot.
            if (S.getLastDisplay() == this) {
                value = T.getVarBox().getText();
            }

            if (value == null) {
                Log.severe("How did we get here with a var for "
                        + vodel.toPrettyString());
                return null;
            }

            // The prefix alone is not enough: "plot_" (length 5) gets no plot items, while
            // "plot_a" gets Unplot and Copy; an empty name gets neither branch.
            if (value.startsWith("plot_") || value.startsWith("plot-")) {
                if (value.length() > 5) {
                    new EyeMenuItem("Unplot Variable", "QUOTE", menu) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            S.setEditor(null);
                            owner.setPlot(false);
                        }
                    };
                    // Copied into a final local so the anonymous menu item can capture it.
                    final String varName = value;
                    new EyeMenuItem("Copy Variable Name", null, menu) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ClipboardUtil.copyToClipboard(varName);
                        }
                    };

                }
            } else if (value.length() > 0) {
                new EyeMenuItem("Plot Variable", "shift QUOTE", menu) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (VarButton.this == S.getLastDisplay()) {
                            S.setEditor(null);
                        }
                        S.setEditor(null);
                        // Any open editor is closed before the owner is asked to turn plotting on.
                        owner.setPlot(true);
                    }

                };
            }
            // Remove is offered only when the parent is not the var root; isVarRootVariable throws
            // Interupt if there is no parent.
            if (!isVarRootVariable()) {
                new EyeMenuItem("Remove Variable", menu) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The editor is closed before the vodel becomes local, and the view is
                        // rerendered afterwards to show the change.
                        S.setEditor(null, true);
                        vodel.callBecomeLocal();
                        rerender();
                    }
                };
            }

            menu.add(new TermAction.TearOffVarAction());
            menu.add(new TermAction.SaveMacroAction());
            menu.add(new TermAction.SetToolTipAction());
            menu.addSeparator();
        }

        // This block runs whether or not the vodel is nailed down.
        if (Env.getPage() instanceof PickFilterPage) {

            // A named vodel that is no longer live means the editor is out of sync, so the page
            // reloads and Interupt aborts building the menu.
            if (vodel == null
                    || (vodel.getName() != null && !vodel.isLive())) {
                ServiceEnv.report("Sorry, we had a problem with the editor. Reloading now");
                Env.getPage().reload();
                throw new eye.util.Interupt("Killed page, so exiting");
            }

            // Only boolean variables can narrow the filter, and the variable named "filter" itself
            // is excluded.
            if (vodel.getCurrentType() == OpType.boolOp
                    && !vodel.getName().equals("filter")) {
                menu.addSeparator();
                new EyeMenuItem("Filter using ONLY this", menu) {
                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        // The server update "narrowed=<name>" runs in the background. Its callback
                        // runs on the event thread and shows "Matching <name>" in the pick map
                        // view's limitTo label.
                        S.root.doWaitingForServer(new ServerWorker() {

                            @Override
                            protected void doInBackground() {
                                EditorDataService service = (EditorDataService) Env.getDataService();
                                service.update(
                                        realWorker,
                                        "narrowed=" + VarButton.this.vodel.getName(),
                                        () -> RenderingService.runOnEventThread(() -> {
                                            PickFilterPage page = (PickFilterPage) Env
                                                    .getPage();
                                            PickMapView view = (PickMapView) page.tickers.getWidget();
                                            view.limitTo
                                                    .setText("Matching  "
                                                            + ((TermVodel) VarButton.this.vodel)
                                                            .getName());

                                            view.limitTo.setVisible(true);
                                        }, true)
                                );
                            }

                        });
                    }
                };

            }
        }
        // The clip is only looked at here; it is removed from the clipboard only when the item is
        // chosen.
        final TermVodel clip = ((TermVodel) vodel).strategy.clipboard.peek();
        if (clip != null) {
            new EyeMenuItem("Replace contents with paste buffer", menu) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The parent view is fetched before the replacement and rerendered after it;
                    // focus then moves to the pasted term.
                    TermView parent = owner.getParent();
                    vodel.replaceWith(clip, true);
                    ((TermVodel) vodel).strategy.clipboard.removeClip(clip);
                    parent.rerender();
                    clip.requestFocus();
                }
            };
        }
        return menu;
    }

    @Override
    public VodelDisplay getCurrent() {
        // Returns the var button of the vodel's current TermView, or null once the vodel is
        // killed.
        assert !isShowing();
        if (((TermVodel) vodel).killed) {
            return null;
        }
        TermView widget = (TermView) vodel.getWidget();
        return widget.var;
    }

    @Override
    public int getDepth() {
        // One less than the vodel's own depth.
        return ((TermVodel) vodel).depth - 1;
    }

    @Override
    public ViewEditor getEditor() {
        return T.getVarBox();
    }

    @Override
    public String getToolTipText() {
        // In debug mode the default tooltip is shown instead.
        if (TermNavigator.DEBUG) {
            return super.getToolTipText();
        }
        if (((TermVodel) vodel).special
                || vodel.hasCustomTooltip()) {
            return vodel.getToolTip();
        } else if (getText().contains("...")) {
            try {
                String t = StringUtil.substring(vodel.getName(), null, "_",
                        true).replace('_', ' ').replace('-', ' ');
                return t;
            } catch (Throwable t) {
                Log.severe(t);
                return null;
            }
        } else {
            return null;
        }

    }

    public boolean isVarRootVariable() {
        TermVodel parent = (TermVodel) vodel.getParent();
        // A var without a parent is logged as severe, and Interupt stops the caller's action.
        if (parent == null) {
            Log.severe(new IllegalStateException("Why does "
                    + vodel.toHandle() + " have no parent?"));
            throw new eye.util.Interupt(
                    "Should not get here, as cannot do anything with "
                            + vodel.toHandle()
                            + " when it has no parent");
        }

        return parent.isVarRoot();

    }

    @Override
    public void setValue(Object labelSource) {
        // The argument must be a String; it is turned into an HTML label.
        setText(NameInfo.getHTMLLabel((String) labelSource));

        if (((TermVodel) vodel).special) {
            setForeground(ColorService.specialEditorVar);
            setFont(Styles.Fonts.input.deriveFont(Font.ITALIC));
        } else {
            // Non-special names reset to the normal font and color, so a variable that stops being
            // special loses its italic styling.
            setFont(Styles.Fonts.input);
            setForeground(ColorService.editorVar);

        }
    }

    @Override
    public boolean showEditor() {
        // Read-only variables never open an editor and report false.
        if (!vodel.isReadOnlyVar()) {
            return super.showEditor();
        } else {
            return false;
        }
    }

}
