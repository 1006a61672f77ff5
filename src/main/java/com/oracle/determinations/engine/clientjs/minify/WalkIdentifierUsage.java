/*
 * Counts how often each non-intrinsic name occurs in a tree. Declarations are counted too:
 * function names, parameters and var names are marked before the node is passed to JSNodeWalker's
 * visit. The resulting usageCount map is what WalkStripUnusedFunctions reads.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.HashMap;
import java.util.HashSet;

public class WalkIdentifierUsage extends JSNodeWalker
{
	static HashSet<String> intrinsics = new HashSet<String>();

	static {
		intrinsics.add("this");
		intrinsics.add("true");
		intrinsics.add("false");
		intrinsics.add("undefined");
		intrinsics.add("null");

		intrinsics.add("Date");
		intrinsics.add("Math");
		intrinsics.add("XMLHttpRequest");
		intrinsics.add("Array");
		intrinsics.add("Error");
		intrinsics.add("parseInt");
		intrinsics.add("parseFloat");
		intrinsics.add("isNaN");
		intrinsics.add("RegExp");

		intrinsics.add("require");
	}

	HashMap<String,Integer> usageCount = new HashMap<String,Integer>();

	/**
	 * Names in intrinsics never reach usageCount. Any other name starts at 1 and goes up by one
	 * each later time it is seen.
	 */
	void markUsage(String ident)
	{
		if (intrinsics.contains(ident))
			return;

		if (usageCount.containsKey(ident))
			usageCount.put(ident, usageCount.get(ident)+1);
		else
			usageCount.put(ident, 1);
	}

	public void visit(JSIdentifier jsIdentifier)
	{
		markUsage(jsIdentifier.identifier);
	}

	public void visit(JSFunction fn)
	{
		for (int idx = 0; idx < fn.params.size(); idx++)
			markUsage(fn.params.get(idx));

		if (fn.name != null)
			markUsage(fn.name);

		super.visit(fn);
	}

	public void visit(JSVar jsVar)
	{
		for (int idx = 0; idx < jsVar.names.size(); idx++)
			markUsage(jsVar.names.get(idx));

		super.visit(jsVar);
	}
}
