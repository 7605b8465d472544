package eye.service.stock.report;

/** Concrete subclass of TableReportService with no changes */

public class MockTableReportService extends TableReportService {

}
