/*
 * Shows the server's backtest table as a read-only list. Each row displays as its label; when its
 * status is error, the label becomes a heading followed by that backtest's error text.
 */
package eye.vodel.backtest;

import eye.EyeConstants;
import eye.service.stock.BacktestService;
import eye.transfer.EyeData;
import eye.vodel.common.TableVodel;

public class BacktestListVodel extends TableVodel {
	{
		setLocal(false);
		setReadOnly(true);
	}

	public BacktestListVodel() {
		super(EyeConstants.BACKTEST_TABLE_NAME);
	}

	public String getError(String label) {
		// The error texts live in an "errors" record on the table, keyed by backtest label.
		EyeData errors = (EyeData) getTable().require("errors");
		return (String) errors.require(label);
	}

	@Override
	public String getValueAsHtml() {
		BacktestService.Status value2 = BacktestService.Status.valueOf((String) getValue("status"));
		String id = (String) getValue("label");
		if (value2 == BacktestService.Status.error) {
			id = "<HTML><h3>" + id + "</h3>" + getError(id);
		}
		return id;
	}

}
