package com.oracle.determinations.interview.engine.external;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class used to load, store and cache external resources which can be identified using an URL. 
 */
public class ExternalResourceManager<T>
{
	private final static int maxRedirectCount = 3;
	private final static int connectTimeout = 30000;
	private final static int readTimeout = 30000;
	private final static int maxCacheWeight = 500000;	//maximum weight for cached values
	
	ExternalResourceFactory<T>			factory;
	HashMap<String, ExternalResource>	cachedResources = new HashMap<String, ExternalResource>();
	long								nextPurge;
	long								cacheWeight;

	public ExternalResourceManager(ExternalResourceFactory<T> factory)
	{
		this.factory = factory;
	}
	
	/**
	 * Retrieve a resource from the cache. If the resource was not yet loaded or validated, return null.
	 * @param identity The ID of the resource, as a string.
	 * @return The resource that was looked up, or null if the resource is unknown.
	 */
	private T getCachedResource(String identity)
	{
		ExternalResource resource;

		synchronized(this)
		{
			resource = cachedResources.get(identity);
			if (resource == null)
			{
				return null;
			}

			// If the resource's content was already collected, purge the old value.

			T 	resourceContent;
			
			resourceContent = resource.getContent();
			if (resourceContent == null)
			{
				// The content is held softly and the garbage collector may have cleared it. The
				// purge sweeps every cleared or expired entry, not just this one.
				this.purge();
				return null;
			}
		}

		// Check if the cached resource is still valid. If so, return it; otherwise, remove it from cache.

		if (resource != null)
		{
			// Revalidation may go to the network, so it locks only this resource. Lookups for
			// other entries are not blocked while a request is in flight.
			synchronized(resource)
			{
				try
				{
					if (resource.checkStillValid())
					{
						return resource.getContent();
					}
				}
				catch (IOException ex)
				{
					System.out.println(ex);
				}
			}
			// Reached when the entry is stale or its check threw an IOException. The entry and its
			// weight leave the cache together.
			synchronized(this)
			{
				cachedResources.remove(identity);
				cacheWeight -= resource.weight;
				return null;
			}
		}

		return null;
	}

	/**
	 * Look through all cached resources; for each unused or out-of-date entry, remove it from cache. 
	 */
	private void purge()
	{
		long now;
		int 	countPurged = 0;
		long 	nextWeight = 0;

		now = System.currentTimeMillis();

		for (Iterator<Map.Entry<String, ExternalResource>> it = this.cachedResources.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, ExternalResource> entry;
			ExternalResource 	resource;
			T 				resourceContent;

			entry = it.next();

			resource = entry.getValue();
			resourceContent = resource.getContent();
			if(resourceContent != null)
			{
				if(resource.expiration < now)
				{
					it.remove();
					countPurged++;

					continue;
				}
				else
				{
					nextWeight += resource.weight;
				}
			}
			else
			{
				it.remove();
				countPurged++;
			}
		}

		// A purge started from getResource is rescheduled 5 seconds ahead right afterwards. A
		// purge started by a collected entry leaves the next scheduled purge 5 minutes away.
		this.nextPurge = System.currentTimeMillis() + 300000;
		// The weight is rebuilt from the surviving entries only.
		cacheWeight = nextWeight;
	}

	/**
	 * Load the resource given as an argument as a GET request. 
	 * @param url The resource to load
	 * @return The loaded object
	 */
	public T getResource(String url)
	{
		return this.getResource("GET", url, "");
	}


	/**
	 * Load the resource given as a string using a specific HTTP method (GET, POST, DELETE, etc.), with specific parameters
	 * @param method	HTTP method. 
	 * @param url  		The resource to load
	 * @param postParameters	The parameters of the resource
	 * @return	The loaded resource
	 */
	public T getResource(String method, String url, String postParameters)
	{
		T cached;
		String identity;

		// Purge the cache once every 5 seconds

		synchronized(this)
		{
			long 	now;
			
			now = System.currentTimeMillis();
			if (now > this.nextPurge)
			{
				this.purge();
				this.nextPurge = now + 5000;
			}
		}
		
		// The cache key joins the URL and the parameters. A GET with no parameters keys as the URL
		// plus ":", and the same URL with different parameters is cached separately.
		identity = url + ":" + postParameters;
		cached = getCachedResource(identity);
		if (cached != null)
		{
			return cached;
		}

		try
		{
			ExternalResource resource = this.read(method, url, postParameters);
			if(null == resource)
			{
				return null;
			}
			T content = resource.getContent();
			// Cache the resource
			synchronized (this)
			{
				// If adding this entry pushes the total past maxCacheWeight, the whole cache is
				// dropped and only the new entry is kept. For example, 480000 + 30000 = 510000 >
				// 500000 leaves just this entry, with weight 30000.
				cacheWeight += resource.weight;
				if (cacheWeight > maxCacheWeight)
				{
					cachedResources.clear();
					cacheWeight = resource.weight;
				}
				cachedResources.put(identity, resource);
			}
			return content;
		} catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * This class represents an external resource, i.e. an object
	 * which is created using an input stream read at a specific URL. While the resource is in
	 * cache, it may regularly be rechecked with MTime or ETag (whichever is present in
	 * the HTTP headers). 
	 */
	public class ExternalResource
	{
		private String				resourceMethod;
		private String				resourceUrl;
		private String				postParameters;
		private SoftReference<T>	content;
		private long				lastModified;	// The date when the resource was last modified, in milliseconds since 1970
		private long				expiration;		// The date when the resource expires, in milliseconds since 1970
		private String				etag;			// The ETag of the resource, to verify validity
		private int					weight;         // The size of the resource, in bytes (if applicable)
		
		/** Verify if the resource is still valid, i.e. it wasn't modified since it was loaded */
		public boolean checkStillValid() throws IOException
		{
			// Within its expiration time the resource is trusted without contacting the server.
			if (this.expiration != 0 && new Date().getTime() < this.expiration)
			{
				return true;
			}
			else
			{
				URL url = new URL(this.resourceUrl);
				HttpURLConnection connection = openHttpConnection(url, this.resourceMethod);
				if(this.lastModified != 0)
				{
					connection.setIfModifiedSince(this.lastModified);
				}
				if(this.etag != null)
				{
					connection.setRequestProperty("If-None-Match", this.etag);	// If the ETag of the header matched this etag,
				}																// return RC == 304 ("not modified")

				if(this.resourceMethod.equals("POST"))
				{
					byte[] data = this.postParameters.getBytes("utf-8");

					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("charset", "utf-8");
					connection.setRequestProperty("Content-Length", "" + Integer.toString(data.length));

					OutputStream wr = connection.getOutputStream();
					wr.write(data);
					wr.flush();
					wr.close();
				}
				int 			responseCode;
				responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)	// If the header returns "not modified", simply update the expiration field.
				{
					this.expiration = connection.getExpiration();
					// With no Expires header, the expiration is 0, so the resource is trusted for
					// another 5 seconds before the next check.
					if (this.expiration == 0)
					{
						expiration = System.currentTimeMillis() + 5000;
					}
					return true;
				}
				else
				{
					// Any other status, including a redirect, returns false, and the caller then
					// removes the entry.
					if (responseCode >= 200 && responseCode < 300)	// If the status code reports success (2xx),
					{												// refresh the resource.
						try
						{
							return updateResource(connection);
						}
						finally
						{
							connection.disconnect();
						}
					}
					connection.disconnect();
				}
			}
			return false;
		}

		private boolean updateResource(HttpURLConnection connection) throws IOException
		{
			T newContent;
			try{
				// Factory failures are wrapped as RuntimeException, so they pass the IOException
				// handler in getCachedResource and reach the caller.
				newContent = factory.loadResource(connection.getInputStream(), connection.getContentType());
			}
			catch(Exception ex)
			{
				throw new RuntimeException(ex);
			}

			// Content-Length is -1 when the header is absent, and that value becomes the weight.
			this.weight = connection.getContentLength();
			this.lastModified = connection.getLastModified();
			this.expiration = connection.getExpiration();
			if (this.expiration == 0)
			{
				this.expiration = System.currentTimeMillis() + 5000;
			}
			// The soft reference lets the garbage collector reclaim large content under memory
			// pressure.
			this.content = new SoftReference<T>(newContent);
			this.etag = connection.getHeaderField("ETag");

			return true;
		}

		public T getContent()
		{
			return this.content.get();
		}
		
	}
	
	/**
	 * Initialize and open an HTTP connection, using some general settings for the ExternalResourceManager.
	 */
	private static HttpURLConnection openHttpConnection(URL url, String method) throws IOException
	{
		HttpURLConnection connection;
		connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		
		// Redirects are followed by hand in read() so that the final URL can be recorded for later
		// revalidation.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		
		connection.setRequestProperty("charset","utf-8"); 

		connection.setUseCaches(false);
		return connection;
	}
	
	/**
	 * Load a resource from a given URL address using HTTP.
	 * @param method The HTTP method to use.
	 * @param resourceUrl The URL of the resource.
	 * @param postParameters The POST parameters for the resource, if the method is POST.
	 * @return the loaded resource, in the form of an ExternalResourceManager.ExternalResource object.
	 * @throws IOException If an error occurs during loading.
	 */
	ExternalResource read(String method, String resourceUrl, String postParameters) throws IOException
	{
		HttpURLConnection connection = null;
		try
		{
			int 			responseCode = 0;

			/* The URL may in fact correspond to a chain of redirections, so
			 * "follow the direction" in a loop.
			 */
			
			for (int redirectIdx = 0; redirectIdx < maxRedirectCount; redirectIdx++)
			{
				URL url = new URL(resourceUrl);
				connection = openHttpConnection(url, method);

				if(method.equals("POST"))
				{
					byte[] data = postParameters.getBytes("utf-8");

					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("charset", "utf-8");
					connection.setRequestProperty("Content-Length", "" + Integer.toString(data.length));
					
					OutputStream wr = connection.getOutputStream();
					wr.write(data);
					wr.flush();
					wr.close();
				}
				
				responseCode = connection.getResponseCode();

				if (responseCode >= 300 && responseCode < 400)
				{
					String redirection;

					redirection = connection.getHeaderField("Location");
					if (redirection != null)
					{
						resourceUrl = new URL(url, redirection).toString();
					}
					connection.disconnect();
					// Clearing the reference keeps finally from disconnecting a connection that is
					// already closed.
					connection = null;
					continue;
				}

				break;
			}

			if (responseCode >= 200 && responseCode < 300)
			{
				ExternalResource resource = new ExternalResource();
				resource.resourceMethod = method;
				// Stores the URL after redirects, so revalidation goes straight to it.
				resource.resourceUrl = resourceUrl;
				resource.postParameters = postParameters;
				if(resource.updateResource(connection))
				{
					return resource;
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		} finally
		{
			try
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			} catch (Exception ignored)
			{
			}
		}
	}
}
