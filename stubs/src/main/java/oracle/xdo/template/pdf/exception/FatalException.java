/*
 * Stand-in for the report renderer's PDF exception (a host product that is not rebuilt here).
 */
package oracle.xdo.template.pdf.exception;

public class FatalException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FatalException(String message)
	{
		super(message);
	}
}
