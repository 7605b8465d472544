/*
 * Dialog for picking the simulator's virtual portfolio. create() fetches the portfolio list in the
 * background, then shows the dialog built from it. Users join by secret key, create a named
 * portfolio, or switch from a combo box; each path asks the server and passes the returned record
 * to SimBrokerageService.loadPortfolio. Cancel disconnects the brokerage.
 */
package eye.service.integration;

import com.jidesoft.swing.AutoCompletionComboBox;

import eye.client.connection.ClientConnectionService;
import eye.service.ServiceEnv;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.ServerDialogButton;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.swing.ClipboardUtil;
import eye.vodel.service.RenderingService;

import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class SimLoginDialog extends EyeDialog {

	public static void create() {
		new EyeWorker() {
			EyeRecord record;

			@Override
			protected void doInBackground() {
				record = ClientConnectionService.get().get("PortfolioWorld/retrieveAll");
			}

			@Override
			protected void done() {
				new SimLoginDialog(record).display();
			}
		}.execute();
	}

	JTextField key;
	JTextField label;
	EyeRecord record;
	/**
	 * Letters, digits, whitespace and periods, 3 to 30 characters, e.g. "My Fund 2" passes and
	 * "a_b" fails.
	 */
	private final Pattern labelPattern = Pattern.compile(
					"^[a-zA-Z0-9\\s.]{3,30}$");

	public SimLoginDialog(EyeRecord record) {
		this.record = record;
	}

	@Override
	public void callCancel() {
		BrokerageService.get().disconnect();
		super.callCancel();
	}

	/**
	 * Create the content panel with the join, create and switch sections
	 */
	@Override
	protected JComponent createContent() {
		MigPanel content = new MigPanel();
		content.lc.width(":500:");
		cur = content;
		setTitle("Select Virtual Portfolio");

		// The header reports the record's active portfolio, or none.
		String currentLabel = (String) record.get("activePortfolio");
		if (currentLabel == null) {
			currentLabel = "No active portfolio";
		} else {
			currentLabel = "Current Portfolio is " + currentLabel;
		}
		add(currentLabel);

		EyePanel join = createSection("Join Portfolio");

		addSep("Enter Secret Key");
		key = addTextField("Enter ");

		new ServerDialogButton("Join", key, this) {

			@Override
			protected void checkText(String text) {
				if (!StringUtil.hasContent(text)) {
					throw new UserException(
							"<HTML>Must supply the secret key. "
									+ "<Br>The owner can get the key by going to Brokerage Menu -> Copy Secret Key",
							true);
				}
			}

			@Override
			protected void doInBackground() {
				join(" your new portfolio ", key.getText().trim());
			}
		};

		content.addLine(join);

		EyePanel createNew = createSection("Create Portfolio");
		addSep("Enter New Portfolio Name");
		label = addTextField();
		new ServerDialogButton("Create", label, this) {
			@Override
			protected void checkText(String text) {
				if (StringUtil.isEmpty(text)) {
					throw new UserException(
							"Must specify a name for your virtual portfolio",
							true);
				}
				if (!labelPattern.matcher(text).matches()) {
					throw new UserException("<HTML>Your portfolio must have no special characters"
													+ "(except space and period) and be between 3 and 30 characters long",
													true);
				}
			}

			@Override
			protected void doInBackground() {				
				// collapse runs of whitespace into single spaces
				final String labelText = label.getText().replaceAll("\\s+", " ").trim();
				EyeRecord result = ClientConnectionService.get().get(
						"PortfolioWorld/create", "label", labelText);
				SimBrokerageService.get().loadPortfolio(result);
				final String key=(String) result.require("secret-code");
				// The clipboard copy and welcome report run as a LazyAction built with 100, after
				// the portfolio has loaded.
				new LazyAction(100) {
					@Override
					public void run() {
						ClipboardUtil.copyToClipboard(key);
						ServiceEnv
								.report("<HTML> <font size=5> Welcome to the <b>"
										+ labelText
										+ "</b> portfolio </font> </br><br> <br>"
										+ " We've copied your <b>secret portfolio key </b> to the clipboard so you can share your portfolio with others.");
					}
				};
			}
		};

		content.addLine(createNew);

		EyeTable accountTable = (EyeTable) record.require("portfolios");

		// The switch section appears only when the user already has portfolios.
		if (accountTable.getRowCount() > 0) {

			EyePanel switchToCurrent = createSection("Switch to Portfolio");

			final AutoCompletionComboBox combo = new AutoCompletionComboBox();

			combo.setStrict(true);

			DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
			// The placeholder takes index 0, so combo index n reads table row n-1, e.g. index 2
			// reads row 1, with column 0 as label and column 1 as key.
			model.addElement("Select Active Portfolio");
			for (int rowIdx = 0; rowIdx < accountTable.size(); rowIdx++) {
				String label = (String) accountTable.getValueAt(rowIdx, 0);
				model.addElement(label);
			}

			combo.setModel(model);
			combo.addActionListener(e -> {
				if (combo.getSelectedIndex() > 0) {
					final String key =(String) accountTable.getValueAt(combo.getSelectedIndex()-1, 1);
					final String label =(String) accountTable.getValueAt(combo.getSelectedIndex()-1, 0);
						
					// The dialog is cleaned up before the background join starts.
					cleanup();
					new EyeWorker() {
						@Override
						protected void doInBackground() {
							join(label, key);
						}
						@Override
						protected void done() {
							
						}
					}.execute();
					RenderingService.get().report("You are switching to the "+label+" portfolio");
				}
			});
			addWidget(combo);
			content.add(switchToCurrent);
		}

		return content;
	}

	@Override
	protected JButton createOkButton() {
		// No OK button; each section's own button or the combo does the work.
		return null;
	}

	@Override
	protected boolean run() {
		return false;
	}

	private void join(final String label, String key) {
		
		// An empty key fails before any server request.
		if (StringUtil.isEmpty(key)) {
			throw new UserException("Why does " + label
									+ " have no valid security key?", false);
		}
		record = ClientConnectionService.get().get("PortfolioWorld/setActive",
				"code", key);
		SimBrokerageService.get().loadPortfolio(record);
	}

}
