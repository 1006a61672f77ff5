/*
 * Stand-in for the report renderer's PDF object entry (a host product that is not rebuilt here).
 */
package oracle.xdo.template.pdf.scalable;

public class PDFObjectInfo
{
	private final PDFObject object;

	PDFObjectInfo(PDFObject object)
	{
		this.object = object;
	}

	public PDFObject getPDFObject()
	{
		return object;
	}
}
