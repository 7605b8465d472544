/*
 * Parses a "type/new" or "type/new/wizard" string and opens a new-record page of that type,
 * setting the named wizard on it when there is a third segment; any other second segment throws
 * unsupported.
 */
package eye.swing.stock;

import eye.page.stock.EqWizard;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;

public class AccountLauncher {
	
	public void launch(String nameWithSide) {
		final String[] split = nameWithSide.split("/");
		final EyeType type = EyeType.valueOf(split[0]);
		String intern = split[1].trim().intern();
		// The trimmed segment is interned, so the == check against the literal matches on its
		// text.
		if (intern == "new") {
			if (split.length > 2) {
				HasAccountPage newPage = NavService.get().createPage(type);
				String string = split[2];
				EqWizard wiz = EqWizard.valueOf(string);
				newPage.wizard = wiz;
				NavService.get().goForward(newPage);
			}
			else {
				NavService.get().goForward(type);	
			}
			return;
		}
	
		throw ExceptionUtil.throwUnsupported(type);
	}

}
