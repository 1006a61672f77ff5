package com.oracle.determinations.util.xml.dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of an {@link XmlDocument}. Attribute reads follow the DOM: a missing attribute reads
 * as the empty string.
 */
public class XmlElement extends XmlNode {

	XmlElement(XmlDocument owner, Element element) {
		super(owner, element);
	}

	Element getElement() {
		return (Element) node;
	}

	/** The qualified name, with its prefix if it has one. */
	public String getName() {
		return getElement().getTagName();
	}

	/** The name without prefix. */
	public String getLocalName() {
		String local = getElement().getLocalName();
		return local != null ? local : getElement().getTagName();
	}

	public String getNamespaceURI() {
		return getElement().getNamespaceURI();
	}

	public String getPrefix() {
		return getElement().getPrefix();
	}

	public String getAttribute(String name) {
		return getElement().getAttribute(name);
	}

	/** The attribute value, or defaultValue when the element has no such attribute. */
	public String getAttribute(String name, String defaultValue) {
		return getElement().hasAttribute(name) ? getElement().getAttribute(name) : defaultValue;
	}

	public boolean hasAttribute(String name) {
		return getElement().hasAttribute(name);
	}

	public void setAttribute(String name, String value) {
		getElement().setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		getElement().removeAttribute(name);
	}

	/** Attribute names to values, in document order. */
	public Map<String, String> getAttributes() {
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		NamedNodeMap map = getElement().getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Attr a = (Attr) map.item(i);
			attrs.put(a.getName(), a.getValue());
		}
		return attrs;
	}

	/** The element children, in document order; text, comments and the like are left out. */
	public List<XmlElement> getChildElements() {
		List<XmlElement> result = new ArrayList<XmlElement>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element) {
				result.add(new XmlElement(ownerDocument, (Element) n));
			}
		}
		return result;
	}

	/** The element children whose local name (or tag name) is the one given. */
	public List<XmlElement> getChildElements(String name) {
		List<XmlElement> result = new ArrayList<XmlElement>();
		for (XmlElement child : getChildElements()) {
			if (name.equals(child.getLocalName()) || name.equals(child.getName())) {
				result.add(child);
			}
		}
		return result;
	}

	/** The descendant elements with that tag name ("*" for all), in document order. */
	public List<XmlElement> getElementsByTagName(String name) {
		List<XmlElement> result = new ArrayList<XmlElement>();
		NodeList found = getElement().getElementsByTagName(name);
		for (int i = 0; i < found.getLength(); i++) {
			result.add(new XmlElement(ownerDocument, (Element) found.item(i)));
		}
		return result;
	}

	/** The first child element with that name, or null. */
	public XmlElement getChildElement(String name) {
		List<XmlElement> children = getChildElements(name);
		return children.isEmpty() ? null : children.get(0);
	}

	/** The parent when it is an element; null for the root or a detached element. */
	public XmlElement getParentElement() {
		Node parent = node.getParentNode();
		return parent instanceof Element ? new XmlElement(ownerDocument, (Element) parent) : null;
	}

	/** Creates an element without a namespace and appends it as the last child. */
	public XmlElement createChildElement(String name) {
		return appendChildElement(ownerDocument.createElement(name));
	}

	/** Creates an element whose prefix the manager maps to a namespace and appends it. */
	public XmlElement createChildElement(String qualifiedName, XmlNamespaceManager mgr) {
		return appendChildElement(ownerDocument.createElement(qualifiedName, mgr));
	}

	/** Appends the element as the last child and returns it. */
	public XmlElement appendChildElement(XmlElement child) {
		node.appendChild(child.getNode());
		return child;
	}

	/** Inserts newChild before refChild, or at the end when refChild is null; returns newChild. */
	public XmlElement insertBefore(XmlElement newChild, XmlElement refChild) {
		node.insertBefore(newChild.getNode(), refChild == null ? null : refChild.getNode());
		return newChild;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XmlElement && ((XmlElement) o).node == node;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(node);
	}

	@Override
	public String toString() {
		return getOuterXml();
	}
}
