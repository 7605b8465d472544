/*
 * Column feature that writes an HTML link to a per-period report file, e.g. time code "7" links to
 * report7.html. Setup runs once, so the column name and label come from the first data passed in.
 */
package eye.swing.pick.capture.feature;

import eye.transfer.EyeType;
import eye.util.DateUtil;

import java.util.Date;

public class ReportFeature  extends  CaptureFeature {


	@Override
	public String addEntry() {
		Date to = cur.requireDate("to");
		Date from = cur.requireDate("from");
		return  ("<a href='report" + timeCode + ".html'> report " + 
			DateUtil.format(to,from) + "</a>");
	}

	@Override
	protected void setup() {
		
		Date to = cur.requireDate("to");
		Date from = cur.requireDate("from");
	
		setName("report"+timeCode);
		setLabel(DateUtil.format(to, from) + ":" + "report"+timeCode);
		type = EyeType.String;
		this.description = "Report on backtest for the given time period";
	}
	
}
