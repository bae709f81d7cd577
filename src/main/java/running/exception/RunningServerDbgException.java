package running.exception;

/**
 * A debug message reported by the running service.
 */
public class RunningServerDbgException extends RunningServerException
{
	public RunningServerDbgException(String message)
	{
		super(message);
	}
}
