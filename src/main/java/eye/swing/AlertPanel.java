/*
 * Shows error and user messages as floating popups over the application window, and keeps a
 * history of them in a scrollable list docked in a side frame. addAlert decides what each
 * throwable shows in the popup and what it records in the history. showAlert builds or reuses the
 * one static popup. recordAlert puts a component at the top of the list and appends the text to a
 * buffer that the clipboard copy uses. The lastMessage fields let a repeat of the same text within
 * a second be dropped, and let a popup that closes too soon be shown again; popup work asserts the
 * event dispatch thread.
 */
package eye.swing;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.EyeMultilineLabel;
import com.jidesoft.swing.PartialLineBorder;

import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.UserExceptionWithOk;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.SwingUtil;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXEditorPane;
import org.jdesktop.swingx.VerticalLayout;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class AlertPanel extends EyeBorderPanel {

	/**
	 * Goes before every entry in the messages buffer, including the first, so a copy of all
	 * messages shows the entries split by dashed lines.
	 */
	private static final Object MESSAGE_SEPERATOR = "\n---------------------------------\n";
	/**
	 * Static, so hideMessage can reach the popup without an instance; showAlert reuses it while it
	 * is still showing and builds a new one otherwise.
	 */
	private static JidePopup lastAlert;
    private JPanel alertList;
    private MigPanel content;
	private boolean loaded;
	/**
	 * Set by showAlert to the size-processed text; with lastMessageDate it drives both the
	 * duplicate check (same text within 1000 ms is dropped) and the quick-hide redisplay in
	 * checkForRedisplay.
	 */
	private String lastMessage;
    private Date lastMessageDate;
    private boolean lastMessageExpected;
    /**
     * Plain-text history for the no-argument copyToClipboard; entries are appended here but put at
     * index 0 of the list, so the buffer reads oldest first and the list newest first.
     */
    private StringBuilder messages = new StringBuilder();
	/**
	 * The text checkForRedisplay last re-showed, with its time, so a second trigger for the same
	 * text within 2000 ms is ignored.
	 */
	private String lastRedisplayed;
    private Date lastRedisplayedDate;

	/**
	 * create builds the list and toolbar and sets loaded, which addAlert asserts.
	 */
	public AlertPanel() {
		create();
	};

    /**
     * dismiss the last shown alert popup.
     */
    public static void hideMessage() {
        if (lastAlert != null)
            lastAlert.hidePopup();
    }

    /**
     * show and record an alert for the given throwable
     */
    public void addAlert(Throwable e) {
		assert loaded;
		// UserException messages are shown as given; any other throwable gets a generic popup, and
		// its full stack trace goes only to the history.
		if (e instanceof UserException) {
			String message = e.getMessage();
			// For this subtype the message goes to the rendering service's emergency report
			// instead of a popup, and is still recorded.
			if (e instanceof UserExceptionWithOk) {
                SwingRenderingService.get().emergencyReport(message);
                recordAlert(e.getMessage());
				return;

			}
			UserException ex = (UserException) e;
			// An empty message hides any popup that is showing and records nothing.
			if (StringUtil.isEmpty(message)) {
				hideAlert();
			} else {
                showAlert(message, ex.isExpected());
                if (ex.getCause() != null) {
                    // An expected exception whose cause is not a UserException only logs the
                    // cause's message; otherwise the cause with its stack trace becomes its own
                    // entry, recorded before the main message, so in the newest-first list it sits
                    // just below it.
                    if (ex.isExpected() && !(ex.getCause() instanceof UserException))
                        Log.info("Caused by:" + ExceptionUtil.getMessage(ex.getCause()));
                    else
                        recordAlert("Caused by:" +
                            ExceptionUtil.toStringWithStackTrace(ex.getCause()));
                }
				recordAlert(e.getMessage());
			}
		} else {
			showAlert("Sorry, something went wrong with your last action. " +
					"Check logs for more details", false);
			recordAlert(ExceptionUtil.toStringWithStackTrace(e));
		}
	}

    /**
     * wipe out all alert messages
     */
    public void clearAll() {
        // Also empties the buffer, so the next full copy holds only later messages.
        alertList.removeAll();
        messages.setLength(0);
        refresh();
    }

    /**
     * copy all current alert messages to clipboard
     */
    public void copyToClipboard() {
        copyToClipboard(messages.toString());
    }

    /**
     * copy the contents of a single alert to clipboard
	 */
	public void copyToClipboard(String txt) {
		// Text holding the marker "below. <br><hr>" is cut by StringUtil.substring at that marker
		// and trimmed before copying; other text is copied as is.
		if (txt.contains("below. <br><hr>")) {
			txt = StringUtil.substring(txt, "below. <br><hr>", null).trim();
		
		}
		StringSelection stsel = new StringSelection(txt);
		// The selection is passed as both the contents and the clipboard owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);
    }

    /**
     * Returns alertList, not this panel, and rebuilds the components on every call.
     */
    public JComponent create() {
        createContent();
        loaded = true;
        return alertList;
    }

	/**
	 * Unlike hideMessage, this hides only when the popup is actually showing.
	 */
	public void hideAlert() {
		if (lastAlert != null && lastAlert.isShowing()) {
			lastAlert.hidePopup();
		}
	}

    /**
     * record the msg in the alert panel
     */
    public void recordAlert(String msg) {
        try {
        	
	       messages.append(MESSAGE_SEPERATOR);
	       messages.append(msg);
	        JComponent component = createComponent(msg);
	        component.setOpaque(true);
	        component.setBackground(ColorService.alertBackground);
	        component.setBorder(Styles.alertBorder);
	        // Caps the list: while more than 100 components are present, index 100 is removed,
	        // then the new entry goes to the top, so the list holds at most 101 entries after the
	        // add.
	        while (alertList.getComponentCount()  > 100)
	        	alertList.remove(100);
	        alertList.add(component, 0);
            revalidate();
            repaint();
        } catch (Throwable e) {
            Log.warning("while adding message", e);
        }
    }

    public void restore(Docker docker) {
        // Puts this panel back as the content of the frame that show created.
        docker.alertFrame.setContentPane(this);
    }

    /**
     * add this alert panel to the given docker
     */
    public void show(Docker docker) {
        String url = "lib/images/messages.png";
        // Docks this panel on the west side as the "Messages" frame, marked unavailable, with init
        // index 100 and left out of export.
        docker.alertFrame = docker.west("Messages", url, this,
                Sizes.MESSAGE_WIDTH);
        docker.alertFrame.setAvailable(false);
        docker.alertFrame.setInitIndex(100);
        docker.alertFrame.includedInExport = false;
    }


    /**
     * Clamps the width between MESSAGE_WIDTH_MIN and MESSAGE_WIDTH: the preferred width is first
     * capped at MESSAGE_WIDTH, then raised to at least MESSAGE_WIDTH_MIN.
     */
    protected int calcMessageWidth(Dimension d) {
        int bounds = (int) Math.min(Sizes.MESSAGE_WIDTH, d
                .getWidth());
        bounds = Math.max(bounds, Sizes.MESSAGE_WIDTH_MIN);
        return bounds;
    }

	/**
	 * re-shows the last message if it was hidden within a second of being shown.
	 */
	protected void checkForRedisplay() {
		// Runs when a popup is about to hide and when a blocking window closes; it re-shows only
		// if the last message was shown less than 1000 ms ago and the page is live.
		if (lastMessageDate != null) {
			Log.config("Checking for redo on:" + lastMessage, "window.alert");
			if (System.currentTimeMillis() - lastMessageDate.getTime() < 1000
					&& Env.isPageLive()) {
				Log.config("Redo" + lastMessage, "window.alert");
				
				
				if (lastRedisplayed != null && lastRedisplayed.equals(lastMessage) && System.currentTimeMillis()
						- lastRedisplayedDate.getTime()  < 2000) {
					Log.config("Supressing redisplay because I think another case got it", "window.alert");
					return;
				}
				lastRedisplayed = lastMessage;
				lastRedisplayedDate = new Date();
				
				// Queued through a LazyAction built with 100; lastMessageDate is cleared first so
				// the duplicate check in showAlert lets the same text through, and
				// secondChance=true keeps the new popup from asking for yet another redisplay when
				// it hides.
				new LazyAction(100) {

					@Override
					public void run() {
						lastMessageDate = null;
						showAlert(lastMessage, lastMessageExpected, true);
					}
				};
			}
		}
		}

    private void createAlertPanel() {
        alertList = new JPanel();
        alertList.setBackground(Color.white);
        // VerticalLayout with a gap of 3 stacks the entries top to bottom.
        alertList.setLayout(new VerticalLayout(3));
        center(alertList);
    }

    private JComponent createComponent(final String msg) {
        JComponent component;
        // Text starting with <HTML> (any case) goes in a read-only HTML pane that follows links
        // and has a clamped width; any other text goes in a multiline label without wrapping.
        if (StringUtils.startsWithIgnoreCase(msg, "<HTML>")) {
            JXEditorPane pane = new JXEditorPane("text/html", msg) {
                @Override
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    d.width = calcMessageWidth(d);
                    return d;
                }
            };
            ColorService.makeTransparent(pane);
            pane.addHyperlinkListener(new EyeHyperlinkListener());
            pane.setEditable(false);
            component = pane;
        }
        else {
            EyeMultilineLabel pane = new EyeMultilineLabel(msg);
            pane.setFocusable(true);
            pane.setLineWrap(false); 
            component = pane;
        }
        component.setOpaque(false);
        // Pressing anywhere on an entry copies that entry's text to the clipboard.
        MouseListener listen = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                copyToClipboard(msg);
            }
        };
        component.addMouseListener(listen);
        return component;
    }

    private void createContent() {
        createAlertPanel();
        EyePanel panel = new EyePanel(new FlowLayout(FlowLayout.LEADING));
        // The Runnable cast picks the no-argument copyToClipboard overload.
        LinkButton copyTrace = new LinkButton("copy to clipboard", (Runnable) this::copyToClipboard);
        panel.add(copyTrace);
        EyeButton  button = new EyeButton("clear all") {

            @Override
            public void actionPerformed(ActionEvent e) {
                clearAll();
            }
        };
        panel.add(button);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        north(panel);
    }

    private void showAlert(final String message, boolean expected) {
        showAlert(message, expected, false);
    }

    private void showAlert(String msg, boolean expected, boolean secondChance) {
        
        Log.config("entered show alert: " + msg + " second chance=" + secondChance +
        		" last alert showing:" + (lastAlert != null && lastAlert.isShowing()), "window.alert");
        assert SwingUtilities.isEventDispatchThread();
        // Sizing is applied before the comparison, so duplicates are matched on processed text.
        String message = Sizes.addSizesToHtml(msg);
        // The same text shown again within 1000 ms is dropped: the popup is left as it is.
        if (lastMessage != null && lastMessage.equals(message)
                && lastMessageDate != null
                && System.currentTimeMillis() - lastMessageDate.getTime() < 1000)
             return;
           
        lastMessage = message;
        lastMessageDate = new Date();
        lastMessageExpected = expected;

		JidePopup alert;
		// A popup that is still showing gets the new content added to its existing content pane,
		// so messages stack in it.
		if (lastAlert != null && lastAlert.isShowing()) {
			alert = lastAlert;
		} else {
			Log.config("Showing new popup", "window.alert");
			// Create a JidePopup as the Alert
			alert = new JidePopup() {
				@Override
				public void firePopupMenuWillBecomeInvisible() {
					Log.config("Popup hiding for " + message, "window.alert");

					// Second-chance popups skip the redisplay check, which stops hide and re-show
					// from looping.
					if (secondChance)
						return;
					checkForRedisplay();
					
					super.firePopupMenuWillBecomeInvisible();
				}
			};
			alert.setContentPane(new EyePanel(new VerticalLayout()));
			alert.setResizable(true);
            alert.setMovable(true);
        }
        
		content = new MigPanel(new LC().fill().topToBottom().gridGap("0", "0").insets("0px 0px"));
		alert.getContentPane().add(content);

        JComponent label = createComponent(message);
        ColorService.makeTransparent(label);
        EyePanel p = new EyePanel();

		label.setBorder(null);
        p.setBorder(Styles.alertBorder);
        p.setLayout(new BorderLayout());
        p.setUI(ColorService.alertUI.copy());
        
        
        content.add(p,  new CC().wrap().alignX("center").spanX().flowX().growX().height("::400px"));

        
        // Unexpected errors get a contact line; clicking it opens a mail client through
        // EmailSupportListener.
        if (!expected) {
            JEditorPane pane = new JEditorPane("text/html",
                    "<i>please contact <a href='bogus'>support@vendor.example </a> for help");
            pane.addMouseListener(new EmailSupportListener());
            p.add(pane, BorderLayout.SOUTH);
        }

        // When the message holds a link, a click opens the first anchor's href in the browser,
        // except hrefs containing "killtask" or "killTask"; the press also copies the message
        // through the listener added in createComponent.
        if (message.contains("</a>")) {
            label.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent arg0) {
                    try {
                        Element url =

                        Jsoup.parse(message)
                                .getElementsByTag("a")
                                .first();
                        String urlText = url.attr("href");
						if (!urlText.contains("killtask") && !urlText.contains("killTask"))
							BrowserUtil.launch(urlText);
                    } catch (Throwable e) {
                        Log.severe(e);
                    }
                }

            });
        }
        label.setToolTipText("<HTML>Click outside to hide. <br>"
                + "Click inside to copy message to clipboard. <br/> Don't worry, "
                + "you can see it again in the  messages tab.");
		Border b = new PartialLineBorder(ColorService.alertBorder.darker(), 2, true);
        alert.setPopupBorder(b);
        alert.setBackground(ColorService.alertBorder);

        final JScrollPane scroller = SwingUtil.wrapWithScrollPane(label);
		p.add(scroller);
		// Focus settings apply only to a new popup, so the alert does not take focus from the
		// current window.
		if (alert != lastAlert) {
			alert.setDefaultFocusComponent(null);
			alert.setReturnFocusToOwner(false);
			alert.setRequestFocusEnabled(false);
		}
		alert.DISTANCE_TO_SCREEN_BORDER = Sizes
				.getFrameHeight(0.5);
		// Placement follows the active window: the main frame shows the popup at its north; a
		// plain JDialog gets it at the frame's top-left; any other window waits for its close to
		// run checkForRedisplay, with an EyeDialog showing the text in its own banner and anything
		// else getting a centered popup.
		Window activeWindow = S.getActiveWindow();
		if (activeWindow == S.frame) {
			alert.showPopup(SwingConstants.NORTH, S.frame);
			Log.config("show alert: " + msg + " in main frame", "window.alert");
		} else {
			boolean divert = false;
			Log.config("Active window is " + activeWindow.getClass().getSimpleName(), "window.alert");
			if (activeWindow.getClass().equals(JDialog.class)) {
				divert = true;
			}

			if (divert) {
				alert.showPopup(S.frame.getX(), S.frame.getY(), S.frame);
				Log.config("show alert: " + msg + " when divereted", "window.alert");
			} else {
				Log.config("waiting to show alert: " + msg + " after close", "window.alert");
				activeWindow.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						Log.config("window closed, check for redisplay " + msg, "window.alert");
						checkForRedisplay();
						activeWindow.removeWindowListener(this);
					}
				});

				if (activeWindow instanceof EyeDialog) {
					final EyeDialog dialog = (EyeDialog) activeWindow;
					Log.config("banner used " + msg + " in " + activeWindow.getName(), "window.alert");
					dialog.report(msg, dialog.buttonPanel);
				}
				else {
				Log.severe("How did we get her with " + activeWindow + " for " + msg);
				alert.showPopup(SwingConstants.CENTER, activeWindow);
				}
			}
        }
        // After layout, the message scrolls back to its top if the scroller is on screen.
        new LazyAction() {

            @Override
            public void run() {
                if (scroller.isVisible() && scroller.isShowing())
                    scroller.getViewport().setViewPosition(new Point(0, 0));
            }

        };
		// Kept even when no popup was shown (the EyeDialog path), in which case hideAlert finds it
		// not showing.
		lastAlert = alert;
    }

	/**
	 * Opens the default mail client with a mailto URI for support; URI or IO failures are rethrown
	 * wrapped by ExceptionUtil.
	 */
	private static final class EmailSupportListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent arg0) {
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.mail(new URI("mailto:support@vendor.example"));
			} catch (IOException | URISyntaxException e) {
				throw ExceptionUtil.wrap(e);
			}

		}
	}

  
}
