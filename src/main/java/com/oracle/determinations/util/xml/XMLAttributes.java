package com.oracle.determinations.util.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to hold a collection of xml attributes.
 *<p>
 */
public class XMLAttributes
	{
		/**
		 * attrs and vals are parallel lists: the value at index i belongs to the name at index i.
		 * Every add appends to both, so their sizes stay equal.
		 */
		private ArrayList<String> attrs;
		private ArrayList<String> vals;

		/**
		 * Create a XMLAttributes where the capacity is determined automatically.
		 */
		public XMLAttributes()
			{
				this.attrs = new ArrayList<String>();
				this.vals = new ArrayList<String>();
			}

		/**
		 * Create a XMLAttributes where the capacity is controlled by the provided parameter.
		 */
		public XMLAttributes(int c)
			{
				this.attrs = new ArrayList<String>(c);
				this.vals = new ArrayList<String>(c);
			}

		/**
		 * Add an attribute/value pair.
		 *
		 * @param attribute The name of the attribute.
		 * @param value The value of the attribute.
		 */
		public void add(String attribute, String value)
			{
				this.attrs.add(attribute);
				this.vals.add(value);
			}

		/**
		 * Add an attribute/value pair where the value is specified as a boolean.
		 *
		 * @param attribute The name of the attribute.
		 * @param value The boolean value of the attribute.
		 */
		public void add(String attribute, boolean value)
			{
				this.attrs.add(attribute);
				this.vals.add(value ? "true" : "false");
			}

		/**
		 * Add an attribute/value pair where the value is specified as an integer.
		 *
		 * @param attribute The name of the attribute.
		 * @param value The int value of the attribute.
		 */
		public void add(String attribute, int value)
			{
				this.attrs.add(attribute);
				this.vals.add(Integer.toString(value));
			}

		/**
		 * Set the value of an existing attribute/value pair or create a new pair with the given name and value.
		 *
		 * @param attribute The name of the attribute to set the value for.
		 * @param value The value of the attribute.
		 */
		public void setValue(String attribute, String value)
			{
				// Only the first pair with a matching name is updated. Duplicates added through
				// add keep their values.
				for (int i = 0; i < attrs.size(); i++)
					{
						if (attrs.get(i).equals(attribute))
							{
								vals.set(i, value);
								return;
							}
					}
				add(attribute, value);
			}

		/**
		 * Returns the live list, not a copy. A change made through it must be matched in the other
		 * list to keep the pairing.
		 */
		List<String> getAttrs()
			{
				return this.attrs;
			}

		List<String> getVals()
			{
				return this.vals;
			}

		/**
		 * Get the array of attribute names.
		 *
		 * @return The list of attributes as a String array.
		 */
		public String[] getAttrArray()
			{
				String[] a = new String[ attrs.size() ];
				attrs.toArray(a);
				return a;
			}

		/**
		 * Get the array of attribute values.
		 *
		 * @return The list of values as a String array
		 */
		public String[] getValArray()
			{
				String[] a = new String[ vals.size() ];
				vals.toArray(a);
				return a;
			}
	}
