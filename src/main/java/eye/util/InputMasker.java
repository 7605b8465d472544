package eye.util;

/**
 * Code to mask user input for passwords and other sensitive data.
 * why : this will mask a user prompt typing
 *
 */
public class InputMasker implements Runnable
{
	public static final char DEFAULT_MASK = '*';

	/**
	 * create your own char masker
	 */
	private char masker = DEFAULT_MASK;

	/**
	 * volatile so the masking thread sees stopMasking called from the reading thread.
	 */
	private volatile boolean masking;

	public InputMasker(char newMasker)
	{
		masker = newMasker;
	}

	/**
	 * Masks user input with {@link #DEFAULT_MASK}.
	 *
	 * @return user input that is masked.
	 */
	public static String readMasked()
	{
		return readMasked(DEFAULT_MASK);
	}

	/**
	 * Masks user input with user-defined {@code newMask}.
	 *
	 * @param newMask the user-defined mask.
	 * @return user input that is masked.
	 */
	public static String readMasked(char newMask)
	{
		InputMasker eraser = startMasking(newMask);
		String password = PromptUtil.read();
		eraser.stopMasking();
		System.out.print("\b");
		return password;
	}

	public static InputMasker startMasking()
	{
		return startMasking(DEFAULT_MASK);
	}

	/**
	 * Starts masking from {@link System#out} and returns to you an Eraser that other classes may use to "stop" masking.
	 *
	 * @param newMask the user-defined mask.
	 * @return an Eraser that can be used to end masking.
	 */
	public static InputMasker startMasking(char newMask)
	{
		// Gives the first backspace of the masking loop a character to erase.
		System.out.print(' ');
		InputMasker eraser = new InputMasker(newMask);
		// Masking runs on its own thread while the caller blocks on reading input.
		new Thread(eraser).start();
		return eraser;
	}

	/**
	 * <p>
	 * 1. Typically, {@code Thread.sleep} loops are not used. This is the exception.
	 * <p>
	 * 2. Priority is lowered to {@link Thread#MIN_PRIORITY} while masking and restored afterwards.
	 */
	@Override
	public void run()
	{
		int priority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		try
		{
			masking = true;
			while (masking)
			{
				// Every millisecond, erases the last echoed character and overprints it with the
				// mask.
				System.out.print("\b" + masker);
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException iex)
				{
					// Restores the interrupt flag so the thread's owner can still see it.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		finally
		{
			Thread.currentThread().setPriority(priority);
		}
	}

	/**
	 * Stops masking.
	 */
	public void stopMasking()
	{
		this.masking = false;
	}
}
