/*
 * Serves rulebases to interview code by asking a resolver plugin for metadata and streams,
 * filtering them by a deployment-channel bit mask, and building InterviewRulebase objects from
 * those streams. Loaded rulebases go into a soft-reference cache guarded by a read/write lock, so
 * a lookup by identifier reuses a rulebase until the garbage collector reclaims it, after which it
 * is rebuilt from the resolver. A single debugging rulebase, set from raw bytes, is added to
 * listings and checked before the cache and the resolver in every lookup. The resolver is
 * initialised in the constructor and destroyed together with the cache in destroy.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;
import com.oracle.determinations.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// The RulebaseService looks up rulebases through the configured resolver.  The actual rulebase data is
// provided as an InputStream which is used to read the rulebase.  Loaded rulebases are cached as soft references,
// keyed by the id of their canonical identifier.
public final class RulebaseService {
	private final static Logger log = LogManager.getLogger( RulebaseService.class );

	/**
	 * The read lock covers cache lookups; the write lock covers inserts, the sweep of dead entries
	 * and clearing.
	 */
	private final ReadWriteLock readWriteLock            = new ReentrantReadWriteLock();
	private final RulebaseResolverPlugin resolver;
	/**
	 * Values are soft references, so the JVM may reclaim cached rulebases under memory pressure; a
	 * cleared reference stays in the map until clearDeadReferencesInCache sweeps it.
	 */
	private       Map<String,SoftReference<InterviewRulebase>> rulebaseCache = new HashMap<>();

	// Temporary storage for debugging rulebase
	private InterviewRulebase debuggingRulebase = null;

	/**
	 * Calls initialise on the resolver immediately, so the resolver is ready for lookups as soon
	 * as the service exists.
	 */
	RulebaseService( RulebaseResolverPlugin resolver ) {
		this.resolver = resolver;
		resolver.initialise();		
	}

	/**
	 * Keeps a resolver entry when its channel bits overlap the mask: mask 0b011 with entry
	 * channels 0b010 gives 0b010 > 0, so it is kept, while mask 0b001 gives 0 and drops it. The
	 * debugging rulebase is appended regardless of the mask, labelled as an interview deployment.
	 */
	public RulebaseInfo[] getRulebaseInfos( byte deployChannels ) {

		ArrayList<RulebaseInfo> result = new ArrayList<>();
		for( RulebaseInfo info : resolver.getRulebaseInfos() )
			if( (deployChannels & info.getDeploymentChannels()) > 0 )
				result.add( info );

		if( debuggingRulebase != null )
			result.add( RulebaseInfo.createWithDefaultMetadata( debuggingRulebase.getCanonicalIdentifier(), debuggingRulebase.getName(), RulebaseInfo.DEPLOYED_INTERVIEW ) );

		return result.toArray( new RulebaseInfo[result.size()] );

	}

	public RulebaseInfo getRulebaseInfo( String rulebaseName, byte deployChannels ) {

		// The debugging rulebase wins over any resolver rulebase with the same name and skips the
		// channel check.
		if( debuggingRulebase != null && debuggingRulebase.getName().equals( rulebaseName ) )
			return RulebaseInfo.createWithDefaultMetadata( debuggingRulebase.getCanonicalIdentifier(), rulebaseName, RulebaseInfo.DEPLOYED_INTERVIEW );

		RulebaseInfo info = resolver.getRulebaseInfo( rulebaseName );
		// Null is returned both when the resolver knows no such name and when the rulebase is on
		// none of the requested channels.
		return ( info != null && (deployChannels & info.getDeploymentChannels()) > 0 ) ? info : null;

	}

	/**
	 * Builds every rulebase the resolver lists on the requested channels, caches them all, and
	 * appends the debugging rulebase without caching it.
	 */
	public InterviewRulebase[] listRulebases( byte deploymentChannels ) {

		try {

			// List the rulebases
			RulebaseInfoStream[] rbis = resolver.getRulebases();

			// Convert to the internal rulebase class
			ArrayList<InterviewRulebase> rulebases = new ArrayList<>();
			for( RulebaseInfoStream rbi : rbis ) {
				RulebaseInfo info = rbi.getInfo();
				if( (deploymentChannels & info.getDeploymentChannels()) > 0 ) {
					// try-with-resources closes each selected stream once the rulebase has been
					// read from it.
					try( InputStream rulebaseStream = rbi.getStream() ) {
						rulebases.add( new InterviewRulebase( info.getCanonicalIdentifier(), info.getName(), info.getDeploymentVersion(), rulebaseStream ) );
					} catch( Exception e ) {
						e.printStackTrace();
						// On a failure, the stream of every entry in the listing is closed before
						// throwing, so entries the loop never reaches are released too.
						for( RulebaseInfoStream other : rbis )
							IOUtil.closeSafe( other.getStream() );
						throw new RulebaseLoadingException( "Error loading rulebase id=" + info.getCanonicalIdentifier() + ", name= " + info.getName(), e );
					}
				} else {
					// Streams of rulebases outside the requested channels are closed unread.
					IOUtil.closeSafe( rbi.getStream() );
				}
			}

			// Add to rulebase cache
			addRulebaseToCache( rulebases );

			// append debugging rulebase
			if( debuggingRulebase != null )
				rulebases.add( debuggingRulebase );

			// Return it
			return rulebases.toArray( new InterviewRulebase[rulebases.size()] );

		} catch ( RulebaseLoadingException e ) {
			// Rethrown unchanged so the per-rulebase message is not wrapped again by the generic
			// catch below.
			throw e;
		} catch( Exception e ) {
			throw new RulebaseLoadingException( "Error loading rulebases", e );
		}

	}

	/**
	 * Resolves the name through getRulebaseInfo, so the channel filter and the debugging override
	 * apply; a name that is filtered out is reported as not found.
	 */
	public InterviewRulebase getRulebase( String rulebaseName, byte deploymentChannels ) {
		RulebaseInfo info = getRulebaseInfo( rulebaseName, deploymentChannels );
		if( info == null )
			throw new RulebaseNotFoundException( rulebaseName );
		return getRulebase( info.getCanonicalIdentifier() );
	}

	/**
	 * Lookup order is debugging rulebase, then cache, then resolver; a resolver hit is built,
	 * cached and returned, so a repeated call with the same identifier normally comes from the
	 * cache.
	 */
	public InterviewRulebase getRulebase( RulebaseIdentifier identifier ) throws RulebaseNotFoundException {

		if( identifier == null )
			throw new RulebaseNotFoundException( "<null>" );

		if( debuggingRulebase != null && debuggingRulebase.getCanonicalIdentifier().equals( identifier ) )
			return debuggingRulebase;

		// Firstly load from cache.  If unsuccessful then load it from store
		InterviewRulebase rulebase = getRulebaseFromCache( identifier );
		if( rulebase == null ) {

			// Get the rulebase stream from the resolver and throw an exception if not found
			RulebaseInfoStream rbis = resolver.findRulebase( identifier );
			if( rbis == null )
				throw new RulebaseNotFoundException( identifier );

			// Create the rulebase instance
			RulebaseInfo info = rbis.getInfo();
			InputStream rulebaseStream = rbis.getStream();
			try {
				rulebase = new InterviewRulebase( info.getCanonicalIdentifier(), info.getName(), info.getDeploymentVersion(), rulebaseStream );
			} finally {
				// Closing in finally releases the stream even when building the rulebase throws.
				IOUtil.closeSafe( rulebaseStream );
			}

			// Add the rulebase to the cache
			addRulebaseToCache( Arrays.asList( rulebase ) );

		}

		// Return the rulebase
		return rulebase;

	}

	/**
	 * put replaces any entry with the same identifier id, so a reload supersedes the older cached
	 * instance.
	 */
	private void addRulebaseToCache( List<InterviewRulebase> rulebases ) {
		readWriteLock.writeLock().lock();
		try {
			for( InterviewRulebase rulebase : rulebases )
				rulebaseCache.put( rulebase.getCanonicalIdentifier().id, new SoftReference<>( rulebase ) );
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Sweeps the whole map for references the garbage collector has cleared; it runs only when a
	 * lookup meets such an entry.
	 */
	private void clearDeadReferencesInCache() {
		readWriteLock.writeLock().lock();
		try {
			Iterator<Map.Entry<String,SoftReference<InterviewRulebase>>> it = rulebaseCache.entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry<String,SoftReference<InterviewRulebase>> entry = it.next();
				if( entry.getValue().get() == null ) {
					if( log.isDebugEnabled() )
						log.debug( "Removing dead reference for " + entry.getKey() );
					it.remove();
				}
			}
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	private InterviewRulebase getRulebaseFromCache( RulebaseIdentifier identifier ) {
		SoftReference<InterviewRulebase> ref;
		InterviewRulebase rulebase = null;
		readWriteLock.readLock().lock();
		try {
			// Only the map read is under the read lock; the sweep takes the write lock itself
			// after release, because a ReentrantReadWriteLock read lock cannot be upgraded.
			ref = rulebaseCache.get( identifier.id );
		} finally {
			readWriteLock.readLock().unlock();
		}
		if( ref != null ) {
			rulebase = ref.get();
			if( rulebase == null )
				clearDeadReferencesInCache();
		}
		if( log.isDebugEnabled() )
			if( ref == null )
				log.debug( "**** No reference for " + identifier );
			else if( rulebase == null )
				log.debug( "**** Rulebase SoftReference was null" );
			else
				log.debug( "**** Rulebase got from cache" );
		return rulebase;
	}

	/**
	 * Replaces any earlier debugging rulebase; the debugger id becomes its identifier and its
	 * deployment version is -1. It never enters the cache and is found only through this field.
	 */
	public InterviewRulebase setDebuggingRulebase( String debuggerId, String rulebaseName, byte[] rbData ) {
		debuggingRulebase = new InterviewRulebase( new RulebaseIdentifier( debuggerId ), rulebaseName, -1, new ByteArrayInputStream( rbData ) );
		return debuggingRulebase;
	}

	/**
	 * Clears the cache under the write lock before the resolver is destroyed.
	 */
	public void destroy() {
		readWriteLock.writeLock().lock();
		try {
			rulebaseCache.clear();
		} finally {
			readWriteLock.writeLock().unlock();
		}
		resolver.destroy();
	}

	public RulebaseResolverPlugin getResolver() {
		return resolver;
	}

}
