package running.exception;

/**
 * A system failure reported by the running service.
 */
public class RunningServerSysException extends RunningServerException
{
	public RunningServerSysException(String message)
	{
		super(message);
	}
}
