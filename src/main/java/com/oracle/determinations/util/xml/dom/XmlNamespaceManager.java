package com.oracle.determinations.util.xml.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Prefix to namespace mappings for XPath queries and for creating namespaced elements. The xml
 * and xmlns prefixes are always bound.
 */
public class XmlNamespaceManager implements NamespaceContext {

	private final XmlDocument document;
	private final Map<String, String> namespaces = new HashMap<String, String>();

	public XmlNamespaceManager(XmlDocument document) {
		this.document = document;
	}

	public XmlDocument getDocument() {
		return document;
	}

	/**
	 * Binds prefix to the namespace; a later call for the same prefix replaces it. The empty prefix
	 * sets the default namespace used by createElement for unprefixed names (XPath itself never
	 * applies a default namespace).
	 */
	public void addNamespace(String prefix, String namespaceURI) {
		namespaces.put(prefix == null ? XMLConstants.DEFAULT_NS_PREFIX : prefix, namespaceURI);
	}

	public boolean hasNamespace(String prefix) {
		return namespaces.containsKey(prefix);
	}

	public String lookupNamespace(String prefix) {
		return getNamespaceURI(prefix);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("prefix cannot be null");
		}
		if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
			return XMLConstants.XML_NS_URI;
		}
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		String ns = namespaces.get(prefix);
		return ns == null ? XMLConstants.NULL_NS_URI : ns;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		Iterator<String> it = getPrefixes(namespaceURI);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> e : namespaces.entrySet()) {
			if (e.getValue().equals(namespaceURI)) {
				prefixes.add(e.getKey());
			}
		}
		return prefixes.iterator();
	}
}
