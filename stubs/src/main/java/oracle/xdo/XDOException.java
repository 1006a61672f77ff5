/*
 * Stand-in for the report renderer's exception (the renderer is a host product that is not
 * rebuilt here). Thrown by the stand-in processors in oracle.xdo.template.
 */
package oracle.xdo;

public class XDOException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XDOException(String message)
	{
		super(message);
	}

	public XDOException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
