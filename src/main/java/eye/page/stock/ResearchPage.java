/*
 * A stock pick page that adds nothing to StockPickPage.
 */
package eye.page.stock;

@SuppressWarnings("serial")
public class ResearchPage extends StockPickPage {
}
