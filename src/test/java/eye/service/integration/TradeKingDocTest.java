package eye.service.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A plain buy becomes a FIXML order of Side=1 alone; AcctTyp=5 would make it a buy to cover. */
class TradeKingDocTest {

	@Test
	void plainBuyCarriesSideOneWithoutAccountType() {
		// The mock order is a plain buy of GE, as the Sym check below expects.
		String xml = new TradeKingDoc("12345").createOrder((RequestOrder) RequestOrder.createMock());
		assertTrue(xml.contains("Side=\"1\"") && xml.contains("Sym=\"GE\""), xml);
		// AcctTyp must be absent altogether, not merely other than 5.
		assertFalse(xml.contains("AcctTyp"), xml);
	}
}
