/*
 * Builds FIXML order messages from a RequestOrder for one fixed account. The constructor creates a
 * single XML document with a FIXML root. Each createOrder call appends an Order element carrying
 * side, time-in-force and type attributes plus Instrmt and OrdQty children, then serializes the
 * whole document. Because that document is kept, a second call on the same instance returns text
 * holding both orders.
 */
package eye.service.integration;

import eye.util.ExceptionUtil;
import eye.util.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TradeKingDoc {
	private Document doc;
	final private String account;
	final private Element root;
	public TradeKingDoc(String account) {
		this.account = account;
		root = createDoc();
	}
	public static void main(String ...arg) {
	}
	public String createOrder(RequestOrder eyeOrder) {
		
		String ticker = eyeOrder.ticker;
		// The cast drops any fraction, e.g. 10.9 becomes 10.
		int quantity = (int) eyeOrder.getQuantity();
		
		Element order = doc.createElement("Order");
		
		order.setAttribute("Acct", account);
		String side;
		// Only Buy, Cover, BuyShort and Sell are accepted; any other type throws before the Order
		// is appended. Cover alone also sets AcctTyp.
		switch (eyeOrder.getOrderType()) {
			case Buy :
				side = "1";
				break;
			case Cover :
			order.setAttribute("AcctTyp", "5");
				side = "1";
				break;
			case BuyShort :
				side = "5";
				break;
			case Sell :
				side = "2";
				break;
			default :
				throw ExceptionUtil.throwUnsupported(eyeOrder.getOrderType());
		}
		order.setAttribute("Side", side);
		// A positive limit makes a limit order with Px, e.g. limit 12.5 gives Px="12.5". Zero or a
		// negative limit omits Px.
		if (eyeOrder.limit >0 ) {
			order.setAttribute("TmInForce", "1");
			order.setAttribute("Px",   eyeOrder.limit+"");
			order.setAttribute("Typ", "2");
		} else {
			order.setAttribute("TmInForce", "0");
			order.setAttribute("Typ", "1");			
		}
		root.appendChild(order);
		createTicker(ticker, order);
		createQuant(quantity, order);

		String result = XmlUtil.toString(doc);
		return result;
	}
	private Element createDoc() {
		 doc = XmlUtil.create(); 
		Element e = doc.createElement("FIXML");
		e.setAttribute("xmlns", "http://www.fixprotocol.org/FIXML-5-0-SP2");
		doc.appendChild(e);
		return e;
	}
	private void createQuant(int quant, Element order) {
		Element instr = doc.createElement("OrdQty");
		instr.setAttribute("Qty", quant+"");
		order.appendChild(instr);
	}
	private void createTicker(String ticker, Element order) {
		Element instr = doc.createElement("Instrmt");
		instr.setAttribute("SecTyp", "CS");
		instr.setAttribute("Sym", ticker);

		order.appendChild(instr);
	}
}
