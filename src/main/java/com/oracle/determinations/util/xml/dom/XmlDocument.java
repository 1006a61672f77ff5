package com.oracle.determinations.util.xml.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A namespace-aware DOM document. New documents are empty until load or
 * appendChildNode(createElement(...)) gives them a root. Load and save failures are thrown
 * unchecked.
 */
public class XmlDocument extends XmlNode {

	static final XPathFactory xpathFact = XPathFactory.newInstance();

	public XmlDocument() {
		this(newBuilder().newDocument());
	}

	public XmlDocument(org.w3c.dom.Document doc) {
		super(null, doc);
		this.ownerDocument = this;
	}

	private static DocumentBuilder newBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			// Documents come from policy models and requests, so no external entity or DTD is
			// fetched. Parsers that do not know a setting (older Xerces) go without it.
			setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
			setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
			setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			try {
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			} catch (IllegalArgumentException ex) {
				// not supported by this parser
			}
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException ex) {
			// not supported by this parser
		}
	}

	org.w3c.dom.Document getDocument() {
		return (org.w3c.dom.Document) node;
	}

	/**
	 * Replaces this document's content with the parsed stream. The stream is not closed.
	 */
	public void load(InputStream stream) {
		load(new InputSource(new NonClosingInputStream(stream)));
	}

	public void load(Reader reader) {
		load(new InputSource(reader));
	}

	public void loadXml(String xml) {
		load(new StringReader(xml));
	}

	public void load(byte[] data) {
		load(new java.io.ByteArrayInputStream(data));
	}

	private void load(InputSource source) {
		try {
			this.node = newBuilder().parse(source);
		} catch (SAXException | IOException ex) {
			throw new RuntimeException("Unable to parse XML: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Writes the document as UTF-8 with an XML declaration. The stream is not closed.
	 */
	public void save(OutputStream os) {
		save(new StreamResult(os));
	}

	public void save(Writer writer) {
		save(new StreamResult(writer));
	}

	private void save(Result result) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(node), result);
		} catch (TransformerException ex) {
			throw new RuntimeException("Unable to write XML: " + ex.getMessage(), ex);
		}
	}

	public XmlElement getDocumentElement() {
		org.w3c.dom.Element root = getDocument().getDocumentElement();
		return root == null ? null : new XmlElement(this, root);
	}

	/**
	 * Creates an element without a namespace; it has no parent until it is appended.
	 */
	public XmlElement createElement(String name) {
		return new XmlElement(this, getDocument().createElement(name));
	}

	/**
	 * Creates an element named by a qualified name "prefix:local", whose prefix the manager maps
	 * to a namespace. A name without prefix takes the manager's default namespace, if any.
	 */
	public XmlElement createElement(String qualifiedName, XmlNamespaceManager mgr) {
		return new XmlElement(this, getDocument().createElementNS(namespaceFor(qualifiedName, mgr), qualifiedName));
	}

	public XmlElement createElementNS(String namespaceURI, String qualifiedName) {
		return new XmlElement(this, getDocument().createElementNS(namespaceURI, qualifiedName));
	}

	public XmlCDATA createCDATASection(String data) {
		return new XmlCDATA(this, getDocument().createCDATASection(data));
	}

	public XmlNode createTextNode(String data) {
		return new XmlNode(this, getDocument().createTextNode(data));
	}

	static String namespaceFor(String qualifiedName, XmlNamespaceManager mgr) {
		if (mgr == null) {
			return null;
		}
		int colon = qualifiedName.indexOf(':');
		String prefix = colon < 0 ? XMLConstants.DEFAULT_NS_PREFIX : qualifiedName.substring(0, colon);
		String ns = mgr.getNamespaceURI(prefix);
		return (ns == null || ns.length() == 0) ? null : ns;
	}

	/**
	 * Copies a node of another document (or of this one) into this document; the copy has no
	 * parent until it is appended.
	 */
	public XmlNode importNode(XmlNode other, boolean deep) {
		return createFromUnderlyingNode(this, getDocument().importNode(other.getNode(), deep));
	}

	public XmlElement importNode(XmlElement other, boolean deep) {
		return (XmlElement) createFromUnderlyingNode(this, getDocument().importNode(other.getNode(), deep));
	}

	@Override
	public XmlDocument getOwnerDocument() {
		return this;
	}

	@Override
	public String toString() {
		return getOuterXml();
	}

	/** Keeps the DOM parser from closing a stream that the caller owns. */
	private static final class NonClosingInputStream extends java.io.FilterInputStream {
		NonClosingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public void close() {
			// the caller closes the stream
		}
	}
}
