package eye.util.swing;

import eye.EyeWiki;
import eye.client.service.wizard.WalkthroughService;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.HtmlUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

public class BrowserUtil {

	/**
	 * Both checks run only with assertions enabled, so HtmlUtil.exists is called only then.
	 */
	public static void assertGoodUrl(String address) {
		assert address.contains("localhost") || address.contains("http") || address.contains("file") : address
		+ " is malformed";
		assert HtmlUtil.exists(address) : address
		+ " does not exist";
	}
	
	
	/**
	 * The context is evaluated only when an assertion fails, to build its message.
	 */
	public static void assertGoodUrl(String address, Callable<String> context) {
		assert address
		.contains("localhost") || address.contains("http") || address.contains("file") : ExceptionUtil.extractMessage(context) + " -> url:" +address;

		assert HtmlUtil.exists(address) : ExceptionUtil.extractMessage(context) + " -> url:" +address;
	}
	/**
	 * Link to an eye internal screener
	 * @param href
	 */
	public static void browseToInternalLink(String href, EyeType eyeType) {
		System.out.println("Browsing to internal link:" + href);
		String idRef = href.substring(href.indexOf(eyeType.getUrlSafeLabel()),
				href.indexOf("-link"));
		idRef = idRef.substring(href.indexOf("-") + 1);
		// Throws NumberFormatException when the extracted text is not a number.
		Long id = Long.parseLong(idRef);
		LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(id, eyeType);
		if (node == null) {
				
			if (Env.get() != null && AuthService.get() != null && AuthService.isAdminUser()) {
				// admins can still open a node that is not known locally
				node = new LoadTreeVodel.LoadNode("fake", "imported strategy", "fake", id, eyeType);
				NavService.get().goForward(node);
				
			} else {
				ServiceEnv
				.report("Sorry, we couldn't find the screener with id " + id);
			}
		} else {
			NavService.get().goForward(node);
		}
	}

	/**
	 * Handles ALL link types: internal link, helpref, http, etc...
	 * 
	 * Anything else is treated as a wiki page
	 * @param href
	 */
	public static void clickOnLink(String href) {
		// Order matters: internal links first, then http links (walkthrough, backtest, else
		// browser), then programRef. Anything else except killtask links opens as a wiki page.
		EyeType isNav = EyeType.getInternalLinkType( href);
		if (isNav != null ) {
			BrowserUtil.browseToInternalLink( href, isNav);
		} else if (href.startsWith("http")) {
			if (href.contains("walkthrough.docs.google.com")) {
				WalkthroughService.get().handleWalkthroughUrl(href);			
			} else if (href.contains("backtest")) {
				S.docker.showUrl(href);
			} else {
				launch(href);
			}
		} else if (href.startsWith("programRef")) {
			S.root.launch(StringUtil
					.substring(href, "programRef", null));

		} else if (!href.contains("killtask?")) {
			// no wiki support for killtask link.
			BrowserUtil.launchWiki(href);
		}
	}

	public static void launch(String urlText) {
		if (urlText.contains("</p>") && urlText.startsWith("http")) {
			// shouldnt have p for http
			urlText = "http://" + urlText.substring(urlText.indexOf("//") + 2).replace("</p>", "");
		}
		
		if (urlText.startsWith("http") || urlText.startsWith("file:")) {
			// Throws IllegalArgumentException if the text is not a valid URI.
			URI url = URI.create(urlText);
			Log.config("Launch:"+ urlText,"browser");
			// When no browser can be opened, the URL is copied to the clipboard and the user is
			// told.
			if (!LaunchUtil.browse( url )) {
				ClipboardUtil.copyToClipboard(urlText);
				ServiceEnv.report("<HTML> We can't automatically launch your <a href='"
						+ url + "'>url</a> so we've copied it to your clipboard instead");
			}
				
		} else if (urlText.startsWith("programRef")) {
			S.root.launch(StringUtil
					.substring(urlText, "programRef", null));
		} else {
			// treat as a wiki page
			BrowserUtil.launchWiki(urlText);
		}

	}

	/*
	 * Launches the url with Java Web Start, falling back to the browser
	 */
	public static void launchWebStart(String url) {

		// Any IOException while starting javaws falls back to the normal launch path.
		try {
			Runtime.getRuntime().exec(
					new String[] { "javaws", "-system", url });
		} catch (IOException e1) {
			Log.warning(e1);
			launch(url);
		}
	}

	/**
	 * Launches the given wiki page
	 * 
	 * @param wikiPage
	 */
	public static void launchWiki(String wikiPage) {
		String url = EyeWiki.getPage(wikiPage);
		launch(url);
	}
	

	/**
	 * Open dir in platform appropriate manner, using Desktop.
	 * 
	 * @param fileText
	 */
	public static void openDir(String fileText) {
		File f = new File(fileText);
		// Does nothing when Desktop is unsupported; an IOException is rethrown wrapped.
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().open( f);						
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}
		} 
	}
	
	
	
	
	/**
	 * Example: a non-breaking space, which String.trim keeps, becomes a plain space and is then
	 * trimmed.
	 */
	public static String trim(String key) {
		// normalize all space characters to plain spaces, then trim
		return key.replaceAll("\\p{javaSpaceChar}", " ").trim();
	}

}
