/*
 * Shows a modeless, step-by-step dialog whose steps are the entries of `WizardBase.data`, with
 * each step's HTML rendered in an embedded web view. Every way of moving (next through `run`,
 * back, reset, skip section and jump) ends in `switchIndex`, which first sets the wizard's index
 * and then loads that step's HTML. The constructor registers the dialog as the current wizard with
 * the global event listener. `run` turns global event recording on and `cleanup` turns it off.
 * Going past the last step asks whether to start again at step zero.
 */
package eye.client.service.wizard;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.AutoCompletionComboBox;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeGlobalEventListener;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.fx.FxWebView;
import eye.swing.widget.MigPanel;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;

import org.apache.commons.lang3.StringUtils;

public class WizardDialog extends EyeDialog {

	/**
	 * Holds the step list and the current index that all the buttons read and change.
	 */
	public final WizardBase wizardService;
	final FxWebView view = new FxWebView();

	WizardDialog(WizardBase wizardBase) {
		super(Dialog.ModalityType.MODELESS);

		this.wizardService = wizardBase;
		EyeGlobalEventListener.setCurrentWizard(this);

		// On a Mac or a non-production connection, a one-time listener brings the dialog to the
		// front after it opens.
		if (FileUtil.isMac() || !ConnectionService.get().isProd())
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					new LazyAction(true) {
						@Override
						public void run() {
							WizardDialog.this.toFront();
						}
					};
					// The listener removes itself, so only the first opening is handled.
					WizardDialog.this.removeWindowListener(this);
					Log.config(() -> "Wizard Opened", "window");
				}
			});

	}

	@Override
	public boolean run() {
		EyeGlobalEventListener.RECORD_GLOBAL_EVENTS = true;
		int newIndex = wizardService.index + 1;

		if (newIndex == wizardService.data.size()) {
			boolean answer = SwingRenderingService
					.get()
					.ask("You finished. Yay! Do you want to start over again?");
			if (!answer) {
				callCancel();

				return true;
			}
			newIndex = 0;
		}

		switchIndex(newIndex);
		wizardService.logIndex("");
		return false;
	}

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		// The standard button panel is hidden because `createContent` places `okButton` and
		// `cancelButton` in its own layout.
		buttonPanel.setVisible(false);
		buttonPanel = null;
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		EyeGlobalEventListener.RECORD_GLOBAL_EVENTS = false;
	}

	@Override
	protected JComponent createContent() {
		// The OK button works as the next-step button, since OK leads to `run`.
		okButton.setText(">>");
		okButton.setToolTipText("<HTML>See next step. <br>You can also use  F6 to step through the instructions.");

		cancelButton.setText("Hide");

		setPreferredSize(new Dimension(
				Sizes.getFrameWidth(.8),
				Sizes.getFrameHeight(.4)));

		// Shows the step the wizard already stands at, so reopening resumes there instead of at
		// zero.
		switchIndex(wizardService.index);
		wizardService.logIndex("Begin at ");

		MigPanel wrapper = new MigPanel();

		// The web view fills its own full-width row, and the buttons follow on one row with a
		// 10-unit gap after each.
		wrapper.add(view, new CC().growX().growY().spanX());
		CC cc = new CC().gapAfter("10").minWidth("50");
		wrapper.add(new BackButton("<<"), cc);
		wrapper.add(okButton, cc);
		// The source link is offered only to debugging accounts.
		if (EqClientAuthService.get().isDebuggingAccount()) {
			wrapper.add(new EyeButton("See Source") {
				@Override
				public void actionPerformed(ActionEvent event) {
					BrowserUtil.launch(wizardService.sourceUrl);
				}
			}, cc);

		}
		wrapper.add(new EyeButton("Reset") {
			@Override
			public void actionPerformed(ActionEvent event) {
				switchIndex(0);
				wizardService.logIndex("Reset ");
			}
		}, cc);
		wrapper.add(new EyeButton("Skip Section") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Calls `run` repeatedly until the section at the current index differs from the
				// starting one. With sections A, A, B at index 0, two calls reach index 2 and
				// stop. A yes to restart can land back at index 0 and stop there if its section
				// differs.
				String currentSection = wizardService.data.get(
						wizardService.index).section;
				while (true) {
					String nextSection = wizardService.data
							.get(wizardService.index).section;
					if (!StringUtil.equals(currentSection, nextSection))
						return;
					if (WizardDialog.this.run()) {
						WizardDialog.this.callCancel();
						return;
					}
				}
			}
		}, cc);
		wrapper.add(new EyeButton("Jump to ") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Opens a small dialog listing each section once, where typed text can jump to a
				// step.
				EyeDialog dialog = new EyeDialog() {
					AutoCompletionComboBox comboBox;

					@Override
					protected JComponent createContent() {
						Vector<WizardBase.WizardData> data = new Vector<WizardBase.WizardData>();
						data.addAll(wizardService.data);
						// Keeps the distinct section names in first-appearance order, so A, A, B,
						// C gives A, B, C.
						Vector v = new Vector();
						for (WizardBase.WizardData w : wizardService.data) {
							if (!v.contains(w.section))
								v.add(w.section);
						}

						comboBox = new AutoCompletionComboBox(v);
						// Non-strict mode allows free text, and pressing Enter in the editor
						// (`comboBoxEdited`) runs the jump.
						comboBox.setStrict(false);

						comboBox.addActionListener(e -> {
							if (e.getActionCommand().equals("comboBoxEdited")) {
								callRun();
							}
						});
						return comboBox;
					}

					@Override
					protected boolean run() {
						// Matches the text case-insensitively, first as a substring of a section
						// and then of a step name, and the first step in list order wins. For
						// example, "setup" matches the section "Initial Setup". The method always
						// returns true, so the dialog closes even when the text is empty or
						// nothing matches.
						String section = (String) comboBox.getSelectedItem();
						if (StringUtil.hasContent(section)) {
							// try to match section
							for (WizardBase.WizardData data : wizardService.data) {
								if (StringUtils.containsIgnoreCase(
										data.section, section)) {
									switchIndex(wizardService.data
											.indexOf(data));
									return true;
								}
							}
							for (WizardBase.WizardData data : wizardService.data) {
								if (StringUtils.containsIgnoreCase(data.name,
										section)) {
									switchIndex(wizardService.data
											.indexOf(data));
									return true;
								}
							}
						}
						return true;
					}
				};
				dialog.display();
			}
		}, cc);

		wrapper.addSep();
		wrapper.add(cancelButton, new CC().alignX("right"));
		return wrapper;
	}

	/**
	 * Let's never store this
	 */
	@Override
	protected void registerDialog() {
	}

	/**
	 * The index must lie between 0 and size minus 1, or the lookup fails. The index is set before
	 * the view changes, and the assert only runs when assertions are enabled.
	 */
	private void switchIndex(int newIndex) {
		wizardService.setIndex(newIndex);
		WizardBase.WizardData data = wizardService.data.get(newIndex);
		String html = data.html;
		assert html != null : (data + " should have html!");
		view.setHtml(html);
	}

	private final class BackButton extends EyeButton {
		private BackButton(String name) {
			super(name);
			this.asRaised();
			setForeground(Color.gray);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			int newIndex;
			// From the first step it wraps to the last, so with 5 steps index 0 goes to 4.
			// Otherwise it decrements the index directly before `switchIndex` sets it again.
			if (wizardService.index == 0) {
				newIndex = wizardService.data.size() - 1;
			} else {
				newIndex = --wizardService.index;
			}
			switchIndex(newIndex);
			wizardService.logIndex("Previous ");
		}
	}

}
