package eye.client.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.util.UserException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/** The batch runner refuses a mistyped option and a bad value before any job starts. */
@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD) // a job that starts waits on a dialog
class BatchRunOptionsTest {

	@Test
	void refusesAnOptionThatNoTargetDeclares() {
		// "-filtr" is close to -filter but declared by no target, and the message must quote it.
		UserException refused = assertThrows(UserException.class, () -> BatchRun.main("-type", "capture", "-filtr", "Cap"));
		assertTrue(refused.getMessage().contains("\"-filtr\""), refused.getMessage());
	}

	@Test
	void refusesABadValueOfAnExtractorOptionWithArgs4jsMessage() {
		UserException refused = assertThrows(UserException.class, () -> BatchRun.main("-type", "loadTest", "-repeat", "lots"));
		// The UserException wraps the parser's error, whose text is matched exactly, so a change
		// in its wording fails this test.
		assertEquals("\"lots\" is not a valid value for \"-repeat\"", refused.getCause().getMessage());
	}
}
