package com.oracle.determinations.interview.engine.external;

import java.io.InputStream;

/**
 * Interface used by ExternalResourceManager to load resources of type T.
 */
public interface ExternalResourceFactory<T>
{
	/**
	 * Load a new resource fetched using an input stream. The contentType is the MIME type of the resource.
	 * @param stream The resource to load
	 * @param contentType the MIME type of the resource.
	 * @return The newly-loaded resource
	 * @throws Exception If the resource could not be correctly loaded. 
	 */
	public T loadResource(InputStream stream, String contentType) throws Exception;
}
