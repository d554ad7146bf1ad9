/*
 * An unchecked exception that takes its message from the PgpException and keeps it as its cause.
 */
package GaldeTor;

/**
 * Carries a PgpException out of the public component methods; its cause keeps the code.
 */
public class WrappedException extends RuntimeException
{
	public WrappedException(PgpException cause)
	{
		super(cause.getMessage(), cause);
	}
}
