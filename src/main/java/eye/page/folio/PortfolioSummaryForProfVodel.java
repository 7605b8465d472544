/*
 * Adds a grade field to the portfolio summary. A grade the user enters is saved to the server at
 * once, and the parent page is marked to update when it reloads.
 */
package eye.page.folio;

import eye.page.stock.NavService;
import eye.vodel.FieldVodel;
import eye.vodel.common.DoubleVodel;

/** Like portfolio summary, but with the grade */
public class PortfolioSummaryForProfVodel extends PortfolioSummaryVodel {

	public DoubleVodel grade = add(new DoubleVodel("grade", "Grade"));

	public PortfolioSummaryForProfVodel() {
		grade.labelPos = FieldVodel.LabelPos.Section;
		grade.setLabel("Grade");
		grade.setDefaultContent("Set numeric grade");
		grade.setInstructions("Grade for the portfolio");
		grade.addValueChangeHandler(e -> {
			// Only user edits save; programmatic value changes do not.
			if (e.userInput) {
				PortfolioDataService.get().saveGrade(grade.getValue());
				NavService.get().getParentPage().updateOnReload = true;
			}
		});
	}

}
