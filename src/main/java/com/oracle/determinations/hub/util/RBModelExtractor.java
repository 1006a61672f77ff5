/*
 * Wraps a rulebase file container, first passed through RulebaseUpgrader.upgradeRulebase, and
 * answers questions about it: data-service mappings, seed metadata, locales, version info, an
 * expanded view and the loaded rulebase model. The loaded model is cached only through a weak
 * reference, so the garbage collector may drop it and getRulebaseDataModel reloads it on demand.
 * The locale methods use that cached model while it is still reachable and otherwise ask
 * RulebaseLoader to read the container. Whichever locale method first finds a default locale
 * stores it in a shared volatile field that later calls reuse.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.RulebaseLoader;
import com.oracle.determinations.engine.RulebaseVersion;
import com.oracle.determinations.hub.model.SnapshotMappingInfo;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.upgrade.RulebaseUpgrader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class RBModelExtractor
{
	private final FilesContainer                container;
	/**
	 * Weakly held so the model can be reclaimed when memory is short; this field is not volatile,
	 * so concurrent callers may each load their own copy.
	 */
	private WeakReference<Rulebase>             rulebaseModel;
	/**
	 * Filled by the first locale lookup that finds a non-null value and not overwritten afterwards
	 * by getRulebaseLocales.
	 */
	private volatile String                     defaultLocale;

	//-----------------------------------------------------------------------

	private RBModelExtractor( FilesContainer container )
	{
		this.container = Objects.requireNonNull( container );
	}

	/**
	 * Goes from snapshot to compiled rulebase bytes, to a zip-backed container, and then through
	 * the upgrade step.
	 */
	public static RBModelExtractor fromSnapshotBuffer( ByteBuffer snapshot )
	throws IOException
	{
		SnapshotView view = new SnapshotView( snapshot );
		return fromRulebaseBuffer( view.getCompiledRulebaseBuffer() );
	}

	public static RBModelExtractor fromRulebaseBuffer( ByteBuffer rulebase )
	{
		return fromFilesContainer( new FilesContainerWithZip( rulebase ) );
	}

	public static RBModelExtractor fromFilesContainer( FilesContainer container )
	{
		// The instance keeps the upgraded container, not the one passed in; a null upgrade result
		// fails in the constructor's requireNonNull.
		return new RBModelExtractor( RulebaseUpgrader.upgradeRulebase( container ) );
	}

	//-----------------------------------------------------------------------

	public SnapshotMappingInfo getDataServiceMappingInfo()
	throws IOException
	{
		return SnapshotMappingInfo.findRulebaseMappings( container );
	}

	public SeedDataUtils.SeedDataItem getSeedMetaData()
	{
		return SeedDataUtils.getSeedableModel( getRulebaseDataModel() );
	}

	public List<String> getRulebaseLocales()
	{
		List<String> locales = null;

		// The field is read once into a local, so the null check and get() act on the same
		// reference even if another thread replaces it.
		WeakReference<Rulebase> rulebaseModelRef = this.rulebaseModel;
		if( rulebaseModelRef != null )
		{
			Rulebase rulebaseModel = rulebaseModelRef.get();
			if( rulebaseModel != null )
			{
				Collection<String> localeSet = rulebaseModel.getAvailableLocales();
				String defaultLocale = rulebaseModel.getDefaultLocale();

				List<String> localeList = new ArrayList<>( localeSet );
				if( defaultLocale != null )
				{
					// Moves the default to the front: for [en, fr, de] with default de, idx is 2
					// and the list becomes [de, en, fr]; idx 0 or -1 (absent) leaves the order
					// unchanged.
					int idx = localeList.indexOf( defaultLocale );
					if( idx > 0 )
					{
						localeList.remove( idx );
						localeList.add( 0, defaultLocale );
					}

					if( this.defaultLocale == null )
						this.defaultLocale = defaultLocale;
				}

				locales = Collections.unmodifiableList( localeList );
			}
		}

		// Reached when no model was ever loaded or it has been collected; the loader's list is
		// returned as it comes and its first entry is taken as the default.
		if( locales == null )
		{
			locales = RulebaseLoader.getRulebaseLocales( container );
			if( this.defaultLocale == null && !locales.isEmpty() )
				this.defaultLocale = locales.get( 0 );
		}

		return locales;
	}

	public String getDefaultRulebaseLocale()
	{
		// Looks up the cached field, then the live model, then the container; a null result is
		// stored too, so later calls repeat the lookup.
		String locale = defaultLocale;
		if( locale == null )
		{
			WeakReference<Rulebase> rulebaseModelRef = this.rulebaseModel;
			if( rulebaseModelRef != null )
			{
				Rulebase rulebaseModel = rulebaseModelRef.get();
				if( rulebaseModel != null )
					locale = rulebaseModel.getDefaultLocale();
			}

			if( locale == null )
				locale = RulebaseLoader.getDefaultRulebaseLocale( container );

			defaultLocale = locale;
		}

		return locale;
	}

	public RulebaseVersion getRulebaseVersionInfo()
	{
		return RulebaseLoader.getRulebaseVersionInfo( container );
	}

	public ExpandedRulebase getExpandedRulebase()
	{
		// Reuses the container when the upgrade already produced an ExpandedRulebase and only
		// wraps it otherwise.
		return container instanceof ExpandedRulebase ? ( ExpandedRulebase )container
		                                             : new ExpandedRulebase( container );
	}

	public Rulebase getRulebaseDataModel()
	{
		WeakReference<Rulebase> rulebaseModelRef = this.rulebaseModel;
		Rulebase rulebase = rulebaseModelRef == null ? null : rulebaseModelRef.get();
		if( rulebase == null )
		{
			// The fresh model is strongly held only by the caller, so it can be collected once the
			// caller drops it and will be reloaded next time.
			rulebase = RulebaseLoader.loadRulebaseModelOnly( container );
			this.rulebaseModel = new WeakReference<Rulebase>( rulebase );
		}

		return rulebase;
	}
}
