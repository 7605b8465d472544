package eye.util;

import org.jsoup.Jsoup;

/**
 * The message passes through Jsoup, which stores a full normalized HTML document.
 */
public class RenderHtmlException extends UserException {

	public RenderHtmlException(String message) {
		super(Jsoup.parse(message).toString(), true);
	}

	
}
