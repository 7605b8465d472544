/*
 * Implements every data operation as a no-op and reports the service as non-critical, so page code
 * can run without any record storage.
 */
package eye.vodel.service;

import eye.transfer.EyeRecord;

public class MockDataService extends DataService {

	@Override
	public void delete() {

	}

	@Override
	public void doLoad(EyeRecord recordData) {

	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	public void load(Long recordId) {

	}

	@Override
	public void save() {

	}

	@Override
	public void update() {

	}

	@Override
	protected void init() {

	}

}
