/*
 * Optional global service that loads tips as wizard pages, shuffles them unless testing, and steps
 * through them in a loop. The panel calls gotoNext or gotoPrevious, then getHtml for the current
 * page.
 */
package eye.client.service.wizard;

import eye.EyeInfo;
import eye.service.ServiceUtil;

import java.util.Collections;

public class TipRotatorService extends WizardBase {

	public TipRotatorService() {
		setGlobalService(true);
		optionalService = true;
	}

	
	public static TipRotatorService get(){
		return ServiceUtil.requireService(TipRotatorService.class);
	}
	
	public static String getHtml() {
		return get().data.get(get().index).html;
	}

	@Override
	public String computeHtml(WizardData data) {
		// Tips show only their own HTML, without the section heading and step label prefix.
		return data.ownHtml;
	}

	public int gotoNext() {
		int newIndex = index + 1;
		// With five tips, next from index 4 wraps to 0 and previous from 0 wraps to 4.
		if (newIndex == data.size()) {
			newIndex = 0;
		}
		setIndex(newIndex);
		return newIndex;
	}

	public int gotoPrevious() {
		int newIndex = index  - 1;
		if (newIndex == -1) {
			newIndex = data.size() - 1;
		}
		setIndex(newIndex);
		return newIndex;
	}
	
	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	protected void init() {
		super.init();
		setupData("https://docs.google.com/document/d/1TBA3TBtGNT3N_6tznYftE60KLKjmWMugkauDuzBnm5E/edit");

		// set random order if NOT in test mode
		if (!EyeInfo.TESTING) {
			 Collections.shuffle(data);
		}
	}

}
