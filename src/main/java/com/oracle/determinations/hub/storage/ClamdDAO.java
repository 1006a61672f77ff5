/*
 * Declares an interface whose capacity check for a given size and scans of a byte buffer or an
 * input stream run asynchronously, each returning a Future of a StreamResponse.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.clamav.StreamResponse;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

public interface ClamdDAO {
	
	public boolean isServerAvailable();
	public boolean isEnabled();
	public void updateServiceLocation(String serviceLocation) ;
	public abstract Future<StreamResponse> ensureCapacityAsync(long size) ;
	public abstract Future<StreamResponse> scanBufferAsync(ByteBuffer buffer) ;
	public abstract Future<StreamResponse> scanStreamAsync(InputStream stream) ;
	public abstract void shutdown() ;
	
}
