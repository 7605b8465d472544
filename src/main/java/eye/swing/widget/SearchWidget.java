/*
 * A JIDE quick filter text field for filtering table rows, which attaches a NavigationHandler to
 * its text field. The handler's up hook is overridden as a no-op, so the Up arrow does nothing.
 * The constructor taking a model and columns also turns on the object converter manager used when
 * matching values.
 */
package eye.swing.widget;

import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;

import eye.transfer.EyeTableModel;

import javax.swing.JTextField;
import javax.swing.table.TableModel;

public class SearchWidget extends QuickTableFilterField {

	public SearchWidget() {
		super();
		init();
	}

	public SearchWidget(EyeTableModel tableModel, int[] filteredColumns) {
		super(tableModel, filteredColumns);
		init();
		setObjectConverterManagerEnabled(true);
		// Checked only when assertions are enabled.
		assert isObjectConverterManagerEnabled();
	}
	
	@Override
	protected IFilterableTableModel createFilterableTableModel(TableModel model) {
		// Returns the filter model from the superclass as is.
		IFilterableTableModel filter = super.createFilterableTableModel(model);
		return filter;
	}

	private void init() {
		JTextField f = getTextField();
		// The handler registers its key listener on the text field in its constructor, so it needs
		// no reference kept.
		new NavigationHandler(f) {
			
			@Override
			public void up() {
			}
			
		};
	}

}
