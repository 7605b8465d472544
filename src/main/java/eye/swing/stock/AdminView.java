/*
 * Admin tool panel built around a text box whose contents drive most actions. Its buttons list
 * accounts, run server admin actions in a new browser window with or without the port, import
 * screeners or trading models from record text, rename a category, toggle debug data, and write
 * operator help HTML to disk. Listing accounts creates or refreshes a user table. Selecting a row
 * opens a popup for that account with buttons to apply an action, delete the user or copy the
 * name.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.JideOptionPane;
import com.jidesoft.grid.SortableTable;

import eye.EyeConstants;
import eye.EyeWiki;
import eye.client.connection.ClientConnectionService;
import eye.client.connection.ClientResponse;
import eye.page.stock.AccountDataService;
import eye.page.stock.AdminVodel;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.ScaledDim;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.table.TableView;
import eye.swing.table.EyeTableWidget;
import eye.swing.treemap.ResultPopup;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.CC;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

public class AdminView extends AbstractView<AdminVodel> {
	/**
	 * Shared input for the admin action, rename and import buttons; each reads it when clicked.
	 */
	JTextArea box;
	
	@Override
	public void display() {
		setLayout(new BorderLayout());
		dock = S.docker.center("Admin", null, this);
		add(createAdmin());
	}

	protected EyePanel createAdmin() {
		final MigPanel admin = new MigPanel(MigPanel.layoutLC().fillX());
		box = new JTextArea();
		box.setBorder(new LineBorder(Color.black));
		box.setPreferredSize(new ScaledDim(500, 150));
		admin.addLine(box);
		
		EyePanel buttons = new MigPanel();
		admin.addLine(buttons);
		EyeButton show = new EyeButton("Show accounts") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				final AccountDataService service = AccountDataService.get();
				// useDispatchThread returns true, so onComplete touches the Swing table on the
				// event thread.
				service.getAvailableRecords(EyeType.account, new ClientResponse() {
					@Override
					public void onComplete(EyeRecord r) {
						EyeTable listings = (EyeTable) r.get("listings");
						assert vodel.users != null;
						assert listings != null;
						
						vodel.users.setTable(listings);
						// The first listing builds and adds the table widget. Later clicks only
						// swap in the new data and refresh it.
						if (vodel.users.getWidget() == null) {
							setupAdminTable(admin, listings);
						} else {
							vodel.users.refresh(VodelRefreshEvent.DATA); // the shown table takes the new listings
						}
					}

					@Override
					public boolean useDispatchThread() {
						return true;
					}
				});
				
			}
		};
		buttons.add(show);
		
		final EyeButton adminQuery = new EyeButton("Admin Action") {
			public void actionPerformed(ActionEvent arg0) {
				// The (Object[]) cast passes a null array rather than an array holding null, so
				// adminAction adds no extra arguments. This overload sets usePort to false and
				// opens a new browser window.
				adminAction(true, (Object[]) null);
			} 
		};
		buttons.add(adminQuery);
		
		final EyeButton adminPortQuery = new EyeButton("Tow Admin Action") {
			public void actionPerformed(ActionEvent arg0) {
				// Same as Admin Action, but with usePort true.
				adminAction(true, true, (Object[]) null);
			}
		};
		buttons.add(adminPortQuery);	
		
		final EyeButton importFilter = new EyeButton("import stock screener") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// getRecordContent throws a UserException before importing if the box is not a
				// valid record.
				AccountDataService.get().importObject(EyeType.pickFilter, getRecordContent());				
			}
		};
		buttons.add(importFilter, new CC().newline());
		
		final EyeButton importTradingModel = new EyeButton("import trading model") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				AccountDataService.get().importObject(EyeType.tradingModel, getRecordContent());
			}
		};
		buttons.add(importTradingModel);
		
		final EyeButton rename = new EyeButton("Rename Category") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// For example, "Old Cat\nNew Cat" gives current "Old Cat" and replacement "New
				// Cat". Trimming the whole box first keeps a trailing blank line from counting as
				// a third line.
				String content = getContent(); // first term is to replace, second replacement
				String[] args = content.split("\n");
				if (args.length != 2) {
					throw new UserException("Must have exactly two lines, the first the old category, the second the new", true);
				}
				String current = args[0].trim();
				String replacement = args[1].trim();
				int answer = JideOptionPane.showConfirmDialog(S.root, "replace " + current + " with " + replacement + "?");
				
				// Only an OK answer renames; cancel or no leaves the categories alone.
				if (answer == JOptionPane.OK_OPTION) {
					AccountDataService.get().renameCat(current, replacement);
				}
			}
		};
		buttons.add(rename);
		
		
		
		final EyeButton toggleTest = new EyeButton("Toggle Debug Data") {
			public void actionPerformed(ActionEvent arg0) {
				// Flips the debug-data flag and reloads navigation so pages pick up the new data
				// source.
				AuthService.get().useDebugData = !AuthService.get().useDebugData;
				NavService.get().update();
			} };
		buttons.add(toggleTest);
		final EyeButton images = new EyeButton("Backtest Images") {
			public void actionPerformed(ActionEvent arg0) {
				
			} 
		};
		buttons.add(images, new CC().wrap());
		
		
		
		EyeButton genOps = new EyeButton("DEV:Create Op Mapping") {
			public void actionPerformed(ActionEvent e) {
				genOperatorsHelpPage();
			} };
		buttons.add(genOps);
	
		admin.add(buttons);
	
		return admin;
	}

	/**
	 * Trimmed box text, used by rename and by record import.
	 */
	protected String getContent() {
		return box.getText().trim();
	}

	/**
	 * At most one user popup is visible. The previous one is hidden before a new one replaces it.
	 */
	private ResultPopup userPopup;

	
	/**
	 * The first line of the box is the action and each later line must be exactly one key=value
	 * pair. For example, "reset\nuser=bob\nlimit=5" sends action "reset" with arguments [user,
	 * bob, limit, 5], after any args passed in. A blank box sends "help". A line like "a=b=c", or
	 * an empty middle line, reports an error and sends nothing.
	 */
	private void adminAction(boolean usePort, final boolean newBrowser, Object...args) {
		
		String text = box.getText();
		if (text != null) {
			text = text.trim();
		}
		final ArrayList accum = new ArrayList();
		if (args != null) {
			ListUtil.addAll(accum, args);
		}
		String action;
		if (StringUtil.isBlank(text)) {
			action = "help";
		}
		else {
			String[] split = text.split("\n");
			action = split[0].trim();
			for (int i=1;i<split.length;i++) { // index at 1 because first row is the action
				String[] parts = split[i].split("=");
				if (parts.length != 2){
					ServiceEnv.report("Arguments must be of the form a=b, each on a new line");
					return;
				}
				for (String part: parts) {
					accum.add(part.trim());
				}
			}
		}
		// With newBrowser, the action opens in a new window, and a rejected argument is reported
		// to the user. Otherwise the result is fetched over HTTP in the background and reported in
		// done.
		if (newBrowser) {
			try {
				ClientConnectionService.get().newWindowAdmin(usePort, action, accum.toArray());
			}
			catch (IllegalArgumentException e) {
				ServiceEnv.report("Sorry, " + action + " didn't work:" + e.getMessage());
			}
		}
		else {
			new PageWorker() {
				String result;

				@Override
				protected void doInBackground() {
					result = HttpConnectionService.get().getAdmin(usePort, action, accum.toArray());
				}

				@Override
				protected void done() {
					ServiceEnv.report(result);
				} };
		}
	}
	
	/**
	 * Shorthand that never uses the port.
	 */
	private void adminAction(boolean newBrowser, Object...args) {
		adminAction(false, newBrowser, args);
	}
	
	/**
	 * Builds two HTML documents from every user operator in alphabetical order. The public help
	 * page gets a heading, signature and description for each operator. The dev page gets a div
	 * per operator with inline-styled examples. An operator with no example node keeps its heading
	 * and signature on the help page, gets a note on the dev page and is reported.
	 */
	private void genOperatorsHelpPage() {

		StringBuilder helpPage = new StringBuilder();
		StringBuilder devPage = new StringBuilder("<html>");
		helpPage.append("<html><head><style>.operator{border-top:1px solid grey;padding-top:.2em;}"+
				"  .example {font-family:monospace; width:}</style></head><body><H1> Equities Lab Operators </h1>");

		helpPage.append(EyeWiki.getOperatorsOverview() + "<br/><br/>");
		NavService nav = NavService.get();

		for (final Operator op : OpService.get().allOperators.getAlphabeticalList()) {

			if (op.isUserOp()) {
				helpPage.append("<div class='op-wrapper' vocab=\"http://schema.org/\" typeof=\"Thing\"> <h2 property=\"name\" class='operator' id=" + op.getName() + ">"
						+ op.getName() + "</h2>");

				helpPage.append("<i class='signature'>" + op.getSignature() + "</i><br/>" );
				devPage.append("<div class='op' id='" + op.getName() + "'>");

				LoadTreeVodel.LoadNode node = nav.getLoadNodeForOperator(op);
				if (node == null) {
					devPage.append("Missing Example of " + op.getName() + "</div>");
					ServiceEnv.report("Missing example of " + op.getName() + "</div>");
					continue;
				}

				

				String description = node.getDescription();
				// A single description with non-printable or non-ASCII characters aborts the whole
				// generation before anything is saved.
				if (!StringUtils.isAsciiPrintable(description)) {
					throw new UserException("Uh oh:" + description, false);
				}
				
				description = description.replace("bgcolor=\"white\"", "style='background:white'");
				description = description.replace("&#247;", "/");
				
				
				// Only boolean and numeric operators get a return-type line; other types get none.
				switch (op.opType) { // more friendly type info for user
				
				case boolOp:
					description += "<br/><div class='op-return-type'> returns a <i>true/false</i></div>";
					break;

				case numOp:
					description += "<br/><div class='op-return-type'>returns a <i>number </i></div>";
					break;
				default:
					break;
				}
 


				// keep only the body content so the description can be embedded in another page
				description = Jsoup.parse(description).body().html();

				// give the examples an inline indent for the dev page
				String devDescription = description + "</div>";
				if (devDescription.contains("div-example\"")) {
					devDescription = devDescription.replace("div-example\"", "div-example\" style=\"margin:10px; border:10px solid white; background:white;\"");
				}
				devPage.append(devDescription);

				// for the help page the style sheet does the indenting and sizes the example table

				description = description.replace("bgcolor=\"white\"", ""); // remove inline bgcolor attributes
				// Only the last "<table>" gets the example class. If the description begins with
				// "<table>", lastTable is 0 and that table is left unchanged.
				int lastTable = description.lastIndexOf("<table>");
				if (lastTable > 0) {
					description = description.substring(0, lastTable) + "<table class=example>" + description.substring(lastTable+"<table>".length());
				}
				helpPage.append("<div property=\"description\">" + description + " </div></div>");


			}
		}

		// Jsoup normalises the page into a well-formed document before it is saved.
		String fixed = Jsoup.parse(helpPage.toString()).html();
		String path = EyeConstants.getPublicEqDir() + "/op-overview.html";
		try {
			
			// The dev page is written, to a relative path, only when the working directory path
			// contains "client".
			if (new File(".").getCanonicalPath().contains("client")) {
				String devPageDoc = Jsoup.parse(devPage.toString()).html();
				FileUtil.save(new File("./shared/eye/data/stock/op-desc.html"), devPageDoc);
				Log.warning("Saved new version of op-desc.html");
			}
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}

		// The path is made canonical so the clipboard and the report show the absolute location.
		File pathFile = new File(path);
		try {
			path = pathFile.getCanonicalPath();
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
		FileUtil.save(pathFile, fixed);
		ClipboardUtil.copyToClipboard(path);
		SwingRenderingService.get().report("Saved mapping in " + path);	
	}

	
	
	/**
	 * EyeRecord.load is used only to check the text. Any failure, including errors, becomes a
	 * UserException, and the raw text is returned unchanged.
	 */
	private String getRecordContent() {
		String content = getContent();
		try {
			EyeRecord.load(content);
		} catch (Throwable e) {
			throw new UserException("Content must be a valid record", true);
		} 
		return content;
	}

	
	private void setupAdminTable(final MigPanel admin, EyeTable listings) {
		// The table's own popup is turned off because selection opens the custom user popup below.
		vodel.users.usePopup = false;
		TableView view = (TableView) renderChild( vodel.users);
		admin.add(view, new CC().grow().width("95%").newline().spanY().pushY());

		EyeTableWidget widget = view.tableWidget;
		
		widget.addListSelectionListener(e->{
		
				
				// Intermediate selection events and events with no index are skipped.
				if (!e.getValueIsAdjusting() && e.getFirstIndex() != -1 ) {
					SortableTable table = widget.getBodyTable();
					// showOver is the table the event came from and gives the selected row and
					// popup position. Cell values are read from the body table at that same row
					// index.
					SortableTable showOver = widget.getTableFor(e);
					int index = showOver.getSelectedRow();
					if (index == -1)
						return;
					
					// Columns are looked up by header text, so they must stay named "name" and
					// "account id".
					int nameIndex = table.getColumnModel().getColumnIndex("name");
					int idIndex =  table.getColumnModel().getColumnIndex("account id");
					final String name = (String)table.getValueAt(index, nameIndex);
					final long id; 
					// A null id is reported and replaced with 0, so the popup still opens.
					if (table.getValueAt(index, idIndex) == null) {

						ServiceEnv.report("Why do we have a null id for " + name + " at index " + index + "?");
						id = 0;
					}
					else {
						id = NumberUtil.toLong(table.getValueAt(index, idIndex));
					}
					
					int row = showOver.getSelectedRow();
					int col = showOver.getSelectedColumn();
					// With no selected column, the popup anchors on the first cell of the row.
					if (col == -1){
						col = 0;
					}
					Rectangle r = showOver.getCellRect(row, col, true);
					if (userPopup != null) {
						userPopup.setVisible(false);
					}
					userPopup = new ResultPopup() {
						
						@Override
						public boolean run() {
							return true;
						}
						
						@Override
						public void init() {
							userPopup.setColor(Color.white);
							panel.add(new JLabel(Sizes.getScaledHTMLHeader() + "<H2>" + name));
							panel.add(new JLabel(id + ""));
							ButtonPanel buttons = new ButtonPanel();
							buttons.setBackground(Color.white);
							panel.add(buttons);
							EyeButton action = new EyeButton("Apply Action to Account") {
								@Override
								public void actionPerformed(ActionEvent arg0) {
									// Runs without a new window or the port, with arguments
									// [account, name, filter, account] followed by any key=value
									// lines in the box.
									adminAction(false, "account", name, "filter", "account");
								}
							};
							panel.add(action);
							EyeButton delete = new EyeButton("Delete User") {
								@Override
								public void actionPerformed(ActionEvent arg0) {
									
									int confirm = JOptionPane.showConfirmDialog(S.frame, "Are you sure you want to delete " + name + "?");
									
									// 0 is JOptionPane.YES_OPTION; any other answer keeps the
									// account.
									if (0 ==  confirm)
										AccountDataService.get().deleteAccount(id);
								}
							};
							buttons.add(delete);
							// add a copy button
							EyeButton copy = new EyeButton("Copy Name") {
								public void actionPerformed(ActionEvent e) {
									ClipboardUtil.copyToClipboard(name);
								} };
							buttons.add(copy);
						}
					};
					
					// The popup opens at the centre of the selected cell.
					userPopup.show(showOver, r.x + r.width/2, r.y + r.height/2);
					
				}
			
		});
	}
	
}
