package eye.util;

/*
	Expected exception signalling that the failed operation can simply be tried again.
 */

public class TryAgainException extends UserException {

	public TryAgainException(String msg) {
		super(msg, true);
	}

	public TryAgainException(String msg, Throwable t) {
		super(msg, t);
		// This constructor marks itself expected here instead of passing a flag to super.
		setExpected(true);
	}
	/** Sleeps and returns true if root was caused by a TryAgainException */
	public static boolean checkForTryAgain(Throwable root, long sleepMilisIfTryFound) {
		// Sleeps only when a TryAgainException is in the chain. Otherwise it returns false at
		// once.
		if (ExceptionUtil.isCauseOf(root, TryAgainException.class)) {
			try {
				Thread.sleep(sleepMilisIfTryFound);
			} catch (InterruptedException e) {
				throw new Interupt(e);
			}			
			return true;
			
		}
		return false;
	}

}
