package running.exception;

/**
 * A failure at a known location reported by the running service.
 */
public class RunningServerLocException extends RunningServerException
{
	public RunningServerLocException(String message)
	{
		super(message);
	}
}
