package eye.vodel.common.screen;

import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.util.logging.Log;
import eye.vodel.HasValueVodel;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Bread crumb trail for a page: read-only, local, and its children may only be page links. The
 * value is the crumb the user just selected.
 */
public class BreadCrumbsVodel extends HasValueVodel<PageLinkVodel> {

	public BreadCrumbsVodel() {
		setReadOnly(true);
		setLocal(true);
	}

	@Override
	public void add(int index, Vodel newChild) {
		assert newChild instanceof PageLinkVodel;
		super.add(index, newChild);
	}

	/**
	 * Initialize myself with copies of the links from another page's bread crumbs.
	 *
	 * @param sibling
	 */
	public void copyFrom(PageVodel sibling) {
		setLinks(sibling.crumbs.getChildren());
	}

	/**
	 * The link is named after the page plus "Crumb" and appended as the newest, deepest crumb.
	 */
	public PageLinkVodel create(PageVodel content) {
		PageLinkVodel cur = new PageLinkVodel(content, true);
		assert content.getLabel() != null;
		cur.setName(content.getName() + "Crumb");
		add(cur);
		return cur;
	}
	/**
	 * A pending link has no target page, so selecting it does not navigate.
	 */
	public PageLinkVodel createPending(String name) {
		PageLinkVodel cur = new PageLinkVodel(name );
		cur.setLabel(name);
		add(cur);
		return cur;
	}


	@Override
	public Children<PageLinkVodel> getChildren() {
		return super.getChildren();
	}

	/**
	 * The last crumb points at the page directly above the current one.
	 */
	public PageVodel getParentPage() {
		PageLinkVodel child = (PageLinkVodel) getLastChild();
		return child.target;
	}

	public void goBack() {
		PageLinkVodel child = (PageLinkVodel) getLastChild();
		goBackTo(child.target);
	}

	/**
	 * Called by a PageLink from crumbs.
	 *
	 * @param parentPage
	 */
	public void goBackTo(PageVodel parentPage) {
		// Walks the crumbs in order and collects those before the match. The target page then gets
		// that prefix, copied, as its own crumbs.
		try {
			List<PageLinkVodel> prefix = new ArrayList<PageLinkVodel>();
			for (PageLinkVodel child : getChildren()) {
				if (child.target == parentPage) {
					parentPage.crumbs.setLinks(prefix);
					// A dead page cannot be restored or run, so the user is sent home instead.
					if (!parentPage.isLive()) {
						Log.severe(new RuntimeException(
								"How did " + parentPage + " becaome dead?"));

						NavService.get().goHome();
						return;
					}
					if (parentPage.isRendered()) {
						Env.restorePage(parentPage);
						return;
					} else {
						parentPage.run();
						return;
					}

				}
				prefix.add(child);
			}

		} catch (Throwable e) {
			Log.severe(e);
			Env.restorePage(parentPage);
			RenderingService.get().report(e);
			return;
		}
		// This is outside the try, so a page missing from the trail always reaches the caller as
		// an exception.
		throw new IllegalStateException(parentPage + "was not in my list("
				+ getChildren()
				+ ") why was I asked to configure it?");
	}

	/**
	 * Navigates forward to the given page, restoring it if it is already rendered,
	 * otherwise running it with the current crumbs plus a link to the current page.
	 *
	 * @param childPage
	 */
	public boolean goForwardTo(PageVodel childPage) {
		// The target must be a HasAccountPage; any other page fails this cast before navigation
		// starts.
		HasAccountPage child = (HasAccountPage) childPage;
		if (childPage.isRendered()) {
			Env.get().mothballPage();
			Env.restorePage(child);
			return true;
		}
		//need to generate page into memory - but first clone the bread crumb
		ArrayList<PageLinkVodel> accum = new ArrayList<PageLinkVodel>();
		for (PageLinkVodel link : getChildren()) {
			accum.add((PageLinkVodel) link.copy());
		}
		// The current page becomes the last crumb, so it is the new page's parent.
		PageLinkVodel parentLink = new PageLinkVodel(Env.getPage(), true);
		accum.add(parentLink);
		// The current page is read before mothballPage is called.
		HasAccountPage parent = (HasAccountPage) Env.getPage();

		Env.get().mothballPage();
		return goForward(child, parent, accum);
	}

	public void goForwardTo(PageVodel vodel, Long id) {
		vodel.setRecordId(id);
		goForwardTo(vodel);
	}

	/**
	 * Only page links can be children of this.
	 */
	@Override
	public boolean isAllowed(Vodel v) {
		return v instanceof PageLinkVodel;
	}

	@Override
	public void populate(String toParse) {
		//NoOp
	}

	/**
	 * The trail is reset to the home page alone. Both the source page and home are passed to
	 * killPages before the child runs.
	 */
	public void teleportTo(HasAccountPage childPage) {
		HasAccountPage source = (HasAccountPage) Env.getPage();
		assert !source.isHomeFor(childPage);
		HasAccountPage home = NavService.get().getHome();
		ArrayList links = new ArrayList<>();
		links.add(new PageLinkVodel(home, true));
		Env.killPages(source, home);
		goForward(childPage, home, links);

	}

	public void updateOnReload() {
		for (PageLinkVodel crumb : getChildren()) {
			crumb.target.updateOnReload = true;
		}
		NavService.get().ensureHome();
	}

	/**
	 * This is done after all fields are generated. Selecting a crumb clears the
	 * selection and goes back to that crumb's page.
	 */
	@Override
	protected boolean beginNormalize() {
		super.beginNormalize();
		// The selection is cleared at once, so the crumb never stays selected. Navigation waits
		// until the current page agrees it may be left.
		addValueChangeHandler(e ->
		{
			if (!isLive()) {
				assert false : "BreadCrums should not be dead when being normalized";
				return;
			}
			PageLinkVodel target = getValue();
			setValue(null,false);
			//can't see how this would occur, but just in case...
			if (target == null || target.target == null)
				return;
			Env.getPage().canLeavePage(() -> goBackTo(target.target));

		});
		return true;
	}

	/**
	 * Returns false if the child fails to run; the parent is restored and the error is reported
	 * lazily.
	 */
	protected boolean goForward(HasAccountPage childPage, HasAccountPage parent, ArrayList links) {
		childPage.crumbs.setLinks(links);
		try {
			childPage.run();
			return true;
		} catch (Throwable e) {
			Log.warning(e);

			parent.doRestore();
			RenderingService.get().lazyReport(e);
			return false;

		}
	}

	/**
	 * Set the links in the new vodel that is now going to become the new parent.
	 * Copy them.
	 *
	 * @param crumbs
	 */
	private void setLinks(Iterable<PageLinkVodel> crumbs) {
		// Existing crumbs are dropped first. Copies of the given links are then added in the same
		// order.
		getChildren().removeAll(false);
		for (PageLinkVodel crumb : crumbs) {
			PageLinkVodel child = (PageLinkVodel) crumb.copy();
			add(child);
		}
	}

}
