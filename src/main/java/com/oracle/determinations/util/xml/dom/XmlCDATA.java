/*
 * Wraps a DOM CDATA section, reading and setting its text on the node held by XmlNode.
 */
package com.oracle.determinations.util.xml.dom;

/**
 * A CDATA section of an {@link XmlDocument}.
 */
public class XmlCDATA extends XmlNode {

	/**
	 * Built by XmlDocument.createCDATASection.
	 */
	XmlCDATA(XmlDocument owner, org.w3c.dom.CDATASection section) {
		super(owner, section);
	}

	public String getData() {
		return ((org.w3c.dom.CDATASection) node).getData();
	}

	public void setData(String data) {
		((org.w3c.dom.CDATASection) node).setData(data);
	}
}
