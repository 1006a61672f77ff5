/*
 * Wraps a W3C DOM node together with its owning XmlDocument and hands out every related DOM node
 * (children, parent, clones, XPath matches) as a new wrapper built by createFromUnderlyingNode,
 * which picks the wrapper class from the node's runtime type. XPath queries create a fresh XPath
 * from the factory held by XmlDocument, attach the optional namespace manager, evaluate against
 * the wrapped node and wrap each match, while the element variants filter the output of
 * selectNodes. Because wrappers are built on each call, asking twice for the same DOM node yields
 * two distinct XmlNode objects.
 */
package com.oracle.determinations.util.xml.dom;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XmlNode wraps a DOM node together with its owning XmlDocument.
 *  XmlNode provides selectNodes and selectSingleNode operations, supporting the use of XPath to locate child 
 *  nodes.
 */
public class XmlNode {
	
	protected XmlDocument ownerDocument;
	protected org.w3c.dom.Node node;
	
	/**
	 * Leaves node and ownerDocument null, so a subclass using this constructor must assign node
	 * before calling any method that reads it.
	 */
	protected XmlNode() {
		;
	}
	
    protected XmlNode(XmlDocument owner, org.w3c.dom.Node n) {
    	node = n;
    	ownerDocument = owner;
	}

	org.w3c.dom.Node getNode() {
		return node;
	}
    
	public String getInnerText() {
		return node.getTextContent();
	}
	
	public void setInnerText(String text) {
		node.setTextContent(text);
	}

	public String getTextContent() {
		return node.getTextContent();
	}

	/** Replaces all children with the one text node (none for null or ""). */
	public void setTextContent(String text) {
		node.setTextContent(text);
	}
	
	/**
	 * Returns a snapshot list rather than the live NodeList; each child is wrapped by its type, so
	 * a text child becomes a plain XmlNode and an element child an XmlElement.
	 */
	public java.util.List<XmlNode> getChildNodes() {
		List<XmlNode> result = new ArrayList<XmlNode>();
		org.w3c.dom.NodeList children = node.getChildNodes();
		for (int idx = 0; idx < children.getLength(); idx++) {
			Node n = children.item(idx);
			XmlNode xmlNode = createFromUnderlyingNode(ownerDocument, n);
			result.add(xmlNode);
		}
		return result;
	}
	
	public XmlNode appendChildNode(XmlNode v) {
		// Returns the argument itself, not a new wrapper; under DOM rules a node already in the
		// tree is moved, not copied.
		this.node.appendChild(v.getNode());
		return v;
	}

	/** Appends the element as the last child and returns it. */
	public XmlElement appendChild(XmlElement v) {
		this.node.appendChild(v.getNode());
		return v;
	}
	
	public XmlDocument getOwnerDocument() {
		return ownerDocument;
	}
	
	/**
	 * The copy keeps this wrapper's ownerDocument and, per DOM rules, has no parent until it is
	 * appended somewhere.
	 */
	public XmlNode cloneNode(boolean deep) {
		return createFromUnderlyingNode(ownerDocument, node.cloneNode(deep));
	}
	
	public void removeChild(XmlElement ch) {
		this.node.removeChild(ch.node);
	}
	
	public void replaceChild(XmlElement newChild, XmlElement oldChild) {
		this.node.replaceChild(newChild.node, oldChild.node);
	}
	
	public XmlNode getParentNode() {
		// The wrapper class follows the parent's node type: for a document's root element the
		// parent is the Document, so an XmlDocument comes back.
		return createFromUnderlyingNode(ownerDocument, node.getParentNode());
	}
	
	public void removeAllChildren() {
		// Make a copy, because NodeLists are live.
		List<Node> copy = new ArrayList<Node>();
		NodeList children = this.node.getChildNodes();
		for (int idx = 0; idx < children.getLength(); idx++) {
			copy.add(children.item(idx));
		}
		for (Node nc : copy) {
			this.node.removeChild(nc);
		}
	}
	
	Node getUnderlyingNode() {
		return node;
	}
	
	public boolean hasChildNodes() {
		return node.hasChildNodes();
	}
	
	public XmlNode selectSingleNode(String xpath) {
		return selectSingleNode(xpath, null);
	}
	
	public XmlNode selectSingleNode(String expr, XmlNamespaceManager mgr) {
		// A new XPath per call keeps one query's namespace context from carrying over to the next.
		XPath xpath = XmlDocument.xpathFact.newXPath();
		if (mgr != null) {
			xpath.setNamespaceContext(mgr);
		}
		try {
			// NODE evaluation yields the first match in document order; a malformed expression
			// surfaces as an unchecked RuntimeException.
			org.w3c.dom.Node result = (org.w3c.dom.Node) xpath.evaluate(expr, node, XPathConstants.NODE);
			if (result == null) {
				return null;
			}
			return createFromUnderlyingNode(ownerDocument, result);
		} catch (XPathExpressionException ex) {
			throw new RuntimeException(ex);
		}
		
	}
	
	public XmlElement selectSingleElement(String xpath) {
		return selectSingleElement(xpath, null);
	}

	public XmlElement selectSingleElement(String xpath, XmlNamespaceManager mgr) {
		// The first matching element, skipping matches of other node kinds.
		for (XmlNode n : selectNodes(xpath, mgr)) {
			if (n instanceof XmlElement) {
				return (XmlElement) n;
			}
		}
		return null;
	}

	public java.util.List<XmlElement> selectElements(String xpath) {
		return selectElements(xpath, null);
	}

	/** The matching elements in document order; matches of other node kinds are left out. */
	public java.util.List<XmlElement> selectElements(String xpath, XmlNamespaceManager mgr) {
		List<XmlElement> result = new ArrayList<XmlElement>();
		for (XmlNode n : selectNodes(xpath, mgr)) {
			if (n instanceof XmlElement) {
				result.add((XmlElement) n);
			}
		}
		return result;
	}

	public java.util.List<XmlNode> selectNodes(String xpath) {
		return selectNodes(xpath, null);
	}

	public java.util.List<XmlNode> selectNodes(String expr, XmlNamespaceManager mgr) {
		XPath xpath = XmlDocument.xpathFact.newXPath();
		if (mgr != null) {
			xpath.setNamespaceContext(mgr);
		}
		try {
			// NODESET evaluation returns every match; each is wrapped in order, so an attribute
			// match comes back as a plain XmlNode.
			org.w3c.dom.NodeList results = (org.w3c.dom.NodeList) xpath.evaluate(expr, node, XPathConstants.NODESET);
			if (results == null) {
				return null;
			}
			List<XmlNode> returnList = new ArrayList<XmlNode>();
			for (int idx = 0; idx < results.getLength(); idx++) {
				returnList.add(createFromUnderlyingNode(ownerDocument, results.item(idx)));
			}
			return returnList;
		} catch (XPathExpressionException ex) {
			throw new RuntimeException(ex);
		}		
	}
	
	static XmlNode createFromUnderlyingNode(XmlDocument owner, org.w3c.dom.Node n) {
		// Element is checked before the others and CDATASection before the fallback; the Document
		// branch builds its wrapper from the node alone and ignores owner.
		if (n instanceof org.w3c.dom.Element) {
			return new XmlElement(owner, (org.w3c.dom.Element) n);
		} else if (n instanceof org.w3c.dom.CDATASection) {
			return new XmlCDATA(owner, (org.w3c.dom.CDATASection) n);
		} else if (n instanceof org.w3c.dom.Document) {
			return new XmlDocument((org.w3c.dom.Document) n);
		} else {
			return new XmlNode(owner, n);
		}
	}
	
	public String getOuterXml() {
		return xmlToString(node);
	}

	/**
	 * A Transformer created without a stylesheet copies the node unchanged into the writer; any
	 * failure while creating it or transforming yields null instead of an exception.
	 */
	private static String xmlToString(Node n) {
		Source src = new DOMSource(n);
        StringWriter sw = new StringWriter();
        Result res = new StreamResult(sw);
        try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(src, res);
			return sw.getBuffer().toString();
		} catch (Exception ex) {
			return null;
		}	
	}	
	

}
