package eye.swing.common;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.LazyPanel;
import eye.swing.S;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.common.EyeTableVodel;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * one data slave is tied to one master. it serves as adapter from GUI to vodel/model
 *
 */
public abstract class DataSlave extends EyePanel {
	public final EyeDock dock;
	public String frameTitle;
	// don't update UI, just flag
	public boolean needsUpdate;
	protected EyeBorderPanel content;
	protected boolean inited;
	protected boolean dataInited;
	public boolean DEBUG;

	/**
	 * Any frame with the same title is destroyed first, so a new slave replaces it instead of
	 * adding a duplicate. The dock content is lazy: the first create() triggers an update and
	 * hands back this panel.
	 */
	public DataSlave(final String frameTitle, String icon) {
		setLayout(new BorderLayout());
		this.frameTitle = frameTitle;
		S.docker.destroy(frameTitle);
		dock = S.docker.south(frameTitle, icon, new LazyPanel() {

			@Override
			public JComponent create() {
				triggerUpdate();
				return DataSlave.this;
			}
		});
		dock.view = this;

		dock.setTransient(true);

		String helpText = getSlaveToolTip();
		if (helpText != null) {
			dock.setHelpText(helpText);
		}

		// Activating the frame calls startUpdate(), which rebuilds only if needsUpdate is set;
		// otherwise it just refreshes.
		dock.setDefaultListener(new DockableFrameAdapter() {
			@Override
			public void dockableFrameActivated(DockableFrameEvent e) {
				startUpdate();
			}

			@Override
			public String toString() {
				return "Data Slave updator";
			}
		});
		setUI(ColorService.sexyControlUI.copy());
		dock.setScreenshot(this::configureForScreenshot);
	}

	public void destroy() {
		S.docker.destroy(frameTitle);
	}

	public void display() {
		S.docker.showFrame(frameTitle);
	}

	/**
	 * go through the page var and return its name or formula
	 *
	 * @return
	 */
	public String getReturnLabel() {
		// If set, "score" must be a TermVodel. A CHANGE op whose two children are values, the
		// second numeric, gives e.g. "close return since 30 days"; any other score gives "Return".
		// With no score, a PickFilterPage shows the tickers' date range, and everything else gets
		// "Returns 1 month".
		TermVodel customReturn = (TermVodel) Env.get("score");
		if (customReturn != null) {
			String scoreLabel = "Return";
			if (customReturn.op.equals(Ops.CHANGE)) {
				/*
				 * hard coded op/value pairs
				 */
				TermVodel child = customReturn.getChild(0);
				TermVodel days = customReturn.getChild(1);
				if (child instanceof ValueTermVodel && days instanceof ValueTermVodel) {
					String value = ((ValueTermVodel) child).getValue().toString();
					ValueTermVodel daysV = ((ValueTermVodel) days);
					if (daysV.getValue() instanceof Number) {
						int numDays = ((Number) daysV.getValue()).intValue();
						scoreLabel = value + " return since " + numDays + " days";
					}
				}
			}
			return scoreLabel;

		} else {
			if (Env.getPage() instanceof PickFilterPage) {
				PickFilterPage pickFilter = (PickFilterPage) Env.getPage();
				PickMapVodel tickers = (PickMapVodel) pickFilter.tickers;
				return "<HTML>Returns from  " + DateUtil.format(tickers.range.low.getValue()) + "<br> to " +
						DateUtil.format(tickers.range.high.getValue());
			}
			return "Returns 1 month";
		}
	}

	/**
	 * Does nothing while the dock is unset.
	 */
	public void setOutOfDate(boolean dirty) {
		if (dock != null) {
			dock.setOutOfDate(dirty);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " for " + getVodel().toHandle();
	}

	/**
	 * While the master is not live, this returns without marking anything, so no update stays
	 * pending.
	 */
	public final void triggerUpdate() {
		if (!isMasterLive()) {
			return;
		}
		needsUpdate = true;
		startUpdate();
	}

	protected void config(Callable<String> message) {
		Log.config(message, getCatName());
	}

	protected JComponent configureForScreenshot() {
		return this;
	}

	/**
	 * a data slave can be tied to one or more logging categories
	 *
	 * @return
	 */
	protected abstract String getCatName();

	/**
	 * we can't do analytics on one datapoint
	 *
	 * @return
	 */
	protected int getMinRowsRequired() {
		// With fewer rows than this, startUpdate() shows noResults() instead of updating.
		return 2;
	}

	protected String getSlaveToolTip() {
		return null;
	}

	protected EyeTableModel getSource() {
		return getVodel().getSource();
	}

	protected abstract EyeTableVodel getVodel();

	/**
	 * DO NOT call directly -- should only be called by startUpdate()
	 * <p/>
	 * could be layered viewer, could be simple viewer (JLabel)
	 * <p/>
	 * one approach:
	 * <p/>
	 * now guaranteed to already be removeAll()
	 * <code>
	 * addCenter(content);
	 * </code>
	 *
	 */
	protected abstract void init();

	/**
	 * defer inits until master is live (selected)
	 *
	 * @return
	 */
	protected abstract boolean isMasterLive();

	protected void noResults() {
		JLabel l = new JLabel(ImageUtil.getIcon("lib/images/noResults.png"));
		l.setText("You need at least two data points");
		addCenter(l);
	}

	/**
	 * set up stuff only valid once we have data
	 * usually call update() if this is the case
	 */
	protected void onDataInit() {
		update();
	}

	/**
	 * do nothing unless your slave needs to adjust to map position changes
	 */
	protected void onMapRefresh() {
	}

	/**
	 * slave gets switched to with data already loaded
	 */
	protected void onSwitch() {
	}

	/**
	 * start the ball rolling. will implicitly call init() if necessary
	 */
	protected final void startUpdate() {
		// Skipped while the docker is clearing.
		if (S.docker.clearing) {
			return;
		}

		// After removeAll(), the first run calls init(), which must add its own content. Later
		// runs re-add the saved content, if there is any.
		if (needsUpdate) {
			// our stuff is prepared from last update
			removeAll();

			if (inited) {
				if (content != null) {
					add(content);
				}
			} else {
				inited = true;
				init();
			}

			// Cleared before the row check, so the noResults() path also counts as done.
			needsUpdate = false;
			if (getVodel().getRowCount() < getMinRowsRequired()) {
				noResults();
			} else {
				// The first run with enough rows goes through onDataInit() (which calls update()
				// by default); later runs call update() directly.
				if (!dataInited) {
					dataInited = true;
					config(() -> "Data Init for data minion" + this);
					onDataInit();
				} else {
					// core method
					update();
				}
			}
		}

		refresh();
		/*
		 * call again in case the first refresh came too early
		 */

		new LazyAction() {
			@Override
			public void run() {
				refresh();
			}
		};

		// needsUpdate is already false here after a rebuild, so onSwitch() also runs right after
		// update() whenever more than one row exists.
		if (!needsUpdate && inited && getVodel().getRowCount() > 1) {
			onSwitch();
		}

	}

	protected abstract void update();

	/**
	 * add in Center for whichever layout you have
	 *
	 * @param component
	 */
	private void addCenter(JComponent component) {
		// MigLayout: everything is removed and the component is wrapped to fill 100%.
		// BorderLayout: add() places it in the center. Other layouts are logged and get a plain
		// add().
		LayoutManager mgr = getLayout();
		if (mgr instanceof MigLayout) {
			removeAll();
			EyePanel fill = new EyePanel(new BorderLayout());
			fill.add(component);

			add(fill, new CC().height("100%").width("100%"));
		} else if (mgr instanceof BorderLayout) {
			add(component);
		} else {
			Log.warning(mgr.getClass().getSimpleName() + " does not have an implementation for addCenter");
			add(component);
		}
	}

	public interface IsTableSlave {
		EyeTableWidget getTableWidget();
	}
}
