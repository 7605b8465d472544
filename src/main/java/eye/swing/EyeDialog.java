/*
 * Provides an abstract modal dialog base that builds its layout on demand, with an error banner on
 * top, subclass content in the center and OK/Cancel buttons on the bottom or side. The overridden
 * pack drives construction: it schedules registration with S, then initialize creates the banner,
 * buttons and content, wires Enter and Escape, and sizes the window. Helper add methods append
 * widgets to the panel held in cur, which createSection replaces. OK and Enter go through callRun,
 * which runs the subclass run; Cancel, Escape and window closing go through callCancel. Both paths
 * end in cleanup, which hides, disposes and unregisters the dialog.
 */
package eye.swing;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.swing.DelegateAction;
import com.jidesoft.swing.TitledSeparator;

import eye.service.ConnectionService;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.Vodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;

public abstract class EyeDialog extends JDialog {
	private static boolean RANDOM_MAC_FIX = false;

	/**
	 * Bevel-plus-10px-padding border that createContentPanel applies to the subclass content.
	 */
	Border border;
	/**
	 * Panel that every add helper appends to; it must be set, usually by createSection, before
	 * those helpers are called.
	 */
	public EyePanel cur;
	public JComponent owner;
	protected JLabel reportError;
	/**
	 * Fields registered by key; putting a key that is already present replaces the earlier field.
	 */
	protected HashMap<String, JTextField> textFields = new HashMap<String, JTextField>();
	protected EyePanel banner = new EyePanel();

	protected JButton okButton;
	protected JButton cancelButton;
	private JComponent initFocus;
	protected ButtonPanel buttonPanel;
	public EyeAction onCleanup;
	/**
	 * Set by cleanup and never reset, so it tells callers the dialog has been torn down.
	 */
	private boolean dead;

	public EyeDialog() {
		this(ModalityType.APPLICATION_MODAL);
	}

	public EyeDialog(int width, int height) {
		this();
		setPreferredSize(Sizes.dim(width, height));
	}
	public EyeDialog(ModalityType type) {
		// The dialog is owned by whatever window S reports as active, so it stacks over the
		// current window rather than the main frame.
		super(S.getActiveWindow(), type);
		setUndecorated(false);
		setFont(Styles.Fonts.systemFont);
		Border outer =BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		Border inner = new EmptyBorder(10, 10, 10, 10);

		border =new CompoundBorder(outer, inner);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// The deactivation listener is attached only when the static flag is on and the client is
		// a Mac or the connection is not production.
		if (RANDOM_MAC_FIX && (FileUtil.isMac() || !ConnectionService.get().isProd())) {
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowDeactivated(WindowEvent e) {
					Log.config(() -> this + " is deactivated", "window");
					for (Window  w : Window.getWindows()) {
						if ( w.isVisible() && w.getClass().equals(JDialog.class)) {
							Log.config(() -> w + " is being pushed to pront", "window.alert");
							w.toFront();
						}
					}
				}
			});
		}
	}

	public EyeDialog(String title) {
		this();
		setTitle(title);
	}

	public void add(String text) {
		cur.add(new JLabel(text));
	}

	public void addInstructions(String text) {
		JLabel label = new JLabel(text);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setFont(Styles.Fonts.instructions);
		cur.add(label);
	}

	public TitledSeparator addSep(String text) {
		JLabel label = new DecorativeLabel(text);

		TitledSeparator sep = new TitledSeparator(label, SwingConstants.CENTER);
		sep.setFont(Styles.Fonts.sectionLabel);
		// MigPanel needs explicit constraints so the separator spans the full width and starts a
		// new row; other layouts take the plain add.
		if (cur instanceof MigPanel) {
			cur.add(sep,new CC().growX().wrap());
		}
		else {
		cur.add(sep);
		}
		return sep;
	}

	public JTextArea addTextArea(String label, CC cc) {
		JTextArea field = new JTextArea();
		field.setFont(Styles.Fonts.input);
		field.setBorder(new LineBorder(Color.black, 1));
		field.selectAll();
		if (label != null) {
			addSep(label);
		}
		cur.add(field, cc);
		return field;
	}

	public JTextField addTextField() {
		JTextField textField = new JTextField();
		textField.setFont(Styles.Fonts.input);

		textField.setBorder(new CompoundBorder(new EmptyBorder(0, 15, 0, 15), textField.getBorder()));

		JTextField field = textField;
		cur.add(field);
		return field;
	}

	public JTextField addTextField(String key) {
		JTextField field = addTextField();
		textFields.put(key, field);
		return field;
	}

	/**
	 * The label is used both as the separator text and as the textFields key, so two fields with
	 * the same label share one map entry.
	 */
	public JTextField addTextField(String label, String defaultText) {
		addSep(label);
		JTextField field = addTextField(label);
		field.setText(defaultText);
		return field;
	}

	public void addWidget(Object widget) {
		cur.add((JComponent) widget);
	}

	public void addWidget(String title, JComponent widget) {
		addSep(title);
		cur.add(widget);
	}

	public void callCancel() {
		cleanup();
	}

	/**
	 * Outcomes are: run returns false, so the dialog stays open (for example, to show a validation
	 * warning); run returns true, so it closes; run throws, so it closes first and the error is
	 * reported afterwards.
	 */
	public final void callRun() {
		try {
			boolean result = run();
			if (result == false) {
				return;
			}
		} catch (Throwable e) {
			cleanup();
			SwingRenderingService.get().lazyReport(e);
			return;
		}
		cleanup();
	}

	public void clearWarning() {
		if (reportError != null) {
			reportError.setVisible(false);
		}
	}

	/**
	 * Registers a listener that hides the banner warning on any key press in the component, so the
	 * message vanishes once the user starts correcting input.
	 */
	public void clearWarning(JTextComponent textComponent) {
		textComponent.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (reportError != null) {
					reportError.setVisible(false);

				}
			}
		});
	}

	/**
	 * Built before the content, so content code can already call report or clearWarning and find
	 * reportError set.
	 */
	public final JComponent createBannerPanel() {
		reportError = new JLabel();
		reportError.setForeground(Color.red);
		reportError.setVisible(false);
		return reportError;
	}

	public JComponent createBorderScrollPanel(EyePanel content, String title) {
		content.setUI(ColorService.editorUI.copy());
		JScrollPane pane = new JScrollPane(content);
		EyePanel wrapper = new EyePanel(pane, title);
		wrapper.setUI(ColorService.editorUI.copy());
		return wrapper;
	}

	public ButtonPanel createButtonPanel() {
		buttonPanel = new ButtonPanel();
		buttonPanel.setBackground(null);
		buttonPanel.setBorder(new EmptyBorder(6, 6, 6, 6));

		okButton = createOkButton();
		if (okButton != null) {
			buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		}
		cancelButton = createCancelButton();
		if (cancelButton != null) {
			// The cancel action is replaced here, not in createCancelButton, so overriding buttons
			// still get the localized label and the callCancel behavior.
			cancelButton.setAction(new AbstractAction(UIDefaultsLookup
					.getString("OptionPane.cancelButtonText")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					callCancel();
				}
			});

			buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
		}
		addMoreButtons(buttonPanel);

		return buttonPanel;
	}

	/**
	 * A null result from createContent tells initialize to close the dialog instead of showing it.
	 */
	public final JComponent createContentPanel() {
		JComponent mainContent = createContent();
		if (mainContent == null) {
			return null;
		}
		mainContent.setBorder(border);
		banner.setBackground(null);
		return mainContent;
	}

	public JTextField createTextField() {
		JTextField field = new JTextField();
		field.setFont(Styles.Fonts.input);
		field.setBorder(new CompoundBorder(new EmptyBorder(0, 15, 0, 15), field.getBorder()));
		return field;
	}

	/**
	 * Each display variant calls pack, which rebuilds the layout through initialize before the
	 * dialog becomes visible.
	 */
	public void display() {
		pack();
		setLocationRelativeTo(S.frame.getContentPane());
		setVisible(true);
	}

	public void display(JComponent component) {
		pack();
		setLocationRelativeTo(component);
		setVisible(true);
	}

	public void display(Point topLeft) {
		pack();
		setLocation(topLeft);
		setVisible(true);
	}

	/**
	 * Closes the dialog first, then reports the message through a LazyAction delayed by 500; a
	 * null or empty message only closes.
	 */
	public void error(final String message) {
		callCancel();
		if (StringUtil.hasContent(message)) {
			new LazyAction(500) {
				@Override
				public void run() {
					SwingRenderingService.get().report(message);
				}
			};
		}
	}
	public boolean isDead() {
		return dead;
	}

	/**
	 * Registration with S is deferred through a LazyAction, while initialize runs at once;
	 * initialize finishes by calling the real JDialog.pack.
	 */
	@Override
	public void pack() {
		new LazyAction() {

			@Override
			public void run() {
				registerDialog();
			}
		};
		try {
			initialize();
		} catch (Exception e) {
			SwingRenderingService.get().report(e);
		}
	}

	/**
	 * A null message hides the banner and any other text shows it; this needs createBannerPanel to
	 * have run first.
	 */
	public void report(String message) {
		if (message == null) {
			reportError.setVisible(false);
		} else {
			reportError.setText(message);
			reportError.setVisible(true);

		}

	}

	public void report(String message, JComponent component) {
		EyeBalloonTip warnings = new EyeBalloonTip();
		if (component == null) {
			component = cur;
		}

		// The balloon is 60% of the dialog width, so a 500px dialog gives a 300px tip, anchored to
		// cur when no component is given.
		warnings.show(message, (int) (getWidth() * .6), component);
	}

	public JLabel setBannerText(String text) {
		JLabel label = new JLabel(text);
		banner.add(label);
		return label;
	}

	public void setInitFocusedComponent(JComponent initFocusedComponent) {
		initFocus = initFocusedComponent;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getTitle();
	}

	protected void addAffirmButton(EyeButton test) {
		test.asRaised();
		test.setFont(Styles.Fonts.compactButton);
		buttonPanel.addButton(test, ButtonPanel.AFFIRMATIVE_BUTTON);
	}

	protected void addMoreButtons(ButtonPanel buttonPanel2) {

	}

	/**
	 * dead is set before anything else, so isDead is true even if a later step throws; onCleanup
	 * runs last, after the dialog is removed from S.
	 */
	protected void cleanup() {
		dead = true;
		assert (SwingUtilities.isEventDispatchThread());
		setVisible(false);
		dispose();
		S.removeDialog(this);
		if (onCleanup != null) {
			onCleanup.act();
		}

	}

	protected JButton createCancelButton() {
		JButton cancel = new JButton();
		cancel.setFont(Styles.Fonts.compactButton);
		cancel.setMnemonic('c');
		return cancel;
	}

	protected abstract JComponent createContent();

	protected JButton createOkButton() {
		JButton okButton = new JButton();
		okButton.setFont(Styles.Fonts.compactButton);
		okButton.setAction(new AbstractAction(UIDefaultsLookup
				.getString("OptionPane.okButtonText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				callRun();
			}
		});

		okButton.setMnemonic('o');
		return okButton;
	}
	/**
	 * Besides returning the new section, this makes it cur, so later add calls fill this section.
	 */
	protected EyePanel createSection(String label) {
		EyePanel createNew = new EyePanel(new VerticalLayout());
		createNew.setBorder(new CompoundBorder(new EmptyBorder(10, 20, 10, 20),
				new CompoundBorder(new EyeTitledBorder(label), new EmptyBorder(4, 4, 4, 4))));
		cur = createNew;
		return createNew;
	}

	protected void error(Throwable e) {
		callCancel();
		new LazyAction(500) {
			@Override
			public void run() {
				SwingRenderingService.get().report(e);
			}
		};

	}

	/**
	 * Any existing Enter binding is removed first so only this action is bound; it fires while
	 * focus is anywhere inside the dialog.
	 */
	protected void hookupEnter() {
		DelegateAction ok = new EyeAction() {
			@Override
			protected void act() {
				callRun();
			}
		}.asDelegate();
		getRootPane().unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		getRootPane().registerKeyboardAction(ok,
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	}

	protected void registerDialog() {
		S.addDialog(this);
	}

	protected JComponent render(Vodel v) {
		return SwingRenderingService.get().ensureWidget(v);
	}

	protected abstract boolean run();

	/**
	 * Escape, the window close box and the Cancel button all route to callCancel, so every way of
	 * dismissing runs cleanup.
	 */
	private void hookupCancel() {
		DelegateAction cancel = new EyeAction() {
			@Override
			protected void act() {
				callCancel();
			}
		}.asDelegate();
		DelegateAction
				.replaceAction(getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW,
						KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
						cancel, false);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				callCancel();
			}
		});

	}

	private void initialize() {
		try {
			setLayout(new BorderLayout());
			Component banner = createBannerPanel();
			ButtonPanel button = createButtonPanel();
			Component content = createContentPanel();
			// With no content the dialog is closed later through cleanup, and nothing is added or
			// packed now.
			if (content == null) {
				new LazyAction() {

					@Override
					public void run() {
						cleanup();
					}

				};
				content = new EyePanel(new JLabel("Closing..."));
				return;
			}
			hookupEnter();
			hookupCancel();
			// The layout is set again here, so it is still a BorderLayout even if the create
			// methods above changed it.
			setLayout(new BorderLayout());
			if (banner != null) {
				add(banner, BorderLayout.PAGE_START);
			}
			if (content != null) {
				add(content, BorderLayout.CENTER);
			}
			if (button != null) {
				// A ButtonPanel aligned TOP or BOTTOM is placed on the trailing side; other
				// alignments sit along the bottom edge.
				if (button.getAlignment() == SwingConstants.TOP || button.getAlignment() == SwingConstants.BOTTOM) {

					add(button, BorderLayout.AFTER_LINE_ENDS);
				}				else {
					add(button, BorderLayout.PAGE_END);
				}
			}
			if (initFocus != null) {
				// Focus is requested after a delay of 100, once the dialog has had time to show,
				// because a request on an unshown window may not take effect.
				new LazyAction(100) {
					@Override
					public void run() {
						initFocus.requestFocus();
					}
				};
			}

			super.pack();
		} catch (Throwable e) {
			// Any failure during construction is handled by two deferred steps: the dialog is
			// closed if it is showing, and the error is handed to error(Throwable).
			new LazyAction() {

				@Override
				public void run() {
					if (isShowing()) {
						cleanup();
					}
				}

			};
			new LazyAction() {

				@Override
				public void run() {
					error(e);
				}

			};
		}
	}
}
