package de.javasoft.swing.plaf.jytabbedpane;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaState;
import de.javasoft.plaf.synthetica.painter.JYTabbedPanePainter;
import de.javasoft.swing.JYTabbedPane;
import de.javasoft.swing.plaf.basic.BasicJYTabbedPaneUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthStyle;

/**
 * A preview panel to display a tab as image and provide click semantic for
 * closing the tab overview and jump or close the according tab.
 */
public class TabOverviewPreviewPanel extends JPanel{

	private JYTabbedPane tabPane;
	private int tabIndex;
	private JLabel titleLabel;
	private BufferedImage previewImage;
	private int preferredImageWidth;
	private int preferredImageHeight;
	private boolean hover;

	/**
	 * Creates a new TabOverviewPreviewPanel for the given
	 * <code>JYTabbedPane</code> at the given index.
	 */
	public TabOverviewPreviewPanel(final JYTabbedPane tabPane, final int tabIndex, IButtonFactory factory) {
		this.tabPane = tabPane;
		this.tabIndex = tabIndex;
		setName("JYTabbedPane.TabOverviewPreviewPanel");
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(getPreviewPanelInsets(tabPane)));
		titleLabel = new JLabel(tabPane.getTitleAt(tabIndex));
		titleLabel.setName("JYTabbedPane.TabOverviewPreviewTitle");
		titleLabel.setIcon(tabPane.getIconAt(tabIndex));
		updateTitleDefaults();
		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.setName("JYTabbedPane.TabOverviewPreviewTitlePanel");
		titlePanel.setOpaque(false);
		titlePanel.add(titleLabel);
		// A zero minimum size keeps a long title from forcing the preview wider.
		titlePanel.setMinimumSize(new Dimension());
		titlePanel.setBorder(new EmptyBorder(SyntheticaLookAndFeel.getInsets("JYTabbedPane.tabOverview.previewTitlePane.insets", tabPane,
				new Insets(0, 2, 1, 2))));
		// Reuses the action of the tab's own close button, so the tab pane's UI must be a
		// BasicJYTabbedPaneUI.
		AbstractButton closeButton = factory.createTabOverviewPreviewCloseButton(tabPane, tabIndex, ((BasicJYTabbedPaneUI)tabPane.getUI())
				.getTabsPanel().getTab(tabIndex).getCloseButton().getAction());
		closeButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e){
				// With only one tab counted, or when the property asks for it, the overview
				// closes; otherwise it is rebuilt.
				if((tabPane.getTabCount() == 1)
						|| (SyntheticaLookAndFeel.getBoolean("JYTabbedPane.tabOverview.closeDialogOnPreviewClose", tabPane, false))){
					closeDialog();
				}else{
					SwingUtilities.invokeLater(new Runnable(){

						@Override
						public void run(){
							// Deferred to a later event, so the bounds and tab count are read
							// after the current click is handled.
							TabOverviewDialog dlg = (TabOverviewDialog)SwingUtilities.getWindowAncestor(TabOverviewPreviewPanel.this);
							dlg.installOverviewPanel(dlg.getPreviewDialogScreenBounds(tabPane));
						}
					});
				}
			}
		});
		titlePanel.add(closeButton, BorderLayout.AFTER_LINE_ENDS);
		// Sized from the last setPreviewImage call (0x0 before the first one); minimum equals
		// preferred so layouts never shrink the image area.
		JPanel previewImagePanel = new JPanel(null){

			@Override
			public void paintComponent(Graphics g){
				super.paintComponent(g);
				if(previewImage != null){
					// The image is scaled to the panel's current size.
					g.drawImage(previewImage, 0, 0, getWidth(), getHeight(), null);
				}
			}

			@Override
			public Dimension getPreferredSize(){
				return new Dimension(preferredImageWidth, preferredImageHeight);
			}

			@Override
			public Dimension getMinimumSize(){
				return getPreferredSize();
			}
		};
		previewImagePanel.setName("JYTabbedPane.TabOverviewPreviewImagePanel");
		// Disabled tabs get no mouse handler: no hover effect and clicking does not select them.
		if(tabPane.isEnabledAt(tabIndex)){
			addMouseListener(new PreviewPanelMouseHandler());
		}
		add(titlePanel, BorderLayout.NORTH);
		add(previewImagePanel, BorderLayout.CENTER);
		applyComponentOrientation(tabPane.getComponentOrientation());
	}

	@Override
	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		JYTabbedPanePainter.getInstance().paintTabOverviewPreviewPanel(tabPane, this, getState(), tabIndex, g, 0, 0, getWidth(), getHeight());
	}

	/**
	 * Returns the index of this TabOverviewPreviewPanel in its parent
	 * <code>JYTabbedPane</code>.
	 */
	public int getTabIndex(){
		return tabIndex;
	}

	public JYTabbedPane getTabbedPane(){
		return tabPane;
	}

	static Insets getPreviewPanelInsets(JTabbedPane tabPane){
		return SyntheticaLookAndFeel.getInsets("JYTabbedPane.tabOverview.previewPanel.insets", tabPane, new Insets(2, 2, 2, 2));
	}

	/**
	 * Sets the preview image for this TabOverviewPreviewPanel.<br>
	 * If the image is <code>null</code> no image will appear until this method
	 * is called again with a non <code>null</code> image.
	 * 
	 * @param image
	 *            the preview image
	 * @param prefWidth
	 *            the preferred image width
	 * @param prefHeight
	 *            the preferred image height
	 */
	public void setPreviewImage(BufferedImage image, int prefWidth, int prefHeight){
		previewImage = image;
		preferredImageWidth = prefWidth;
		preferredImageHeight = prefHeight;
		// The preferred size may have changed, so layout must be redone.
		revalidate();
		repaint();
	}

	/**
	 * Returns the preview image corresponding to this
	 * TabOverviewPreviewPanels.<br>
	 * Returns <code>null</code> if no preview image was set.
	 */
	public BufferedImage getPreviewImage(){
		return previewImage;
	}

	/**
	 * Closes the <code>TabOverviewDialog</code> in the panel's ancestor
	 * hierarchy.
	 */
	public void closeDialog(){
		((TabOverviewDialog)SwingUtilities.getAncestorOfClass(TabOverviewDialog.class, this)).dispose();
	}

	/**
	 * Returns the Synthetica state for this panel.
	 */
	public SyntheticaState getState(){
		// The states are applied in order selected, disabled, hover; the range check keeps a stale
		// index from being queried.
		SyntheticaState state = new SyntheticaState(tabIndex == tabPane.getSelectedIndex() ? SyntheticaState.State.SELECTED
				: SyntheticaState.State.UNDEFINED);
		if((tabIndex >= 0) && (tabIndex < tabPane.getTabCount())){
			if(!tabPane.isEnabledAt(tabIndex)){
				state.setState(SyntheticaState.State.DISABLED);
			}
		}
		if(hover){
			state.setState(SyntheticaState.State.HOVER);
		}
		return state;
	}

	private void updateTitleDefaults(){
		if(UIManager.getLookAndFeel() instanceof SyntheticaLookAndFeel){
			SyntheticaState state = getState();
			SynthStyle style = SyntheticaLookAndFeel.getStyle(titleLabel, Region.LABEL);
			SynthContext context = new SynthContext(titleLabel, Region.LABEL, style, state.getState());
			// The style color is copied into a new Color built from its RGB value, which is always
			// opaque.
			titleLabel.setForeground(new Color(style.getColor(context, ColorType.TEXT_FOREGROUND).getRGB()));
			// with Synthetica fonts enabled, use the L&F font family and size
			// combined with the style's font style; otherwise the style font.
			Font defaultFont = SyntheticaLookAndFeel.getFont();
			Font styleFont = style.getFont(context);
			boolean fontEnabled = SyntheticaLookAndFeel.getBoolean("Synthetica.font.enabled", titleLabel, true);
			titleLabel.setFont(fontEnabled ? new Font(defaultFont.getFamily(), styleFont.getStyle(), defaultFont.getSize()) : styleFont);
		}
	}

	private class PreviewPanelMouseHandler extends MouseAdapter{

		public PreviewPanelMouseHandler(){}

		@Override
		public void mouseClicked(MouseEvent e){
			// The dialog closes first, then the tab is selected.
			closeDialog();
			tabPane.setSelectedIndex(tabIndex, true);
		}

		@Override
		public void mouseEntered(MouseEvent e){
			hover = true;
			// The title color depends on the hover state, so it is recomputed on each enter and
			// exit.
			updateTitleDefaults();
			repaint();
		}

		@Override
		public void mouseExited(MouseEvent e){
			hover = false;
			updateTitleDefaults();
			repaint();
		}
	}
}
