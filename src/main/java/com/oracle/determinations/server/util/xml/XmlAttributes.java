package com.oracle.determinations.server.util.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple component that will hold a bunch of XML attributes
 * in two separate ArrayList objects that control their name
 * and value. Whenever we need to construct XML elements, we
 * can then use this information. The index of these values
 * is important as it associates the value of an attribute
 * with its name.
 * 
 * <p><b>Thread Management:</b> This class is not thread safe
 * and therefore needs to be synchronised externally when
 * accessed concurrently.</p>
 */
public class XmlAttributes {
	
	//
	// Instance state
	//
	
	/**
	 * Internal attribute set
	 */
	private ArrayList attrs;
	
	/**
	 * Value set. These are associated with the attribute
	 * set via their index
	 */
	private ArrayList vals;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates empty attribute and value lists.
	 */
	public XmlAttributes() {
		
		this.attrs = new ArrayList();
		this.vals  = new ArrayList();
		
	}

	
	/**
	 * Creates attribute and value lists with the given initial capacity.
	 */
	public XmlAttributes(int initialCapacity) {
		
		// A negative capacity makes ArrayList throw IllegalArgumentException.
		this.attrs = new ArrayList(initialCapacity);
		this.vals  = new ArrayList(initialCapacity);
		
	}
	
	
	//
	// Public API
	//

	/**
	 * Adds this attribute and its value in the list of
	 * attributes for us to build.
	 * 
	 * @param attribute
	 * @param value
	 */
	public void add(String attribute, String value) {
		
		// Both lists always grow together, so index i of attrs pairs with index i of vals. Null
		// and duplicate names are kept in insertion order.
		this.attrs.add(attribute);
		this.vals.add(value);
	}
	
	
	//
	// Package visible getters
	//
	
	List getAttrs() {
		
		// Returns the live list, not a copy. Changing it without changing vals breaks the index
		// pairing.
		return this.attrs;
		
	}
	
	List getVals() {
		
		return this.vals;
	}
}
