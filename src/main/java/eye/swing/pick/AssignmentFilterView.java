/*
 * Specializes the pick filter view for assignment filter pages, adding nothing of its own.
 */
package eye.swing.pick;

import eye.page.stock.AssignmentFilterPage;

public class AssignmentFilterView extends PickFilterView<AssignmentFilterPage> {
}
