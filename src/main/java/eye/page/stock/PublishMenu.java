/*
 * Builds the Publish menu in constructor order: report creation, blog post, screenshot items with
 * an options submenu, and a REST API link. The report item appears only when the page view is a
 * PickFilterView, and the REST item only on a PickFilterPage; both conditions are checked once,
 * when the menu is built. Items built with this menu as an argument go straight into it, while the
 * REST item and the screenshot submenu are added explicitly.
 */
package eye.page.stock;

import eye.client.connection.ClientConnectionService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.HasAccountMenu;
import eye.util.EncryptUtil;
import eye.util.FileUtil;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

/** Menu for creating reports, blog posts, screenshots and the REST API link. */
public class PublishMenu extends HasAccountMenu {

	public PublishMenu() {
		super("Publish");
		createPublish();
		createWriteBlog();
		createScreenshots();
		createRestAPI();
	}

	protected void createPublish() {
		// The item is built only for a PickFilterView and goes straight into this menu.
		if (getPageView() instanceof PickFilterView)
			new EyeMenuItem("Create Report", null, this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					PublishMenu.this.getPageView().createExporter().init();
				}
			};
	}

	/** Copies to the clipboard a URL through which the saved screener's data can be fetched from the REST API.
	 * The key and the screener id are both encrypted. */
	protected void createRestAPI() {
		if (Env.getPage() instanceof PickFilterPage) {
			EyeMenuItem restAPi = new EyeMenuItem("Publish for Rest API", this) {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// An unsaved screener has no record id, so the user is told to save and
					// nothing is copied.
					Long id = Env.getPage().getRecordId();
					if (id == null) {
						ServiceEnv.report("Screener must be saved");
						return;
					}
					// The screener token is the id and record type name joined by "#". The key
					// joins the user name and password the same way, and both are encrypted before
					// being placed in the URL.
					String screener = id + "#" + Env.getPage().getRecordType().name();
					String key = AuthService.get().getUserName()
							+ "#" + AuthService.get().getPassword();
					key = EncryptUtil.encrypt(key);
					screener = EncryptUtil.encrypt(screener);
					// The URL is the connection address, the RestControl/get path, both encrypted
					// values, date=today and metadata=false.
					String out = ClientConnectionService.get().getAddress() + "RestControl/get?key=" + key +
							"&screener=" + screener + "&date=today&metadata=false";
					ClipboardUtil.copyToClipboard(out);
					ServiceEnv.report(
							"<HTML> The URL used to access your stock screener has been pasted to your clipboard. Use date=today to get the most recent data, otherwise dates must be in the 2000-1-21 format.");
				}
			};
			add(restAPi);
		}
	}

	protected void createScreenshots() {
		// The full-page F7 screenshot is left out on a Mac, while the F8 single-tab screenshot is
		// offered everywhere.
		if (!FileUtil.isMac())
			new EyeMenuItem("Screenshot", "F7", this) {
				@Override
				public void actionPerformed(ActionEvent arg0) {

					SwingRenderingService.get().createPageScreenshot();
				}
			};
		EyeMenuItem screenshotTab = new EyeMenuItem("Screenshot Tab", "F8", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// We are assuming one of the outer frames is active
				S.docker.getActiveFrame().callScreenshot(true);
			}
		};
		screenshotTab.setToolTipText("Screenshot single tab");
		EyeMenu screenshots = new EyeMenu("Screenshot Options");
		new EyeMenuItem("Use Original size", screenshots) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// A null option means screenshots keep the original size.
				SwingRenderingService.get().screenshotOptions = null;
			}
		};
		new EyeMenuItem("Use High Resolution", screenshots) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Each size item sets the shared screenshotOptions used by the later screenshots.
				SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.highRes;
			}
		};
		new EyeMenuItem("Use Blog Size(900px width)", screenshots) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.blog;
			}
		};
		new EyeMenuItem("Use Medium Size(600px width)", screenshots) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.medium;
			}
		};
		new EyeMenuItem("Use Small Size(400px width)", screenshots) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.small;
			}
		};

		add(screenshots);
	}

	private void createWriteBlog() {
		new EyeMenuItem("Write a blog post", null, this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Logs into the website and opens its new-post page.
				ClientConnectionService.get().websiteLogin("wp-admin/post-new.php");
			}
		};

	}

}
