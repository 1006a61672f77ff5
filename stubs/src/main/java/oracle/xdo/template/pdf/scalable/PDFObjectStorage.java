/*
 * Stand-in for the report renderer's store of parsed PDF objects (a host product that is not
 * rebuilt here): object numbers and their entries, index by index. Callers read the two lists
 * through these field names.
 */
package oracle.xdo.template.pdf.scalable;

import java.util.Vector;

public class PDFObjectStorage
{
	private final Vector<Object> mTemplateObjectNumberStorage = new Vector<Object>();
	private final Vector<Object> mTemplatePDFObjectInfoStorage = new Vector<Object>();

	void add(int number, PDFObjectInfo info)
	{
		mTemplateObjectNumberStorage.add(Integer.valueOf(number));
		mTemplatePDFObjectInfoStorage.add(info);
	}

	/** Releases what the parse held; the stand-in holds nothing outside the heap. */
	public void cleanup()
	{
	}
}
