/*
 * A single shared comparator that orders XmlSequence objects by ascending sequence number;
 * arguments of any other type fail with ClassCastException.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.util.Comparator;

public final class XmlSequenceComparator implements Comparator {

	public static final XmlSequenceComparator INSTANCE = new XmlSequenceComparator();

	private XmlSequenceComparator() {
	}

	public int compare(Object o1, Object o2) {
		XmlSequence x1 = (XmlSequence) o1;
		XmlSequence x2 = (XmlSequence) o2;

		int s1 = x1.getXmlSequence();
		int s2 = x2.getXmlSequence();

		// Explicit comparisons avoid the overflow that s1 - s2 hits for values such as
		// Integer.MIN_VALUE and 1.
		if (s1 < s2)
			return -1;
		if (s1 > s2)
			return 1;
		return 0;
	}

	@Override
	public String toString() {
		return "XmlSequenceComparator";
	}
}
