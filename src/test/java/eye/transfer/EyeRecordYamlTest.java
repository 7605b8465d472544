/*
 * Parses a server answer with the client's YAML loader and checks its id, label and table. It then
 * dumps the record and parses it again, and checks the same values, which shows the round trip
 * keeps them.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import eye.service.ConnectionService;

/** A server answer (YAML with a table appended as a tab-separated block) read and written back through the
 * client's own YAML path. */
class EyeRecordYamlTest {
	/**
	 * Under the marker line, the table block gives a header row and then one tab-separated row per
	 * record. The cell NULL must come back as null.
	 */
	static final String ANSWER = "id: 42\nlabel: Large Cap\ntickers:\n  name: tickers\n  dataType: Table\n"
			+ "  columnNames: [TickerId, Symbol, Close]\n  columnTypes: [Long, String, Price]\n"
			+ "##########tickers##########\nTickerId\tSymbol\tClose\n1\tAAA\t10.5\n2\tBBB\tNULL\n";

	@Test
	void readsAnAnswerAndWritesItBack() {
		EyeRecord record = ConnectionService.getYaml().loadRecord(ANSWER);
		assertTable(record);

		EyeRecord again = ConnectionService.getYaml().loadRecord(ConnectionService.getYaml().dumpRecord(record));
		assertTable(again);
	}

	private static void assertTable(EyeRecord record) {
		assertEquals(42L, record.getId());
		assertEquals("Large Cap", record.getLabel());
		EyeTable table = record.require("tickers");
		table.init();
		assertEquals(2, table.getRowCount());
		assertEquals("BBB", table.getValueAt(1, "Symbol"));
		// Column index 2 is Close, read as a double.
		assertEquals(10.5, table.getDouble(0, 2));
		assertEquals(null, table.getValueAt(1, 2));
	}
}
