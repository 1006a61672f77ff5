/*
 * Lets an action report when the resource at a URI last changed.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.util.URI;

public interface CachingAction {
	public long getLastModified(URI uri);
}
