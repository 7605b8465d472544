/*
 * Lays out the account summary panel: the name and description fields, a button that opens the
 * online account login, the email and brokerage fields, a course-management panel, and the default
 * tear-sheet reference. After layout, each edited field, including the course student id, saves
 * the account as soon as it changes. Changes to brokerage or the label flag the home holding view
 * so it reloads the next time it is restored.
 */
package eye.swing.stock;

import eye.client.connection.ClientConnectionService;
import eye.page.stock.AccountSummaryVodel;
import eye.page.stock.NavService;
import eye.swing.EyeButton;
import eye.swing.Styles;
import eye.swing.pick.HoldingView;
import eye.swing.school.JoinCourseDialog;
import eye.swing.strack.PageSummaryView;
import eye.swing.strack.RefView;
import eye.swing.widget.EyePanel;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.util.swing.MigUtil;
import eye.vodel.FieldVodel;
import eye.vodel.school.CoursePage;

import java.awt.event.ActionEvent;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;

public class AccountSummaryView extends PageSummaryView<AccountSummaryVodel> {

	
	@Override
	protected void doLayoutSummary() {
		// The description spans two columns, so it lines up under the name and the column beside
		// it.
		children.add(name, nameCC.gapBefore("20px").alignX("left"));
		children.add(description, descCC.gapBefore("20px").alignX("left").spanX(2));
		children.addSep();
		EyeButton websiteRef = new EyeButton("Log into online account to change your user name, password, or email") {

			@Override
			public void actionPerformed(ActionEvent e) {
				ClientConnectionService.get().websiteLogin("account-summary");	
			}
		};
		
		websiteRef.setFont(Styles.Fonts.fieldLabel);
		
		websiteRef.setButtonStyle(3);
		
		// The email field uses cc itself. Each other component that needs more constraints gets a
		// MigUtil.copy of it, so that spanX, width or cell set for one component stay off the
		// others.
		CC cc = new CC().newline().gapBottom("20px").gapBefore("20px");
		
		children.add(websiteRef, MigUtil.copy(cc).spanX(2));
		
		children.add(render(vodel.sendEmail), cc);
		children.add(render(vodel.brokerage), MigUtil.copy(cc).width("200"));
		
		
		EyePanel courseWork = createCourseManagement();
		// cell(1, 4, 2, 2) puts the panel at column 1, row 4, spanning two columns and two rows.
		// It is aligned top-right, so it sits beside the email and brokerage fields rather than
		// below them.
		children.add(courseWork, MigUtil.copy(cc).width("200px").cell(1, 4, 2, 2).alignX("right").alignY("top").wrap());
		
		
		children.addVerticalSep();
		
		// The rendered child is cast to RefView so the filter can restrict the choices to tear
		// sheets.
		RefView tearSheet = (RefView) renderChild(vodel.tearSheet);
		tearSheet.setFilter("tear sheet");
		tearSheet.setBorder(new EyeTitledBorder("Default Tear Sheet"));
		children.add(tearSheet, new CC().gapTop("0:20:40"));
		
		
		HasAccountView.saveOnChange(vodel.labelBox, vodel.description, vodel.tearSheet, vodel.sendEmail, vodel.brokerage, vodel.joinCourse.studentId);
		// indicate data changes that reload home
		reloadHomeOnChange(vodel.brokerage, vodel.labelBox);
	}

	/**
	 * Stacks the two course buttons vertically. Join Course comes first, with an icon and a larger
	 * font; Create Course opens a new CoursePage.
	 */
	private EyePanel createCourseManagement() {
		EyeButton createSection = new EyeButton("Create Course") {
			@Override
			public void actionPerformed(ActionEvent e) {
				NavService.get().goForward(new CoursePage()); }
		};
		EyeButton subscribe = new EyeButton("Join Course") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new JoinCourseDialog().launch(vodel.joinCourse);
			}
		};
		subscribe.setIcon(ImageUtil.getScaledIcon("lib/images/course.png", 25, 25));
		subscribe.setFont(Styles.Fonts.deriveSystem(25));
		
		EyePanel courseWork = new EyePanel(new VerticalLayout(),
				subscribe,
				 createSection
		);
		courseWork.setBorder(new EyeTitledBorder("Course Management"));
		return courseWork;
	}

	/**
	 * The handler only sets a flag. The home view reloads when it is restored, not at the moment
	 * the field changes. The cast requires the home page's widget to be a HoldingView.
	 */
	private void reloadHomeOnChange(FieldVodel... vodels) {
		for (FieldVodel field: vodels) {
			field.addValueChangeHandler(e->{
				HoldingView view = (HoldingView) NavService.get().getHome().getWidget();
				view.reloadOnRestore = true;
				
			});
			
		}
	}

	
	
	
}
