/*
 * Unchecked exception that carries an optional message or cause.
 */
package eye.util;

public class Interupt extends RuntimeException
{
	public Interupt()
	{
		super();
	}

	public Interupt(String s)
	{
		super(s);
	}

	public Interupt(Throwable t)
	{
		super(t);
	}
}
