/*
 * Stand-in support for the report renderer (a host product that is not rebuilt here): the
 * merging and output writing shared by FOProcessor and FormProcessor. Data is XML; a template is
 * text in which "<?name?>" stands for the text of the first element called name in the data.
 * Output is the merged text as HTML, RTF, plain text, or a one-page PDF listing its lines.
 */
package oracle.xdo.template;

import oracle.xdo.XDOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class StandInDocument
{
	private static final Pattern FIELD = Pattern.compile("<\\?([A-Za-z_][A-Za-z0-9_.\\-]*)\\?>");

	private StandInDocument()
	{
	}

	static byte[] readAll(InputStream in) throws XDOException
	{
		if (in == null)
			throw new XDOException("No input given");
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		catch (IOException ex)
		{
			throw new XDOException(ex.getMessage(), ex);
		}
	}

	/**
	 * The text of every leaf element of the data, by element name (the first one wins), in
	 * document order.
	 */
	static Map<String, String> readData(byte[] xml) throws XDOException
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
			collect(doc.getDocumentElement(), values);
		}
		catch (Exception ex)
		{
			throw new XDOException("Invalid XML data: " + ex.getMessage(), ex);
		}
		return values;
	}

	private static void collect(Element el, Map<String, String> values)
	{
		boolean leaf = true;
		NodeList children = el.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node n = children.item(i);
			if (n instanceof Element)
			{
				leaf = false;
				collect((Element) n, values);
			}
		}
		String name = el.getLocalName() != null ? el.getLocalName() : el.getTagName();
		if (leaf && !values.containsKey(name))
			values.put(name, el.getTextContent().trim());
	}

	static String merge(String template, Map<String, String> values)
	{
		Matcher m = FIELD.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String v = values.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Writes text in the given output format: 1 and 11 PDF, 3 HTML, anything else the text as it
	 * is (RTF templates stay RTF).
	 */
	static void write(String text, byte format, OutputStream out) throws XDOException
	{
		try
		{
			if (format == 1 || format == 11)
				out.write(pdf(text));
			else if (format == 3)
				out.write(("<html><body><pre>" + text.replace("&", "&amp;").replace("<", "&lt;")
						+ "</pre></body></html>").getBytes(StandardCharsets.UTF_8));
			else
				out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		catch (IOException ex)
		{
			throw new XDOException(ex.getMessage(), ex);
		}
	}

	/**
	 * A one-page PDF (Helvetica 11pt) with one line per line of text.
	 */
	static byte[] pdf(String text)
	{
		StringBuilder content = new StringBuilder("BT /F1 11 Tf 50 790 Td 14 TL\n");
		for (String line : text.split("\r?\n"))
		{
			String esc = line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
			content.append('(').append(esc).append(") Tj T*\n");
		}
		content.append("ET");
		byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>");
		objects.add("<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1) + "\nendstream");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objects.size(); i++)
		{
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			pdf.append(String.format("%010d 00000 n \n", off));
		pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
