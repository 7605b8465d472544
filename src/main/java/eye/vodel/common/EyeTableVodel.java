/*
 * Abstract field wrapping a table model that subclasses build from a table through createModel.
 * Row count and table lookups return 0 or null when no model is set. setTable swaps the model and
 * kills the old one later through a LazyAction.
 */
package eye.vodel.common;

import eye.swing.LazyAction;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.charactoristic.HasDataSource;
import eye.util.logging.Log;
import eye.vodel.DataVodel;

import java.util.concurrent.Callable;

public abstract class EyeTableVodel extends DataVodel implements HasDataSource<EyeTableModel> {

	protected EyeTableModel source;
	
	/**
	 * Requires setTable to have installed a model.
	 */
	public int findColumn(final String name) {
		return source.findColumn(name);
	}

	public final int getRowCount() {
		if (source == null) {
			return 0;
		}
		return source.getRowCount();
	}

	public EyeTableModel getSource() {
		return source;
	}

	public final EyeTable getTable() {
		if (source == null) {
			return null;
		}
		return source.getTable();
	}

	@Override
	public void populate(final String toParse) {
	}

	/**
	 * Replaces the model with one for the given table; the old model is killed a little later.
	 * 
	 * @param table
	 */
	public void setTable(final EyeTable table) {
		// Passing null clears the model. Passing the table the current model already wraps returns
		// at once, and the current model is not killed.
		final EyeTableModel oldSource = source;
		if (table == null) {
			source = null;
		} else {
			if ((source != null) && (table == source.getTable())) {
				config(() ->"Skipping setting source, as it already is there");
				return;
			}
			source = createModel(table);
		}
		config(() ->"Set source to " + (source == null ? null : source.toHandle()));
		// The old model is killed from a LazyAction created with 1000, not immediately.
		if (oldSource != null) {
			new LazyAction(1000) {

				@Override
				public void run() {
					oldSource.kill();
				}
			};
		}
	}
	 
	@Override
	public void toPrettyString(final String prefix, final StringBuilder accum) {
		super.toPrettyString(prefix, accum);
		if (source != null) {
			source.toPrettyString(prefix + " ", accum);
		}
	}

	@Override
	protected void config(final Callable<String> called) {
		Log.config(called, "table");
	}

	abstract protected EyeTableModel createModel(EyeTable eyeTable) ;

}
