/*
 * A breadcrumb link to a page: page constructors keep the page as target and label it with the
 * page label and record type, the string constructor leaves target null, and restore has the
 * target's crumbs go back to another link's page.
 */
package eye.vodel.common.screen;

import eye.util.StringUtil;
import eye.vodel.Vodel;
import eye.vodel.page.PageVodel;

public class PageLinkVodel extends Vodel {

	public PageVodel target;

	public PageLinkVodel(PageVodel page) {
		this(page, true);
	}

	public PageLinkVodel(PageVodel page, boolean isLocal) {
		setLocal(isLocal);
		target = page;
		assert page.getLabel() != null : page + " has no label";
		setToolTip(page.getLabel());
		String type = page.getRecordType().label();
		// The type is appended only when the label does not already end with it, so it never
		// appears twice.
		if (page.getLabel().endsWith(type)) {
			setLabel(page.getLabel());
		} else {
			setLabel(page.getLabel() + " " + type);
		}
	}

	public PageLinkVodel(String label) {
		setLabel(label);
		setName(label);
		target = null;

	}

	public void restore(PageLinkVodel from) {
		target.crumbs.goBackTo(from.target);
	}

	/**
	 * Trims the label at ":" and shortens it to 20 characters plus "...".
	 */
	@Override
	public void setLabel(String label) {
		label = StringUtil.substring(label, ":", null);
		// A 25-character label becomes its first 20 characters plus "...".
		if (label.length() > 20) {
			label = label.substring(0, 20) + "...";
		}
		super.setLabel(label);
	}

	@Override
	public String toString() {
		return "Page link to " + getLabel();
	}

}
