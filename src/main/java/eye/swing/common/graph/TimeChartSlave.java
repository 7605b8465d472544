/*
 * Base for panels that follow a time chart view's data. They listen to the view's source table and
 * to vodel refreshes, mark themselves as needing an update, and, while their dock is showing,
 * schedule startUpdate through a LazyAction.
 */
package eye.swing.common.graph;

import eye.client.yaml.TimeTableModel;
import eye.swing.LazyAction;
import eye.swing.common.DataSlave;
import eye.swing.widget.EyePanel;
import eye.vodel.common.graph.TimeChartVodel;

import javax.swing.JComponent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public abstract class TimeChartSlave extends DataSlave implements TableModelListener {
	
	protected TimeChartView view;
	protected EyePanel sharedWrapper;
	
	protected TimeChartSlave(final TimeChartView view, String frameTitle, String frameIcon) {
		super(frameTitle, frameIcon);
		this.view = view;
		
		// Each refresh calls ensureTableListener again, so a source that was null at construction
		// gets the listener once it exists.
		getVodel().addVodelRefreshHandler(event -> {
			config( () -> this + "  refresh");
			ensureTableListener();
			checkForUpdate();				
		});
		
		ensureTableListener();

	}
	
	@Override
	public JComponent configureForScreenshot() {		
		return this;
	}


	@Override
	protected void init() {
	}
	

	
	/** 
	 * this slave is always live when the master is live.
	 * concrete classes might override
	 */
	@Override
	public boolean isMasterLive() {
		return view.vodel.isLive();
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		checkForUpdate();		
	}

	@Override
	protected String getCatName() {
		return "chart";
	}
	
	protected TimeTableModel getModel() {
		return getVodel().getSource();
	}
	
	@Override
	protected TimeChartVodel getVodel() {
		return view.getVodel();
	}
	
	/**
	 * Moves the view's shared component into this slave's wrapper; a Swing component can have only
	 * one parent.
	 */
	@Override
	protected void onSwitch() {
		if (sharedWrapper != null) {
			sharedWrapper.removeAll();
			sharedWrapper.add(view.shared);
		}
	}

	
	private void checkForUpdate() {
		// Set even when the dock is hidden, so the change is recorded. The deferred update is
		// skipped if the dock is hidden by the time it runs.
		this.needsUpdate = true;

		if (this.dock.isShowing()) {
			config( () -> this + "  table update");
			new LazyAction() {	
				@Override
				public void run() {
					//the dock may have been hidden before this runs
					if (dock.isShowing()) {
						startUpdate();
					}				
				}
			};
		}
	}
	
	private void ensureTableListener() {
		if (view.vodel.getSource() != null) {
			view.vodel.getSource().ensureTableModelListenerIsAdded(this);		
		}
	}

}
