/*
 * Summary view for a course page, with the name and description at the top and the homework table
 * in the centre. When not browsing, it adds buttons to create a new homework or copy an existing
 * one; when browsing, it shows a heading instead. Import fetches the candidate tree once on a
 * background worker and caches it in vodel.importHomework, then opens a load dialog over it.
 * Picking an entry copies that homework in the background and navigates to a page that is marked
 * dirty.
 */
package eye.swing.school;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.Styles;
import eye.swing.common.table.TableView;
import eye.swing.stock.PageLoadDialog;
import eye.swing.strack.PageSummaryView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.school.CourseDataService;
import eye.vodel.school.CourseSummaryVodel;
import eye.vodel.school.HomeworkFilterPage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class CourseSummaryView extends
		PageSummaryView<CourseSummaryVodel> {

	@Override
	public void display() {
		setLayout(new BorderLayout());
		add(createNameAndDescription(), BorderLayout.NORTH);	
		descCC.growY();
		// MigLayout bounds as min:preferred:max, so the gap below the description is 0 to 40 px
		// and prefers 20.
		descCC.gapBottom("0px:20px:40px");
		
		super.doLayoutSummary();
		if (! Env.getPage().browsing) {
			createHomework();
		} else {
			children.add(new JLabel("<html><h1>Homeworks</h1> Click on homeworks below to work on assigments"));
		}
		TableView view = (TableView) renderChild(vodel.homeworks);

		add(view,BorderLayout.CENTER);
	}

	protected void createHomework() {
		EyeButton createNew = new EyeButton("Create new homework") {		
			public void actionPerformed(ActionEvent arg0) {
				final HomeworkFilterPage newPage = (HomeworkFilterPage) 
						NavService.get().createPage(EyeType.homework);
				// A one-shot handler: on the next refresh it removes itself and reloads this page,
				// so the reload happens only once.
				Env.getPage().addVodelRefreshHandler(new VodelRefreshEvent.VodelRefreshHandler() {

					@Override
					public void onRefresh(VodelRefreshEvent e) {
						Env.getPage().removeHandler(this, VodelRefreshEvent.VodelRefreshHandler.class);
						// Reload the page (different record now).
						Env.getPage().reload();
					}});
				NavService.get().goForward(newPage);
			}};
			createNew.setFont(Styles.Fonts.subSectionLabel);
			children.add(createNew);
			EyeButton importHomework = new EyeButton("Import/Copy homework") {		
			public void actionPerformed(ActionEvent arg0) {

				// An empty tree root means the candidates were never fetched; later clicks reuse
				// the cached tree.
				if (vodel.importHomework.root.getChildCount() == 0) {
					// Get some data
					new EyeWorker() {
						EyeTable homeworks;
						@Override
						protected void doInBackground() {
							homeworks = CourseDataService.get().getHomeworksForImport();
						}

						@Override
						protected void done() {
							// Create the import homework tree.
							vodel.importHomework.reset();
							vodel.importHomework.populate(homeworks);
							showImportHomework();
						} }.execute();
				} else {
					showImportHomework();
				}

			}};
			importHomework.setToolTipText("Copy homework from an existing one");
			importHomework.setFont(Styles.Fonts.subSectionLabel);
			children.add(importHomework, new CC().alignX("right"));
	}

	
	private void showImportHomework() {
		// Create a dialog to look through other homeworks.
		new PageLoadDialog(EyeType.homework,"Chose a homework to copy into your course") {
			
			
			@Override
			protected void createLoadTree() {
				// use the preprocessed tree.
				loadTree = vodel.importHomework;

			}
			@Override
			protected boolean onLoad(LoadTreeVodel.LoadNode selected) {
				
				// The copy runs in the background while the message is shown at once. A null
				// record leaves the user where they are.
				new EyeWorker() {
					EyeRecord	record;

					@Override
					protected void doInBackground() {
						record = CourseDataService.get().importHomework(selected.id);
					}

					@Override
					protected void done() {
						if (record == null)
							return;
						HomeworkFilterPage page = new ImportedHomeworkPage();
						page.recordData = record;
						NavService.get().goForward(page);
					} }.execute();
				report ("Copying " + selected.getLabel() + ", you will be taken to your"
						+ " new homework after we are done");
			return true;
			}
		}.display();
	}
	
	@SuppressWarnings("serial")
	private final class ImportedHomeworkPage extends HomeworkFilterPage {
		public void onLoadRecord() {
			super.onLoadRecord();
			setDirty(true);
		}
		
	}

}
