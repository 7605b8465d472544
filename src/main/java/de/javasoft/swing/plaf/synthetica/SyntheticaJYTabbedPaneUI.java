/*
 * Synthetica UI delegate for JYTabbedPane that takes its border, tab text colours and insets from
 * the Synth styles of the tabbed-pane regions. createUI hands out one delegate per component and
 * holds it weakly, so a new one is built once the old one has been collected. installDefaults and
 * updateTabbedPaneBorder both set an empty border sized by the TABBED_PANE style insets. Tab
 * colours and insets are looked up on each call, with a fresh SynthContext whose state matches the
 * tab.
 */
package de.javasoft.swing.plaf.synthetica;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.swing.JYTabbedPane;
import de.javasoft.swing.plaf.basic.BasicJYTabbedPaneUI;

import java.awt.Color;
import java.awt.Insets;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.plaf.synth.SynthStyle;

/**
 * <p>
 * JYTabbedPane UI for Synthetica look and feel.
 * </p>
 * @see BasicJYTabbedPaneUI
 */
public class SyntheticaJYTabbedPaneUI extends BasicJYTabbedPaneUI{

    /**
     * Returns an instance of the UI delegate for the specified
     * component. An already created delegate for the component is
     * reused as long as it is still referenced.
     * @see ComponentUI#createUI
     */
    public static ComponentUI createUI(JComponent c){
        // An unnamed component is given a fixed name before the delegate is built; a name the
        // caller set is kept.
        if (c.getName()==null){
            c.setName("JYTabbedPane");
        }
        // The cache holds the delegate only through a WeakReference, so a missing entry and a
        // cleared reference both end in a new delegate that replaces the entry.
        WeakReference ref=(WeakReference)uis.get(c);
        ComponentUI ui=(ref==null)?null:(ComponentUI)ref.get();
        if (ui==null){
            ui=new SyntheticaJYTabbedPaneUI();
            uis.put(c, new WeakReference(ui));
        }
        return ui;
    }

    /*
     * (non-Javadoc)
     * @see de.javasoft.swing.plaf.basic.BasicJYTabbedPaneUI#installDefaults()
     */
    @Override
    protected void installDefaults(JComponent c){
        super.installDefaults(c);
        JYTabbedPane jytabbedpane=(JYTabbedPane)c;
        Border border=jytabbedpane.getBorder();
        // A border the application set itself is kept; only a missing border or one the look and
        // feel installed is replaced, so the border follows the theme.
        if (border == null||(border instanceof javax.swing.plaf.UIResource)){
            SynthStyle synthstyle=SynthLookAndFeel.getStyle(tabPane, Region.TABBED_PANE);
            SynthContext synthcontext=new SynthContext(tabPane, Region.TABBED_PANE, synthstyle, 0);
            jytabbedpane.setBorder(new javax.swing.plaf.BorderUIResource.EmptyBorderUIResource(synthstyle.getInsets(synthcontext, null)));
        }
        // The bold setting is overwritten only while it still comes from the look and feel, so a
        // value the application set survives.
        if (jytabbedpane.paintSelectedTabBoldIsUIResource()){
            boolean painBold=SyntheticaLookAndFeel.getBoolean("JYTabbedPane.tab.selectedBold", c);
            jytabbedpane.setPaintSelectedTabBold(painBold, true);
        }
    }

    @Override
    protected void updateTabbedPaneBorder(){

        SynthStyle synthstyle=SynthLookAndFeel.getStyle(tabPane, Region.TABBED_PANE);
        SynthContext synthcontext=new SynthContext(tabPane, Region.TABBED_PANE, synthstyle, 0);

        Border border=tabPane.getBorder();
        // Same rule as in installDefaults: an application border is never replaced.
        if (border == null||(border instanceof javax.swing.plaf.UIResource)){
            tabPane.setBorder(new javax.swing.plaf.BorderUIResource.EmptyBorderUIResource(synthstyle.getInsets(synthcontext, null)));
        }
    }

    /*
     * (non-Javadoc)
     * @see de.javasoft.swing.plaf.basic.BasicJYTabbedPaneUI#getDefaultTabForeground()
     */
    @Override
    protected Color getDefaultTabForeground(int tabIndex){
        boolean isSelected=tabPane.getSelectedIndex()==tabIndex;
        // A negative index means no tab, so it is never treated as disabled.
        boolean isDisabled=(tabIndex<0)?false:!tabPane.isEnabledAt(tabIndex);
        // With no mouse-over property, MIN_VALUE stands in, which matches no tab index, so no tab
        // counts as rolled over.
        boolean isRollover=SyntheticaLookAndFeel.getClientProperty("Synthetica.MOUSE_OVER", tabPane, Integer.valueOf(Integer.MIN_VALUE)).intValue()==tabIndex;
        // Selected beats disabled, and disabled beats rollover; a tab that is both selected and
        // under the mouse gets SELECTED.
        int state=isSelected?SynthConstants.SELECTED:isDisabled?SynthConstants.DISABLED:isRollover?SynthConstants.MOUSE_OVER:0;
        SynthStyle synthstyle=SynthLookAndFeel.getStyle(tabPane, Region.TABBED_PANE_TAB);
        SynthContext synthcontext=new SynthContext(tabPane, Region.TABBED_PANE_TAB, synthstyle, state);
        return synthstyle.getColor(synthcontext, ColorType.TEXT_FOREGROUND);
    }

    /*
     * (non-Javadoc)
     * @see de.javasoft.swing.plaf.basic.BasicJYTabbedPaneUI#getTabInsets()
     */
    @Override
    protected Insets getTabInsets(boolean isSelected){
        SynthStyle synthstyle=SynthLookAndFeel.getStyle(tabPane, Region.TABBED_PANE_TAB);
        SynthContext synthcontext=new SynthContext(tabPane, Region.TABBED_PANE_TAB, synthstyle, 0);
        Insets insets=synthstyle.getInsets(synthcontext, null);
        // The style insets grow by 2 on top and by 1 on the left and right. For style insets
        // (3,4,3,4) an unselected tab gets (5,5,3,5).
        insets.top+=2;
        insets.left+=1;
        insets.bottom=insets.bottom+0;
        insets.right=insets.right+1;
        // A selected tab moves those 2 pixels from top to bottom, giving (3,5,5,5) for the
        // example, so its height stays the same.
        if (isSelected){
            insets.top=insets.top-2;
            insets.bottom=insets.bottom+2;
            if (SyntheticaLookAndFeel.get("Synthetica.tabbedPane.tab.selected.text.insets", tabPane)!=null){
                Insets userInsets=SyntheticaLookAndFeel.getInsets("Synthetica.tabbedPane.tab.selected.text.insets", tabPane);
                // Only the top of the user insets is read. It is added to top and taken from
                // bottom, so the text shifts and the total height stays fixed: a user top of 1
                // turns (5,5,3,5) into (6,5,2,5).
                insets.top=insets.top+userInsets.top;
                insets.bottom=insets.bottom-userInsets.top;
            }
        } else{
            // check for non selected tab text insets
            if (SyntheticaLookAndFeel.get("Synthetica.tabbedPane.tab.text.insets", tabPane)!=null){
                Insets userInsets=SyntheticaLookAndFeel.getInsets("Synthetica.tabbedPane.tab.text.insets", tabPane);
                insets.top=insets.top+userInsets.top;
                insets.bottom=insets.bottom-userInsets.top;
            }
        }
        return insets;
    }

    /*
     * (non-Javadoc)
     * @see de.javasoft.swing.plaf.basic.BasicJYTabbedPaneUI#getTabAreaPanelInsets()
     */
    @Override
    protected Insets getTabAreaPanelInsets(){
        Insets insets=tabAreaInsets;
        SynthStyle synthstyle=SynthLookAndFeel.getStyle(tabPane, Region.TABBED_PANE_TAB_AREA);
        SynthContext synthcontext=new SynthContext(tabPane, Region.TABBED_PANE_TAB_AREA, synthstyle, 0);
        // The result comes only from the TABBED_PANE_TAB_AREA style insets, read in the default
        // state 0.
        return synthstyle.getInsets(synthcontext, null);
    }

}
