/*
 * Builds the File menu for an account-backed page view and picks its items from the view's class
 * and the current page's class. The constructor adds items in a fixed order: save, save-as, open
 * and new as allowed, then reload, homework instructions, a separator, restore, link and id tools,
 * formula uses and Exit. doRenderWithData later adds Delete unless the page is being browsed. Most
 * items look up their target view through getPageView when clicked, so they act on whichever page
 * is current at that moment, not on the view passed to the constructor.
 */
package eye.swing.stock;

import eye.page.stock.FormulaPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.page.stock.TradingModelPage;
import eye.page.stock.WatchlistPage;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.swing.LazyAction;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.fx.FxWebView;
import eye.swing.menu.EyeMenuItem;
import eye.swing.pick.PickFilterView;
import eye.swing.pick.WatchlistView;
import eye.swing.school.HomeworkFilterView;
import eye.swing.strack.StockPickView;
import eye.swing.strack.TradingModelView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HtmlRepresenter;
import eye.util.UserException;
import eye.util.collection.MapUtil;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class EyeFileMenu extends HasAccountMenu {

	protected final String target;
	protected final String imageUrl;
	PageVodel testRestore;

	public EyeFileMenu(HasAccountView pageView, EyeType dataType) {
		super("File");
		// For example, EyeType.macro yields "macro.png".
		imageUrl = dataType.name() + ".png";
		target = dataType.label();
		// Homework filters get Save only, and stock pick views get neither save nor open. Every
		// other view gets Save, Open and New, and only the four editor kinds below also get Save
		// as.
		if(pageView instanceof HomeworkFilterView){
			//not allow save as, or open
			createSave();
		}else if( pageView instanceof StockPickView){
			//no open or save as
		}else{
			createSave();
			if(pageView instanceof TradingModelView || 
					pageView instanceof PickFilterView ||
					pageView instanceof FormulaView ||
					pageView instanceof WatchlistView){
				createSaveAs();
			}
			createLoad();
			createNew();
		}
		createReload();
		// Offered only when the homework page is not being browsed, meaning the user is editing
		// their own homework.
		if(pageView instanceof HomeworkFilterView && ! Env.getPage().browsing){
			add(new EyeMenuItem("Add Step by Step Instructions", this){
				@Override
				public void actionPerformed(ActionEvent event) {
					HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
					TextAreaVodel description = ((PickFilterSummaryVodel) page.summary).description;
					// The marker checked here is the rewritten host added further down, so a
					// second link is refused once one has been inserted.
					if(description.getValue().contains("walkthrough.doc")){
						throw new UserException("You already have a google doc walkthrough link in your homework, you can only have one. Edit your Overview to remove the current one first", false);
					}
					int answer = JOptionPane.showConfirmDialog(null, "Do you want to create a new document from our template?");					
					// 0 is JOptionPane's YES answer, which opens the template copy in the browser.
					// NO skips straight to the paste prompt, and only CANCEL aborts.
					if(answer == 0){
						BrowserUtil.launch("https://docs.google.com/document/d/TEMPLATE_DOCUMENT_ID/copy");
					}else if(answer == JOptionPane.CANCEL_OPTION){
						return;
					}
					String shared = JOptionPane.showInputDialog(null, "Paste Google Doc Shared URL");
					// A null reply means the input dialog was cancelled or closed.
					if(shared==null){
						throw new UserException("Must provide a valid google doc link", false);						
					}
					int edit= shared.indexOf("edit?");
					if(edit == -1){
						throw new UserException(shared  + " is not a valid google doc link", false);
					}
					// Drops the query string, so a link ending "/edit?usp=sharing" becomes one
					// ending "/edit". The host is then rewritten and the link is wrapped in an
					// anchor that is appended to the overview text.
					String url= shared.substring(0, shared.indexOf("?"));
					url = url.replace("docs.google.com", "walkthrough.docs.google.com");
					url= "<a href=\"" + url + "\">Step by Step Instructions </a>";
					description.setValue(description.getValue() + url, true);
				}
			});
		}
		addSeparator();
		// Autosave restore is limited to screener and trading model views.
		if(pageView instanceof PickFilterView || pageView instanceof TradingModelView){
			createRestore();
		}
		if(Env.getPage() instanceof WatchlistPage ||
				Env.getPage() instanceof TradingModelPage ||
				Env.getPage() instanceof PickFilterPage ||
				Env.getPage() instanceof FormulaPage ||
				Env.getPage() instanceof CoursePage
				){
			add(new EyeMenuItem("Generate Internal Link", this){

				@Override
				public void actionPerformed(ActionEvent event) {
					// The link is both reported to the user and placed on the clipboard.
					String link = Env.getPage().getInternalLink();
					ServiceEnv.report(link);

					ClipboardUtil.copyToClipboard(link);
				}
			});			
		}
		add(new EyeMenuItem("Display Id", this){

			@Override
			public void actionPerformed(ActionEvent event) {
				// Concatenating with "" turns the id into text for both the report and the
				// clipboard.
				String idText = Env.getPage().getRecordId() + "";
				ServiceEnv.report(Env.getPage().getLabel() + " id:" + idText);

				ClipboardUtil.copyToClipboard(idText);
			}
		});
		if(pageView instanceof FormulaView){
			add(new EyeMenuItem("Show Formula Uses", this){

				@Override
				public void actionPerformed(ActionEvent e) {	
					PageVodel formulaPageVodel = Env.getPage();
					// Non-admins who are browsing a formula they don't own are refused before any
					// server call.
					if(formulaPageVodel.browsing && !AuthService.get().isAdminUser()){
						ServiceEnv.report("Sorry, you can only see the uses of a formula you own");
						return;
					}

					new PageWorker() {

						// Written by the background step and read in done.
						EyeTable uses;

						@Override
						protected void doInBackground() {
							if(Env.getPage().isNewRecord()){
								ServiceEnv.report("If you haven't saved your formula, there will be no uses of it!");
								return;
							}
							// Asks the server which items use this record id, and requires the
							// "macro-uses" entry in the reply.
							uses = (EyeTable) ConnectionService.get().get("AdminContentControl/findFormulaUses", MapUtil.create("id", Env.getPage().getRecordId() +""))
									.require("macro-uses");
						}

						@Override
						protected void done() {
							if(uses.size() == 0){
								ServiceEnv.report("This formula is not used anywhere");
							}else{
								// Renders the uses table as HTML in a balloon sized to 80% of the
								// frame width and 70% of its height.
								FxWebView view = new FxWebView();
								HtmlRepresenter rep = new HtmlRepresenter();
								rep.append(uses);
								view.setHtml(rep.toHtml());
								view.showInBalloon(Sizes.getFrameWidth(.8),
										Sizes.getFrameHeight(.7));										
							}
						}						
					};
				}
			});
		}
		addExit();
	}


	@Override
	public void doRenderWithData() {
		// Delete is added at render time, once the page's browsing flag is known, and is withheld
		// for browsed (imported) pages.
		boolean imported = isImported();
		setMnemonic('f');
		if(!imported)
			createDelete();
	}

	protected void addExit() {
		EyeMenuItem item = new EyeMenuItem("Exit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ends the whole JVM with status 0.
				System.exit(0);
			}
		};

		add(item);		
	}

	protected void createDelete() {
		getPageView().createDeleteMenuItem(this);
	}

	protected void createLoad() {
		new EyeMenuItem("Open ", "control O", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// doOpen brings the explorer dock forward. It runs once at once and again from the
				// lazy action.
				doOpen();
				// repeat the open after a short delay
				new LazyAction(300) {

					@Override
					public void run() {
						doOpen();
					}
				};
			}
		};
	}


	protected void createNew() {
		new EyeMenuItem("New ", null, this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// canLeavePage decides whether leaving the page may go ahead before the lambda
				// runs. The cast picks the Long overload of load, which is given a null id.
				RenderingService.get().canLeavePage(() -> Env.getPage().load((Long) null));
			}
		};
	}

	protected void createSave() {
		new EyeMenuItem("Save ", "control S", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				getPageView().savePage();
			}
		};
	}



	protected void createSaveAs() {
		new EyeMenuItem("Save as ", "control alt S", this) {

			// The cast relies on Save as being created only for trading model, screener, formula
			// and watchlist views.
			@Override
			public void actionPerformed(ActionEvent e) {
				((EditorView)getPageView()).savePageAs();
			}
		};

	}

	/**
	 * Pages that are not a HasAccountPage are never treated as imported.
	 */
	protected boolean isImported() {
		boolean imported = false;
		if(Env.getPage() instanceof HasAccountPage){
			imported = ((HasAccountPage) Env.getPage()).browsing;
		}
		return imported;
	}

	private void createReload() {
		new EyeMenuItem("Reload ", "F5", this){
			

			@Override
			public void actionPerformed(ActionEvent event) {
				// Raises the navigation service's update flag first, so it is already set when
				// reload runs.
				NavService.get().needsUpdate =true;
				getPageView().reload(false);
			}
		};

	}

	private void createRestore() {
		new EyeMenuItem("Restore autosave", this){
			

			@Override
			public void actionPerformed(ActionEvent event) {
				new AutosaveDialog().display();				
			}
		};

	}

	private void doOpen() {
		// The frame shown here is the home dock created in HasAccountView.doRenderBeforeData.
		S.docker.showFrame(getPageView().home);
	}


}
