/*
 * Deletes nested function declarations whose name was counted exactly once, meaning only the
 * declaration itself was seen, and then walks into what remains.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.HashMap;

public class WalkStripUnusedFunctions extends JSNodeWalker
{
	HashMap<String,Integer> usageCount;

	/**
	 * Set once any removal happens, so a caller can tell the tree changed.
	 */
	boolean anyStripped;

	WalkStripUnusedFunctions(HashMap<String,Integer> usageCount)
	{
		this.usageCount = usageCount;
	}

	public void visit(JSFunction fn)
	{
		for (int idx=0; idx<fn.body.size(); )
		{
			JSNode child = fn.body.get(idx);
			if (child instanceof JSFunction) {
				JSFunction childfn = (JSFunction)child;

				int fnUsageCount = usageCount.get(childfn.name);
				if (fnUsageCount == 1) {
					anyStripped = true;
					fn.body.remove(idx);
					// idx is not advanced after a removal, because the next child has shifted down
					// into the same slot.
					continue;
				}
			}
			idx++;
		}

		super.visit(fn);
	}
}
