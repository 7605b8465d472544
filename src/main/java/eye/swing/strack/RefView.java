/*
 * Shows a reference field as a button labelled with the current record, with its description or
 * instructions in an editor pane below. Clicking an editable field opens a RefLoadDialog: picking
 * the new-record node runs createNew, picking any other node updates the vodel, and the optional
 * Clear button clears it. Refresh and value-change events both rebuild the button text and the
 * description through onRefresh.
 */
package eye.swing.strack;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.RefVodel;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.FieldView;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.stock.PageLoadDialog;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.swing.SwingUtil;
import eye.vodel.FieldVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class RefView extends AbstractView<RefVodel> implements ValueChangeEvent.ValueChangeHandler,
		VodelRefreshEvent.VodelRefreshHandler {
	public EyeButton button;

	private JEditorPane description;

	/**
	 * RefLoadDialog.onLoad runs this when the selected node is a new record.
	 */
	public Runnable createNew;

	private JScrollPane descriptionWrapper;

	/**
	 * Once hideDescription sets this, descriptions go to the button tooltip instead of the pane.
	 */
	private boolean hidingDescription;

	public void activate() {
		if (!vodel.isReadOnly()) {
			PageLoadDialog dialog = new RefLoadDialog(vodel.recordType);
			if (getFilter() != null) {
				dialog.filter = getFilter();
			}
			dialog.display();
		} else {
			// Read-only fields open no dialog, but a change event is still fired.
			vodel.fireChangeEvent();// let them avoid change
		}

	}

	@Override
	public void display() {
		setLayout(new MigLayout(MigPanel.layoutLC().fillX()));
		String label = vodel.getRecordLabel();
		// With a label position set, the record type's label is appended, so a record label Foo
		// with a type labelled Screen gives Foo Screen.
		if (vodel.labelPos != FieldVodel.LabelPos.None) {
			label = label + " " + vodel.recordType.label();
		}
		button = new EyeButton(label) {
			@Override
			public void actionPerformed(ActionEvent e) {
				RefView.this.activate();
			}

		};
		if (vodel.isReadOnly()) {
			button.setForeground(ColorService.decorative);
		} else {
			button.setForeground(ColorService.action);
		}
		button.setFont(Styles.Fonts.sectionInput);
		add(button, new CC().alignX("left").growY(0f));

		description = SwingRenderingService.createInstructionPane(null);
		getDescription().setForeground(Color.decode("#333333"));

		// With useParentScroll the pane is added bare. Otherwise it is wrapped in its own scroll
		// pane, which is the component hideDescription removes.
		if (vodel.useParentScroll) {
			add(description, new CC().newline().growPrioY(100).alignX("left").growX().growY());
		} else {
			descriptionWrapper = SwingUtil.wrapWithScrollPane(description);
			add(descriptionWrapper, new CC().newline().growPrioY(100).alignX("left").growX().growY());
		}

		// This fills the button text and description at once, since no event has arrived yet. The
		// button and pane must already exist.
		onRefresh(null);
	}

	public JEditorPane getDescription() {
		return description;
	}

	public String getFilter() {
		return vodel.filter;
	}

	public void hideDescription() {
		remove(descriptionWrapper);
		hidingDescription = true;
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		EyeRef ref = vodel.getValue();
		String desc;
		// A null or empty reference shows the default content and the instructions; otherwise the
		// button shows the record label and the pane shows its description.
		if (ref == null || ref.isEmpty()) {
			button.setText(vodel.getDefaultContent());
			desc = vodel.getInstructions();
		} else {
			desc = ref.getPrettyDescription();
			button.setText(vodel.getRecordLabel());
		}

		// Descriptions are made to start with <HTML>, so Buy low becomes <HTML>Buy low. A null
		// description is passed on unchanged.
		if (desc != null && !desc.startsWith("<HTML>"))
			desc = "<HTML>" + desc;

		refreshDescription(desc);
		getDescription().setFont(Styles.Fonts.instructions);
	}

	@Override
	public void onVodelChange(ValueChangeEvent e) {
		onRefresh(null);
	}

	public void setFilter(String filter) {
		vodel.filter = filter;
	}

	public void showInstructions() {
		if (vodel.getInstructions() != null) {
			JLabel instructions = FieldView.createInstructions(vodel.getInstructions());
			add(instructions, new CC().dockSouth());
		}
	}

	protected void customizeButtonPanel(ButtonPanel buttonPanel, final RefLoadDialog dialog) {
		// Unless suppressed, a Clear button is placed first in the dialog's button panel. It
		// clears the vodel and then cleans up the dialog.
		if (!vodel.supressClear) {
			EyeButton clear = new EyeButton("Clear") {

				@Override
				public void actionPerformed(ActionEvent e) {
					RefView.this.vodel.clear(true);
					dialog.cleanup();
				}
			};
			clear.asRaised();
			buttonPanel.add(clear, 0);
		}
	}

	protected void refreshDescription(String desc) {
		if (hidingDescription) {
			button.setToolTipText(desc);
		} else {
			getDescription().setText(desc);
		}
	}

	public final class RefLoadDialog extends PageLoadDialog {

		public RefLoadDialog(EyeType type) {
			super(type);
		}

		@Override
		public ButtonPanel createButtonPanel() {
			ButtonPanel buttonPanel = super.createButtonPanel();
			customizeButtonPanel(buttonPanel, this);
			return buttonPanel;
		}

		@Override
		protected boolean onLoad(LoadTreeVodel.LoadNode selected) {
			if (selected.isNew()) {
				createNew.run();
			} else {
				selected.update(RefView.this.vodel);
			}
			return true;
		}
	}
}
