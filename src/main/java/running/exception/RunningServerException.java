package running.exception;

import java.util.HashMap;

/**
 * An error reported by the running service. data holds the additional key/value pairs of the reply.
 */
public class RunningServerException extends Exception
{
	public HashMap<String, String> data = new HashMap<String, String>();

	public RunningServerException(String message)
	{
		super(message);
	}
}
