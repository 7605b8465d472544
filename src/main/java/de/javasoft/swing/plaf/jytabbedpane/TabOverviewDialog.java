/*
 * Shows an undecorated-size overview dialog placed exactly over a JYTabbedPane, with a grid of
 * thumbnail previews, one per tab. The constructor sizes a TabOverviewPanel from the tab pane's
 * screen rectangle. That panel builds its preview cells on the event thread and starts a daemon
 * PreviewThread, which renders each tab's component into an image on the event thread and hands it
 * back through PreviewImageProvider. The dialog disposes itself on ESC, when its owner window
 * closes, or when it stops being the active window. On close it interrupts the thread and
 * unregisters every listener it added.
 */
package de.javasoft.swing.plaf.jytabbedpane;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaRootPaneUI;
import de.javasoft.swing.JYTabbedPane;
import de.javasoft.swing.WidgetUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class TabOverviewDialog extends JDialog{

	private JYTabbedPane tabPane;
	private TabOverviewPanel overviewPanel;
	private IButtonFactory buttonFactory;
	/**
	 * Created by the TabOverviewPanel constructor and interrupted in the windowClosed handler.
	 */
	private PreviewThread previewThread;
	private PropertyChangeListener lafSwitchListener;

	public TabOverviewDialog(final JYTabbedPane tabPane, IButtonFactory buttonFactory) {
		// The owner is the tab pane's window, passed as a Frame when it is one and otherwise cast
		// to Dialog.
		super(SwingUtilities.getWindowAncestor(tabPane) instanceof Frame	? (Frame)SwingUtilities
																								.getWindowAncestor(tabPane)
																											: (Dialog)SwingUtilities
																												.getWindowAncestor(tabPane));
		this.tabPane = tabPane;
		this.buttonFactory = buttonFactory;
		setLayout(new BorderLayout());
		// getLocationOnScreen inside this call requires the tab pane to be showing, otherwise AWT
		// throws IllegalComponentStateException.
		Rectangle r = getPreviewDialogScreenBounds(tabPane);
		installOverviewPanel(r);
		applyComponentOrientation(tabPane.getComponentOrientation());
		setTitle(UIManager.getString("JYTabbedPane.tabOverviewDialog.title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocation(r.x, r.y);
		setSize(r.width, r.height);
		setResizable(false);
		// Must run after tabPane is assigned, because the listeners look up its window ancestor.
		installListener();
		// map ESC key to close tab overview
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CloseTabOverview");
		// Bound under WHEN_IN_FOCUSED_WINDOW, so ESC closes the dialog whichever child has focus.
		getRootPane().getActionMap().put("CloseTabOverview", new AbstractAction(){

			@Override
			public void actionPerformed(ActionEvent e){
				dispose();
			}
		});
	}

	private void installListener(){
		final Window owner = SwingUtilities.getWindowAncestor(tabPane);
		WindowAdapter ownerWindowListener = new WindowAdapter(){

			@Override
			public void windowClosed(WindowEvent e){
				dispose();
			}
		};
		owner.addWindowListener(ownerWindowListener);
		PropertyChangeListener activeWindowListener = new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt){
				// An old value equal to this dialog means it just lost activation, so clicking
				// anywhere else closes the overview.
				if(("activeWindow".equals(evt.getPropertyName())) && (TabOverviewDialog.this == evt.getOldValue())){
					dispose();
				}
			}
		};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(activeWindowListener);
		lafSwitchListener = new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt){
				if("lookAndFeel".equals(evt.getPropertyName())){
					// Deferred so the component tree is updated only after the look-and-feel
					// change has finished installing.
					SwingUtilities.invokeLater(new Runnable(){

						@Override
						public void run(){
							SwingUtilities.updateComponentTreeUI(TabOverviewDialog.this);
						}
					});
				}
			}
		};
		UIManager.addPropertyChangeListener(lafSwitchListener);
		// Fires after dispose, whichever path triggered it. Without this removal, the owner, the
		// global focus manager and UIManager would keep referencing the closed dialog.
		addWindowListener(new WindowAdapter(){

			@Override
			public void windowClosed(WindowEvent e){
				if(previewThread != null){
					previewThread.interrupt();
				}
				// final cleanup
				owner.removeWindowListener(ownerWindowListener);
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(activeWindowListener);
				UIManager.removePropertyChangeListener(lafSwitchListener);
			}
		});
	}

	/**
	 * Uses the pane's bounds only for width and height; the position comes from the on-screen
	 * location.
	 */
	Rectangle getPreviewDialogScreenBounds(JTabbedPane tp){
		Rectangle r = tp.getBounds();
		Point screenLoc = tp.getLocationOnScreen();
		return new Rectangle(screenLoc.x, screenLoc.y, r.width, r.height);
	}

	/**
	 * Also called again after a preview's close button removes a tab, replacing the previous
	 * panel.
	 */
	void installOverviewPanel(Rectangle r){
		if(overviewPanel != null){
			remove(overviewPanel);
		}
		// Fallback height, used when the root pane UI is not Synthetica's. Example: a 600x400
		// rectangle with 4-pixel root insets and a 24-pixel title gives a panel of 592x368.
		int titleBarHeight = 24;
		if(getRootPane().getUI() instanceof SyntheticaRootPaneUI){
			titleBarHeight = ((SyntheticaRootPaneUI)getRootPane().getUI()).getTitlePane().getPreferredSize().height;
		}
		Insets rpInsets = getRootPane().getInsets();
		overviewPanel = new TabOverviewPanel(r.width - rpInsets.left - rpInsets.right,
				r.height - rpInsets.top - rpInsets.bottom - titleBarHeight);
		add(overviewPanel, BorderLayout.CENTER);
	}

	/**
	 * init lays out the grid for the current tab count, and provide delivers the rendered image
	 * for one tab.
	 */
	private interface PreviewImageProvider{

		void init(JYTabbedPane tabPane);

		void provide(JYTabbedPane tabPane, int tabIndex, BufferedImage image, int previewWidth, int previewHeight);
	}

	private class TabOverviewPanel extends JPanel{

		private TabOverviewPreviewPanel[] previewPanels;
		private Insets overviewPanelInsets;
		private Insets previewPanelInsets;
		private Insets tabOverviewGridInsets;
		private int previewWidth;
		private int previewHeight;

		public TabOverviewPanel(final int w, final int h){
			setName("JYTabbedPane.TabOverviewPanel");
			overviewPanelInsets = SyntheticaLookAndFeel.getInsets("JYTabbedPane.tabOverviewPanel.insets", tabPane, new Insets(1, 1, 1, 1));
			setBorder(new EmptyBorder(overviewPanelInsets));
			previewPanelInsets = TabOverviewPreviewPanel.getPreviewPanelInsets(tabPane);
			tabOverviewGridInsets = SyntheticaLookAndFeel.getInsets("JYTabbedPane.tabOverview.gridInsets", tabPane, new Insets(1, 1, 1, 1));
			PreviewImageProvider provider = new PreviewImageProvider(){

				@Override
				public void init(final JYTabbedPane tabPane){
					// The tab count is captured once per init. The event-thread task rebuilds the
					// cells only when this count differs from the existing array, so repeated
					// calls from the refresh loop do not recreate panels.
					final int tabCount = tabPane.getTabCount();
					int columns = calcColumns(tabCount);
					initPreviewSize(w, h, columns);
					EventQueue.invokeLater(new Runnable(){

						@Override
						public void run(){
							GridBagConstraints constr = new GridBagConstraints();
							constr.weightx = 0;
							constr.weighty = 0;
							constr.insets = tabOverviewGridInsets;
							constr.anchor = GridBagConstraints.NORTHWEST;
							if((previewPanels == null) || (previewPanels.length != tabCount)){
								removeAll();
								previewPanels = new TabOverviewPreviewPanel[tabCount];
								for(int i = 0; i < tabCount; i++){
									TabOverviewPreviewPanel pp = new TabOverviewPreviewPanel(tabPane, i, buttonFactory);
									pp.setPreferredSize(new Dimension(previewWidth, previewHeight));
									pp.setMinimumSize(new Dimension(previewWidth, previewHeight));
									previewPanels[i] = pp;
									// Fills the grid row by row. Example: 5 tabs give 3 columns,
									// so index 4 lands at gridx 1, gridy 1.
									constr.gridx = i % columns;
									constr.gridy = i / columns;
									add(pp, constr);
								}
								// A filler one row below the last previews takes all extra
								// vertical space (weighty 1), keeping the previews pinned to the
								// top.
								constr.gridy += 1;
								constr.fill = GridBagConstraints.VERTICAL;
								constr.weighty = 1;
								Box box = Box.createVerticalBox();
								add(box, constr);
								repaint();
							}
						}
					});
				}

				@Override
				public void provide(JYTabbedPane tabPane, int tabIndex, BufferedImage image, int imageWidth, int imageHeight){
					// Runs on the event thread. It relies on the init task having been queued
					// before the image tasks so that previewPanels is already filled.
					previewPanels[tabIndex].setPreviewImage(image, imageWidth, imageHeight);
				}
			};
			setLayout(new GridBagLayout());
			provider.init(tabPane);
			// An index of -1 tells the thread to render every tab rather than a single one.
			previewThread = new PreviewThread(-1, provider);
			previewThread.start();
		}

		private int calcColumns(int count){
			// Rounds the square root up. Example: 5 tabs give sqrt 2.23, truncated to 2, and since
			// 4 is less than 5 the result is 3; 0 tabs give 0.
			int columns = (int)Math.sqrt(count);
			if(columns * columns < count){
				columns += 1;
			}
			return columns;
		}

		private void initPreviewSize(int w, int h, int columns){
			// Height is also divided by columns, so the grid is sized as if it had as many rows as
			// columns. The zero check avoids division by zero when there are no tabs. Example: 592
			// wide minus 1+1 insets, divided by 3, gives 196.
			previewWidth = columns == 0 ? 0 : (w - overviewPanelInsets.left - overviewPanelInsets.right) / columns;
			previewHeight = columns == 0 ? 0 : (h - overviewPanelInsets.top - overviewPanelInsets.bottom) / columns;
		}
	}

	private class PreviewThread extends Thread{

		private int tabPreviewIndex;
		private PreviewImageProvider provider;
		/**
		 * Set at the start of a pass and cleared only by the last tab's event-thread task, so a
		 * new pass cannot begin until the previous one's images are delivered.
		 */
		private boolean processing;

		public PreviewThread(int tabPreviewIndex, PreviewImageProvider provider){
			this.tabPreviewIndex = tabPreviewIndex;
			this.provider = provider;
			setName("JYTabbedPane-TabPreview");
			setDaemon(true);
		}

		@Override
		public void run(){
			while(!isInterrupted()){
				try{
					if(!processing){
						processing = true;
						provider.init(tabPane);
						if(tabPreviewIndex < 0){
							int tabCnt = tabPane.getTabCount();
							for(int i = 0; i < tabCnt; i++){
								// Only the final index passes true, which lets that tab's task
								// clear processing.
								setPreviewImage(tabPane, i, getPreviewImageWidth(), getPreviewImageHeight(), tabCnt - 1 == i);
							}
						}else{
							setPreviewImage(tabPane, tabPreviewIndex, getPreviewImageWidth(), getPreviewImageHeight(), true);
						}
					}
					// A value of 0 or less (the default is -1) ends the thread after one pass.
					// Otherwise it sleeps at least 100 ms, so 50 becomes 100.
					int cnt = SyntheticaLookAndFeel.getInt("JYTabbedPane.tabOverview.refreshTime", tabPane, -1);
					if(cnt > 0){
						Thread.sleep(Math.max(100, cnt));
					}else{
						break;
					}
				}catch(InterruptedException e){
					// Catching InterruptedException clears the flag, so the flag is set again here
					// to make the loop condition exit.
					this.interrupt();
				}
			}
		}

		// set right insets for preview image
		private int getPreviewImageWidth(){
			// The image width is the cell width minus the preview-panel and grid insets, clamped
			// at 0. Example: 196 minus 2+2 minus 1+1 gives 190.
			return Math.max(
					0,
					overviewPanel.previewWidth - overviewPanel.previewPanelInsets.left - overviewPanel.previewPanelInsets.right
							- overviewPanel.tabOverviewGridInsets.left - overviewPanel.tabOverviewGridInsets.right);
		}

		private int getPreviewImageHeight(){
			return Math.max(
					0,
					overviewPanel.previewHeight
							- overviewPanel.previewPanelInsets.top
							- overviewPanel.previewPanelInsets.bottom
							- overviewPanel.tabOverviewGridInsets.top
							- overviewPanel.tabOverviewGridInsets.bottom);
		}

		private void setPreviewImage(final JYTabbedPane tabPane, final int tabIndex, final int width, final int height,
				final boolean lastTab){
			SwingUtilities.invokeLater(new Runnable(){

				@Override
				public void run(){
					// Tabs may have been removed between scheduling and running, so indices that
					// are no longer valid are skipped.
					if(tabIndex < tabPane.getTabCount()){
						// Read from the look and feel (default true) and passed as the last
						// argument to createPreviewImage.
						boolean addualTabThumb = SyntheticaLookAndFeel.getBoolean("JYTabbedPane.tabOverview.centerThumbnails", tabPane, true);
						BufferedImage img = WidgetUtils.createPreviewImage(tabPane.getComponentAt(tabIndex), 0, 0, width, height,
								addualTabThumb);
						provider.provide(tabPane, tabIndex, img, width, height);
						processing = !lastTab;
					}
				}
			});
		}
	}
}
