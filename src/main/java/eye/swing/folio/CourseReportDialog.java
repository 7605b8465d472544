/*
 * Builds a report dialog from a table of students' portfolios. Each row with a positive id becomes
 * both a portfolio ref and a metadata row, and the metadata table goes along with the report
 * request.
 */
package eye.swing.folio;

import eye.page.folio.CourseReportVodel;
import eye.page.stock.EyeRef;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.UserException;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Generate a custom report from all (pre-selected) portfolios
 */
public class CourseReportDialog extends AbstractReportDialog<CourseReportVodel> {

	public EyeTable portfolios;

	public CourseReportDialog(CourseReportVodel vodel, EyeTable portfolios) {
		super(vodel);
		this.portfolios = portfolios;
	}

	protected JComponent createContent() {
		refs = new ArrayList();

		EyeTable metadata = new EyeTable("report-metadata");
		// Metadata rows copy portfolio columns 0 and 1 under email and student_id, while ref
		// labels join columns 0 and 2 with a colon.
		metadata.addColumns("id:Long,email:String, student_id:String");

		for (int row = 0; row < portfolios.getRowCount(); row++) {

			long id = (Long) portfolios.getValueAt(row, "id");

			// Rows with an id of zero or less are skipped; if none remain, createContent throws a
			// user error instead of building the dialog.
			if (id > 0) {

				EyeRef ref = new EyeRef(EyeType.portfolio);
				ref.recordId = id;
				ref.recordLabel = portfolios.getValueAt(row, 0) + ":" + portfolios.getValueAt(row, 2);
				refs.add(ref);
				metadata.addRow(id, portfolios.getValueAt(row, 0), portfolios.getValueAt(row, 1));
			}
		}
		if (refs.size() == 0) {
			throw new UserException(
					"You must have at least one student with a portfolio to run this report",
					true);
		}

		vodel.reportMetadata = metadata;

		createBenchmarkPanel();
		createCustomRefs();
		createOptionPanel();

		return content;
	}
}
