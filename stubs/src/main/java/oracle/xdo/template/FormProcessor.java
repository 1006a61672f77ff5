/*
 * Stand-in for the report renderer's PDF form filler (a host product that is not rebuilt here).
 * It finds the form fields of a PDF template by their "/T (name)" entries (with "/V (value)",
 * "/FT" and "/TU (tooltip)" beside them), and process() writes a PDF listing each field with
 * the value the XML data gives for it (an element of the same name), or the field's own value.
 */
package oracle.xdo.template;

import oracle.xdo.XDOException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormProcessor
{
	private static final Pattern FIELD_DICT = Pattern.compile("<<([^<>]*/T\\s*\\(([^)]*)\\)[^<>]*)>>");

	private InputStream data;
	private InputStream templateStream;
	private OutputStream output;
	private byte format = 1;
	private Map<String, Map<String, String>> fields;

	public void setData(InputStream data)
	{
		this.data = data;
	}

	public void setTemplate(InputStream template)
	{
		this.templateStream = template;
		this.fields = null;
	}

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

	private Map<String, Map<String, String>> fields()
	{
		if (fields == null)
		{
			fields = new LinkedHashMap<String, Map<String, String>>();
			String pdf;
			try
			{
				pdf = new String(StandInDocument.readAll(templateStream), StandardCharsets.ISO_8859_1);
			}
			catch (XDOException ex)
			{
				throw new IllegalStateException(ex.getMessage(), ex);
			}
			Matcher m = FIELD_DICT.matcher(pdf);
			while (m.find())
			{
				Map<String, String> props = new LinkedHashMap<String, String>();
				props.put("value", entry(m.group(1), "/V\\s*\\(([^)]*)\\)"));
				props.put("type", entry(m.group(1), "/FT\\s*/(\\w+)"));
				props.put("fieldusername", entry(m.group(1), "/TU\\s*\\(([^)]*)\\)"));
				fields.put(m.group(2), props);
			}
		}
		return fields;
	}

	private static String entry(String dict, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(dict);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * The properties of each form field by field name; null if the template has no fields.
	 */
	public Hashtable getFieldInfo()
	{
		if (fields().isEmpty())
			return null;
		Hashtable<String, Hashtable<String, Object>> info = new Hashtable<String, Hashtable<String, Object>>();
		for (Map.Entry<String, Map<String, String>> e : fields().entrySet())
		{
			Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put("fieldusername", e.getValue().get("fieldusername"));
			props.put("pagekey", Integer.valueOf(1));
			info.put(e.getKey(), props);
		}
		return info;
	}

	public String getFieldValue(String name)
	{
		Map<String, String> props = fields().get(name);
		return props == null ? null : props.get("value");
	}

	/** 1 for a text field, 2 for a button, 3 for a choice, 0 otherwise. */
	public int getFieldType(String name)
	{
		Map<String, String> props = fields().get(name);
		String t = props == null ? "" : props.get("type");
		return "Tx".equals(t) ? 1 : "Btn".equals(t) ? 2 : "Ch".equals(t) ? 3 : 0;
	}

	public boolean process() throws XDOException
	{
		Map<String, String> values = StandInDocument.readData(StandInDocument.readAll(data));
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> e : fields().entrySet())
		{
			String v = values.containsKey(e.getKey()) ? values.get(e.getKey()) : e.getValue().get("value");
			text.append(e.getKey()).append(": ").append(v).append('\n');
		}
		StandInDocument.write(text.toString(), format, output);
		return true;
	}
}
