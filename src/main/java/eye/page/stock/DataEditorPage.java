/*
 * Adds a tear-sheet reference and a Cuz plot model to an editor page. createVodel is final and
 * fixes the order: the tear sheet first, then the inherited vodels, then the CuzVodel built from
 * strategy. loadTearSheet waits for NavService's pending work to fill an empty tear sheet with the
 * user's default, and resetCuz rebuilds the Cuz trees from the strategy.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.transfer.EyeType;
import eye.vodel.term.PageSummaryVodel;

public abstract class DataEditorPage<P extends PageSummaryVodel> extends EditorPage<P> {

	public static String TEAR_SHEET = "tearSheet";
	public CuzVodel cuz;
	public RefVodel tearSheet;

	protected void createTearSheet() {
		// anonymous subclass so the tear sheet is not tied to the record
		tearSheet = add(new RefVodel("tearSheet", EyeType.macro) {
			@Override
			public boolean isTiedToRecord() {
				return false;
			}
		});
		tearSheet.setDefaultContent("Set tear sheet");
		tearSheet.setLabel("tear sheet");
	}

	@Override
	protected final void createVodel() {
		createTearSheet();

		super.createVodel();
		cuz = add(new CuzVodel(strategy));
	}

	protected void loadTearSheet() {
		NavService.get().addPending(() -> {
			assert NavService.get().refs != null;
			// check for NULL user tear sheet
			if (tearSheet.isEmpty())
				tearSheet.setValue(EqClientAuthService.get().getUserTearSheet(),
						false);
			assert tearSheet.getValue() != null;
		});
	}

	protected void resetCuz() {
		cuz.loadFromRoot(strategy);
	}

}
