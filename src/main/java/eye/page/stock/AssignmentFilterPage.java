/*
 * Filter page that inherits all of its behavior unchanged from PickFilterPage.
 */
package eye.page.stock;

public class AssignmentFilterPage extends PickFilterPage {
}
