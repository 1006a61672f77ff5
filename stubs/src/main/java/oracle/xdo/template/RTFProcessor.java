/*
 * Stand-in for the report renderer's RTF template compiler (a host product that is not rebuilt
 * here). "Compiling" checks that the template is RTF and passes its text on unchanged; the
 * stand-in FOProcessor merges data into it.
 */
package oracle.xdo.template;

import oracle.xdo.XDOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RTFProcessor
{
	private final InputStream template;
	private OutputStream output;

	public RTFProcessor(InputStream template)
	{
		this.template = template;
	}

	public void setOutput(OutputStream output)
	{
		this.output = output;
	}

	public void process() throws XDOException
	{
		byte[] rtf = StandInDocument.readAll(template);
		if (rtf.length < 5 || !new String(rtf, 0, 5, java.nio.charset.StandardCharsets.ISO_8859_1).equals("{\\rtf"))
			throw new XDOException("The template is not an RTF document");
		try
		{
			output.write(rtf);
			output.flush();
		}
		catch (IOException ex)
		{
			throw new XDOException(ex.getMessage(), ex);
		}
	}
}
