/*
 * Renames identifiers in place from a name-to-name map, covering identifier references, function
 * names and parameters, and var names. Names that are not in the map stay unchanged.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.HashMap;

public class WalkRewriteIdentifier extends JSNodeWalker
{
	/**
	 * The caller's map is kept by reference and only read.
	 */
	HashMap<String,String> rewriteMap;

	WalkRewriteIdentifier(HashMap<String,String> rewriteMap)
	{
		this.rewriteMap = rewriteMap;
	}

	private String rewriteIdentifier(String ident)
	{
		if (rewriteMap.containsKey(ident))
			return rewriteMap.get(ident);
		return ident;
	}

	public void visit(JSIdentifier jsIdentifier)
	{
		jsIdentifier.identifier = rewriteIdentifier(jsIdentifier.identifier);
	}

	public void visit(JSFunction fn)
	{
		for (int idx = 0; idx < fn.params.size(); idx++)
			fn.params.set(idx, rewriteIdentifier(fn.params.get(idx)));

		if (fn.name != null)
			fn.name = rewriteIdentifier(fn.name);

		super.visit(fn);
	}

	public void visit(JSVar jsVar)
	{
		for (int idx = 0; idx < jsVar.names.size(); idx++)
			jsVar.names.set(idx, rewriteIdentifier(jsVar.names.get(idx)));

		super.visit(jsVar);
	}
}
