/*
 * Names the wizard a page belongs to; reload and newInstance carry it over.
 */
package eye.page.stock;

public enum EqWizard {

	Finder, Monitor, Segment, Develop, Learn

}
