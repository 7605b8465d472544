/*
 * Builds a demonstration time chart by parsing a bundled YAML resource. It then loads that
 * resource's TimeChart table into a new chart vodel whose start and end dates are both the current
 * pure date.
 */
package eye.data.mock;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.TimeChartDatum;
import eye.service.ConnectionService;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.InputStreamUtil;
import eye.vodel.common.graph.TimeChartVodel;

public class MockTimeChart {

	public static TimeChartVodel createTimeChart() {
		return createYamlTimeChart();
	}


	public static TimeChartVodel createYamlTimeChart() {
		TimeChartVodel vodel = TimeChartVodel.createGraph("example", "My Example", DateUtil.getPureDate(), DateUtil.getPureDate());
		vodel.xLabel = "Example numeric axis";
		vodel.yLabel = "Example time axis";
		vodel.setLabel("Mock Time Chart");
		vodel.setName("mockTimeChart");
		TimeChartDatum datum = new TimeChartDatum();
		String yamlText = InputStreamUtil.loadResource("MockTimeChartData.txt");
		HasAccountDataService.get();
		// The parsed YAML is looked up by key, and the TimeChart entry must be an EyeTable or the
		// cast fails.
		EyeTable table = (EyeTable) ConnectionService.loadYaml(yamlText).get("TimeChart");
		datum.load(vodel, table);
		return vodel;
	}




} // End of File
