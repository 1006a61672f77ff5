/*
 * Stand-in for the report renderer's PDF parser (a host product that is not rebuilt here). It
 * reads the uncompressed objects "n 0 obj << ... >>" of a PDF file and keeps the top-level
 * dictionary entries of each (names as "/Name", strings as "(text)", other values as written).
 */
package oracle.xdo.template.pdf.scalable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFReader
{
	private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\s*<<(.*?)>>\\s*(?:stream|endobj)", Pattern.DOTALL);
	private static final Pattern ENTRY = Pattern.compile("(/\\w+)\\s*(/\\w+|\\([^)]*\\)|\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R|[-\\d.]+|true|false)");

	private final String path;

	public PDFReader(String path)
	{
		this.path = path;
	}

	public PDFObjectStorage parsePDF() throws IOException
	{
		String pdf = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
		PDFObjectStorage storage = new PDFObjectStorage();
		Matcher m = OBJECT.matcher(pdf);
		while (m.find())
		{
			PDFObject object = new PDFObject();
			Matcher e = ENTRY.matcher(m.group(2));
			while (e.find())
				object.setAttribute(e.group(1), e.group(2));
			storage.add(Integer.parseInt(m.group(1)), new PDFObjectInfo(object));
		}
		return storage;
	}

	/** Releases what the parse held; the stand-in holds nothing outside the heap. */
	public void cleanup()
	{
	}
}
