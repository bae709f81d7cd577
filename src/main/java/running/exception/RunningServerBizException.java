package running.exception;

/**
 * A business rule failure reported by the running service.
 */
public class RunningServerBizException extends RunningServerException
{
	public RunningServerBizException(String message)
	{
		super(message);
	}
}
