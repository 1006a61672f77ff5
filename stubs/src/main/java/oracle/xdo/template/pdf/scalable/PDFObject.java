/*
 * Stand-in for the report renderer's PDF object (a host product that is not rebuilt here): the
 * entries of one PDF dictionary, by key ("/Type", "/BaseFont", ...), values as written.
 */
package oracle.xdo.template.pdf.scalable;

import java.util.Enumeration;
import java.util.Hashtable;

public class PDFObject
{
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}

	public Enumeration getAttributes()
	{
		return attributes.keys();
	}

	public Object getAttributeValue(String name)
	{
		return attributes.get(name);
	}
}
