/*
 * Builds a developer-only menu whose items are anonymous EyeMenuItem subclasses, each acting
 * through global services when chosen. Which items exist depends on the page Env.getPage() returns
 * while the menu is built. Pick-filter and formula pages get submenus that save or load the
 * current record against another server. The portfolio page gets trade import and export, and
 * pick-filter or stock pages get an id-copy item. The save and load paths point
 * ClientConnectionService at another base URL and restore ClientConnectionService.PLAY_URL in a
 * finally block, so later requests return to the usual server even when the call throws. Several
 * items flip static flags that stay in effect until flipped again.
 */
package eye.swing.menu;

import eye.client.batch.capture.CaptureClientJob;
import eye.client.command.EyeCommandService;
import eye.client.connection.ClientConnectionService;
import eye.client.service.wizard.DataSmokeTestService;
import eye.client.service.wizard.SmokeTestBase;
import eye.client.service.wizard.UISmokeTestService;
import eye.page.folio.PortfolioPage;
import eye.page.stock.EditorDataService;
import eye.page.stock.EditorPage;
import eye.page.stock.FormulaPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.page.stock.StrackPage;
import eye.page.stock.ToolTreeVodel;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ConnectionService.Flavor;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.integration.IBService;
import eye.service.integration.SimBrokerageService;
import eye.simclient.ImportOrdersForTsv;
import eye.swing.ColorService;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.MemoryUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;
import eye.vodel.term.TermVodel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.logging.Level;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** configure debugging */
public class DebugMenu extends EyeMenu {

	/**
	 * constants
	 */
	static int mod = KeyEvent.CTRL_MASK;
	IBService ib;

	/**
	 * Kept as a field so the item's own action can rewrite its label after each toggle.
	 */
	EyeMenuItem toggleSuper;

	public DebugMenu(final PageView pageView) {
		super(getDebugMenuName());
		setMnemonic('d');

		new EyeMenuItem("reload", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				pageView.reload(false);
			}
		}.setMnemonic('r');

		new EyeMenuItem("Clear Services and Reload", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Passing true, rather than the false used by the plain reload item above, is the
				// only difference between the two items.
				pageView.reload(true);
			}
		}.setMnemonic('c');

		// Only these page types get the save and load submenus, because saveToServer and
		// loadFromServer cast the current page to EditorPage.
		if (Env.getPage() instanceof PickFilterPage
				|| Env.getPage() instanceof FormulaPage) {
			saveToOtherServer();
			loadFromOtherServer();
		}

		EyeMenuItem next = new EyeMenuItem("Restyle", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Order matters: styles are re-read first, then a new ColorService replaces the
				// registered one, then the page reloads. Any exception is rethrown unchecked
				// through ExceptionUtil.wrap, since actionPerformed declares none.
				try {
					Styles.init();
					ServiceUtil.replaceService(new ColorService(), true);
					pageView.reload(false);
				} catch (Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		};
		add(next);

		addMinorSeparator();
		EyeMenu menu;
		// Each item sets a fixed frame size in pixels: 1280x720 for video, 1920x1080 for blog, or
		// Sizes.PAGE_WIDTH by Sizes.PAGE_HEIGHT for default.
		add(menu = new EyeMenu("Resize"));
		new EyeMenuItem("Resize for video", menu) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				S.frame.setSize(new Dimension(1280, 720));
			}
		};
		
		new EyeMenuItem("Resize for default", menu) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				S.frame.setSize(new Dimension(Sizes.PAGE_WIDTH, Sizes.PAGE_HEIGHT));
			}
		};

		new EyeMenuItem("Resize for Blog", menu) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				S.frame.setSize(new Dimension(1920, 1080));
			}
		};

		new EyeMenuItem("Report Size", menu) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// No separator follows the width value, so a 1280 by 720 frame reports
				// "width:1280Height:720".
				ServiceEnv.report("width:" + S.frame.getWidth()
						+ "Height:" + S.frame.getHeight());
			}
		};

		if (Env.getPage() instanceof PortfolioPage) {
			new EyeMenuItem("import eye trades", this) {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					ImportOrdersForTsv.importTrades();
				}
			};
			new EyeMenuItem("export trades", this) {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// The current page is read again when the item is clicked, and it need not be
					// the page the menu was built for, so the type is checked again here.
					if (!(Env.getPage() instanceof PortfolioPage)) {
						ServiceEnv.report("Must do export from portfolio page");
					} else {
						ImportOrdersForTsv.exportTrades();
					}
				}				
			};
		}

		String label = Env.getPage().getLabel();
		// The assert only runs with assertions enabled; without them, a null label fails with
		// NullPointerException at contains.
		assert label != null;
		if (label.contains("Operator 101")) {
			new EyeMenuItem("Regenerate example", this) {
				public void actionPerformed(ActionEvent e) {
					// regenExample casts the current page to PickFilterPage, so this item fails
					// with ClassCastException on any other page whose label matches.
					regenExample();
				}
			};
		}

		EyeMenuItem prettyHtml = new EyeMenuItem("Toggle HTML prettyPrint", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// regenExample sets this same flag to true and then to false, so after
					// regenerating an example the flag is false whatever this toggle last set.
					TermVodel.USE_HTML_PRETTY_PRINT = !TermVodel.USE_HTML_PRETTY_PRINT;
				} catch (Throwable e) {
					RenderingService.get().report(e);
				}
			}
		};
		add(prettyHtml);
		
		toggleSuper = new EyeMenuItem("Set super-admin to true", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {

				// The label always shows the negation of the new value, which is what the next
				// click sets. After the first click the mode is true and the label reads "Set
				// super-admin to false".
				AuthService.get().superAdminMode = !AuthService.get().superAdminMode;
				NavService.get().updateWithNotify("Super Admin mode is now " + AuthService.get().superAdminMode);
				toggleSuper.setText("Set super-admin to " + !AuthService.get().superAdminMode);
			}
		};
		
		new EyeMenuItem("Allow all formulas as import", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The flag is only ever set to true; no item in this menu sets it back.
				ToolTreeVodel.INCLUDE_INTERNAL_FORMULAS = true;
				Env.getPage().reload(true);
			}
		};

		new EyeMenuItem("Capture Backtest", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				ImageUtil.clear();
				// The log level of "capture" is raised to CONFIG before the job runs, so messages
				// the debug run logs at that level are kept.
				Log.setLevel("capture", Level.CONFIG);
				new CaptureClientJob().debug();
			}
		};

		new EyeMenuItem("Test Messages", null, this) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				TestMessages.test();
			}
		};

		new EyeMenuItem("Current code being tested", "F2", this) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				currentCode();
			}
		};

		new EyeMenuItem("report on server status", this) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// No start call follows, so constructing the worker must be what schedules
				// doInBackground, where the HTTP request and the report run.
				new PageWorker() {

					String results;

					@Override
					protected void doInBackground() {
						results = ClientConnectionService.get().getHtml(
								"AdminControl/checkStatus");
						ServiceEnv.report(results);
					}
				};
			}
		};

		EyeMenuItem testing2 = new EyeMenuItem("report memory", this) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Allocates a throwaway object and calls System.gc until its weak reference is
				// cleared. This proves at least one collection has run before memory is measured,
				// and the loop keeps going for as long as the object survives.
				Object obj = new Object();
				WeakReference ref = new WeakReference(obj);

				obj = null;
				while (ref.get() != null) {
					System.gc();
				}
				// Two reports are built: one joined with "<br>" for the HTML dialog, and one
				// joined with newlines for the log.
				final String accum = MemoryUtil.memoryReport("<br>");
				Log.info(MemoryUtil.memoryReport("\n "));

				new LazyAction(1000) {
					@Override
					public void run() {
						ServiceEnv.report("<HTML>" + accum.toString());
					}
				};

			}
		};
		
		addSeparator();
		new EyeMenuItem("Launch UI Test", this) {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				SmokeTestBase.launch(UISmokeTestService.class);
			}
		};

		new EyeMenuItem("Reload UI Test Data", this) {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Removing the registered service first keeps the following launch from reusing
				// the old instance.
				ServiceUtil.removeGlobalService(UISmokeTestService.class);
				Log.info("Removed original smoke test");
				SmokeTestBase.launch(UISmokeTestService.class);
			}
		};

		new EyeMenuItem("Launch Data Test", this) {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				SmokeTestBase.launch(DataSmokeTestService.class);
			}
		};

		EyeMenuItem ibConnect = new EyeMenuItem("Connect to IB", this) {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					Transferable transferable = new StringSelection("<IB_PASSWORD>");
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
					
					IBService ib = IBService.get();
					Log.config("start ib", "brokerage");
					// connect() is called only when isReady() is true; otherwise only a config log
					// line is written. Any Throwable goes to RenderingService instead of leaving
					// the event handler.
					if (ib.isReady()) {
						Log.config("IB connect again", "brokerage");
						ib.connect();		
					} else {
						Log.config("IB is not started", "brokerage");
					}
				} catch (Throwable e) {
					RenderingService.get().report(e);
				}
			}
		};
		add(ibConnect);
		
		addMinorSeparator();
		new EyeMenuItem("Add Memory Monitor", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Passes 60 * 1000 = 60000 as the monitor's argument.
				MemoryUtil.addMemoryMonitor(60 * 1000);
			}
		};

		add(testing2);

		addMinorSeparator();
		new EyeMenuItem("<HTML>Toggle Market <br>(null->true->false->null)", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Three-state cycle in which null means no override: each click moves null to
				// true, true to false, then false back to null.
				if (SimBrokerageService.OVERRIDE_MARKET_IS_OPEN == null) {
					SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = true;
					ServiceEnv.report("Market Override set to open");
				} else if (SimBrokerageService.OVERRIDE_MARKET_IS_OPEN == true) {
					SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = false;
					ServiceEnv.report("Market Override set to closed");
				} else {
					SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = null;
					ServiceEnv.report("Market Override removed");
				}
			}
		};

		if (Env.getPage() instanceof PickFilterPage
				|| Env.getPage() instanceof StrackPage) {
			addMinorSeparator();
			new EyeMenuItem("Copy Id to clipboard", this) {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The page type is checked at click time. A stock page copies its ticker, a
					// pick-filter page copies its record id turned into a string, and any other
					// page does nothing.
					if (Env.getPage() instanceof StrackPage) {
						StrackPage page = (StrackPage) Env.getPage();
						ClipboardUtil.copyToClipboard(page.getTicker());
						ServiceEnv.report("Copied " + page.getTicker() + " to clipboard");
					} else if (Env.getPage() instanceof PickFilterPage) {
						PickFilterPage page = (PickFilterPage) Env.getPage();
						ClipboardUtil.copyToClipboard(page.getRecordId() + "");
						ServiceEnv.report("Copied " + page.getRecordId() + " to clipboard");
					}
				}
			};
		}
	}

	/**
	 * The command service is closed, then fetched again through get() before the browser opens its
	 * help page on EyeCommandService.PORT.
	 */
	private static void currentCode() {
        EyeCommandService.get().close();
        EyeCommandService.get();
		BrowserUtil.launch("http://localhost:" + EyeCommandService.PORT + "/commands/help");
	}

	/**
	 * Forms flavor.name() + "-" + prefix + " Debug", where the prefix comes from the user name via
	 * StringUtil.getPrefix with "@". getFlavor() must not return null here, because flavor.name()
	 * is called directly.
	 */
	private static String getDebugMenuName() {
		ConnectionService.Flavor flavor = ConnectionService.get().getFlavor();
		String user = StringUtil.getPrefix(
				ConnectionService.get().getUserName(), "@");
		String name = flavor.name() + "-" + user + " Debug";
		return name;
	}

	/**
	 * Adds five items. A "new copy" item passes wipeId true so the target creates a fresh record,
	 * and an "update" item passes false so the target reuses its stored id. Localhost only has the
	 * new-copy item.
	 */
	protected void saveToOtherServer() {
		EyeMenu menu = new EyeMenu("Save to other");
		final String prodUrl = "https://server.tradingdesk.example/tow/prod/";
		final String testUrl = "https://server.tradingdesk.example/tow/testing/";
		final String localUrl = "http://localhost:9080/";

		new EyeMenuItem("Save New Copy to Production", null, menu) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveToServer(prodUrl, Flavor.prod, true);
			}

		};

		new EyeMenuItem("Update to  Production", null, menu) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveToServer(prodUrl, Flavor.prod, false);
			}

		};

		new EyeMenuItem("Save New Copy to Testing", null, menu) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveToServer(testUrl, Flavor.testing, true);
			}

		};

		new EyeMenuItem("Update to Testing", null, menu) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveToServer(testUrl, Flavor.testing, false);
			}
		};

		new EyeMenuItem("Save New Copy to Local Host", null, menu) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveToServer(localUrl, Flavor.localhost, true);
			}

		};

		add(menu);
	}

	protected void saveToServer(String path, Flavor flavor, boolean wipeId) {
		EditorPage page = (EditorPage) Env.getPage();
		String playUrl = ClientConnectionService.PLAY_URL;
		// Both checks throw UserException before any connection or page state is touched.
		if (page.isNewRecord()) {
			throw new UserException("Must save your strategy locally first", true);
		}
		if (page.isDirty()) {
			throw new UserException("Must have a clean strategy before saving non-locally", true);
		}
		// The local record id is captured so the finally block can put it back after the remote
		// save.
		Long recordId = page.getRecordId();
		try {
			// Set before any request, because this path talks to the server straight from a menu
			// action.
			HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
			
			EyeRecord update = EditorDataService.get().createUpdateRecord();
			// Each target flavor keeps its own remote id in page meta under a key such as
			// "meta-page-id-prod".
			String key = "meta-page-id-" + flavor.name();
			String metaId = (String) page.getMeta(key);
			// A new copy drops the id, so the server assigns one, and takes the local id from the
			// update record, defaulting to 0. An update uses the stored remote id when one exists,
			// and otherwise also drops the id.
			if (wipeId) {
				recordId = update.get("id", 0L);
				update.remove("id");

			} else {
				if (metaId != null) {
					update.setId(Long.parseLong(metaId));
					Log.info("Using id " + metaId + " for saving to " + flavor);
				} else {
					update.remove("id");
				}
			}
			// The update record is built before the URL switch, so its data comes from the current
			// local state; only the save itself goes to path.
			ClientConnectionService.resetUrl(path);

			EyeRecord response = EditorDataService.get().doSave(update);

			String newMeta = response.getId()+"";
			// When a remote id was already stored, the server must answer with that same id.
			assert metaId == null || newMeta.equals(metaId);
			
			// Only the first save to a flavor records the remote id; later updates reuse it.
			if (metaId == null) {
				page.setMeta(key, newMeta);
			}

			ServiceEnv.report("Saved " + page.getLabel());

		} finally {
			// not perfect...
			page.setRecordId(recordId);

			// The finally block restores the usual URL and the local record id, so the page keeps
			// pointing at its local record whether or not the save succeeded.
			ClientConnectionService.resetUrl(playUrl);
			if (recordId > 0) {
				page.setRecordId(recordId);
			}
		}

	}

	/**
	 * Builds only production and testing load items; there is no localhost load item.
	 */
	private void loadFromOtherServer() {
		EyeMenu menu = new EyeMenu("load from other");
		final String prodUrl = "https://server.tradingdesk.example/tow/prod/";
		final String testUrl = "https://server.tradingdesk.example/tow/testing/";

		new EyeMenuItem("load from Production", null, menu) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				loadFromServer(prodUrl, Flavor.prod);
			}

		};

		new EyeMenuItem("load from Testing", null, menu) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				loadFromServer(testUrl, Flavor.testing);
			}
		};

		add(menu);
	}

	private void loadFromServer(String path, Flavor flavor) {
		EditorPage page = (EditorPage) Env.getPage();
		String playUrl = ClientConnectionService.PLAY_URL;
		if (page.isNewRecord()) {
			throw new UserException("Must save your strategy locally first", true);
		}
		if (page.isDirty()) {
			throw new UserException("Must have a clean strategy before saving non-locally", true);
		}

		Long recordId = page.getRecordId();
		try {
			HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
			// page.reload() runs while the connection points at path, so the page's data is
			// fetched from that server before the URL is restored.
			ClientConnectionService.resetUrl(path);
			page.reload();
			ServiceEnv.report("loaded " + page.getLabel());
		} finally {
			// not perfect...

			ClientConnectionService.resetUrl(playUrl);
			if (recordId > 0) {
				page.setRecordId(recordId);
			}
		}

	}

	/**
	 * Rewrites the example table inside the summary description. The table is reused if one
	 * exists, or a white table is appended to the body, and its contents are replaced by one row
	 * holding the pretty-printed filter.
	 */
	private void regenExample() {
		PickFilterPage page = (PickFilterPage) Env.getPage();
		String description = ((PickFilterSummaryVodel) page.summary).description.getValue();
		Document d = Jsoup.parse(description);
		Elements tables = d.getElementsByTag("table");
		// At most one table is expected; with more, only the first is rewritten.
		assert tables.size() < 2;
		Element table = null;
		if (tables.size() > 0) {
			table = tables.first();
		} else {
			table = d.body().appendElement("table").attr("bgcolor", "white");

		}

		// Pretty printing is forced on only around toPrettyString, and is left off afterwards
		// whatever its earlier value.
		TermVodel.USE_HTML_PRETTY_PRINT = true;

		table.addClass("example");
		table.attr("style",
				"background:#fafafa;" + "padding:3px;border:1px solid #cccccc");

		String updated = "<tr><td>"
				+ Env.require("filter").toPrettyString()
				+ "</tr></td>";
		table.html(updated);
		// Only the body's inner HTML is written back, dropping the html and head wrapper that
		// Jsoup.parse adds around a fragment.
		String updatedDesc = d.body().html();
		((PickFilterSummaryVodel) page.summary).description.setValue(updatedDesc,
				true);
		TermVodel.USE_HTML_PRETTY_PRINT = false;
	}
}
