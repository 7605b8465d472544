package eye.util;

/** A view that can be published as html */
public interface HasHtmlModel {
	/**
	 * The html that publishing this view produces.
	 */
	public String toHtml();
}
