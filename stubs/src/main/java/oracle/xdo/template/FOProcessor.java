/*
 * Stand-in for the report renderer's document generator (a host product that is not rebuilt
 * here): merges the XML data into the compiled template (see StandInDocument) and writes the
 * result in the chosen output format (1 PDF, 2 RTF, 3 HTML, 4 Excel, 11 PDF/A).
 */
package oracle.xdo.template;

import oracle.xdo.XDOException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FOProcessor
{
	private InputStream data;
	private InputStream template;
	private OutputStream output;
	private byte format = 1;

	public void setData(InputStream data)
	{
		this.data = data;
	}

	public void setTemplate(InputStream template)
	{
		this.template = template;
	}

	/** Font configuration; the stand-in uses its one built-in font. */
	public void setConfig(InputStream config)
	{
	}

	public void setOutputFormat(byte format)
	{
		this.format = format;
	}

	public void setOutput(OutputStream output)
	{
		this.output = output;
	}

	public void generate() throws XDOException
	{
		String text = new String(StandInDocument.readAll(template), StandardCharsets.UTF_8);
		StandInDocument.write(StandInDocument.merge(text, StandInDocument.readData(StandInDocument.readAll(data))), format, output);
	}
}
