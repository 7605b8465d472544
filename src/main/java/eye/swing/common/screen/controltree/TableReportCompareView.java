package eye.swing.common.screen.controltree;

import eye.vodel.common.graph.TableReportCompareVodel;
import eye.vodel.common.screen.controltree.ControlNode;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the saved reports of the page; the one under the mouse is shown beside
 * the current report.
 */
public class TableReportCompareView extends ControlTreeView<TableReportCompareVodel> {

	@Override
	protected void displayToolTip(ControlNode n) {
		if (toolTipBox == null) {
			return;
		}
		// currentReport leaves its compare-wrapper open for the second report
		String html = vodel.currentReport;
		if (n instanceof TableReportCompareVodel.CompareNode) {
			String other = n.getDescription();
			if (other.contains("<body>")) {
				other = StringUtils.substringBefore(StringUtils.substringAfter(other, "<body>"), "</body>");
			}
			html += "<div class='compare'><h1 class='compare-header'>" + n.getLabel() + "</h1>" + other
					+ "</div>";
		}
		toolTipBox.setText(html + "</div></body></html>");
	}
}
