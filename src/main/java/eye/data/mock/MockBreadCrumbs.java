/*
 * Sets up a demonstration bread crumb trail on a page and supplies the small pages its links open.
 * addMockData stores the page in a static field and, only when the page's crumbs are empty, adds
 * link A, a Dummy link, then B and C. Each MockBreadPage shows a button that navigates back to
 * that stored page.
 */
package eye.data.mock;

import eye.page.SwingPage;
import eye.transfer.EyeType;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.common.screen.SectionVodel;
import eye.vodel.page.PageVodel;

public class MockBreadCrumbs {

	public  static PageVodel breadCrumbsPage;                // saved once opened.
	public static PageLinkVodel crumbC;
	public  static PageLinkVodel crumbB;
	public  static PageLinkVodel crumbA;

	
	public static void addMockData(PageVodel newPage) {
		breadCrumbsPage = newPage;
		BreadCrumbsVodel crumbs = breadCrumbsPage.crumbs;
		// The empty check keeps repeated calls from adding the links twice, though the page is
		// stored either way.
		if (crumbs.getChildCount() == 0) {
			crumbs.setLabel("Bread Nav Visuals");
			crumbA = create("A");
			crumbB = create("B");
			crumbC = create("C");
			crumbs.add(crumbA);
			crumbs.add(new PageLinkVodel("Dummy"));
			crumbs.add(crumbB);
			crumbs.add(crumbC);
		}
	}
	
	/**
	 * Each link gets its own new page, named after the crumb.
	 */
	private static PageLinkVodel create(String name) {
		MockBreadPage page = new MockBreadPage();
		page.setName(name);
		page.setLabel(name + " page");
		PageLinkVodel cur = new PageLinkVodel(page);
		return cur;
	}

	/** Test page for the bread crumb demo.
	 */
	public static class MockBreadPage extends SwingPage {

		@Override
		public EyeType getRecordType() {
			return EyeType.visuals;
		}

		@Override
		protected void createVodel() {
			String name = getName();
			setLabel(name + " Current Page");
			SectionVodel section = new SectionVodel();
			PageLinkVodel cur = new PageLinkVodel(this);
			cur.setName(name);
			cur.setLabel(name);
			ButtonVodel goBack = new ButtonVodel(name + " button, go back to original page");
			goBack.addClickVodelHandler(e->crumbs.goForwardTo(MockBreadCrumbs.breadCrumbsPage));
			TextBoxVodel text = new TextBoxVodel(" stateful button");
			text.setValue("Random Value", false);
			section.add(goBack);
			section.add(text);
			add(section);
		}		
	}
	
}
