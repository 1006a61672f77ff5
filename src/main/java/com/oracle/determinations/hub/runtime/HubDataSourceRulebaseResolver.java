package com.oracle.determinations.hub.runtime;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.PolicyModelService;
import com.oracle.determinations.hub.service.impl.PolicyModelServiceImpl;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.JNDIConnectionFactory;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;
import com.oracle.determinations.server.plugins.HubPolicyModelLoader;
import com.oracle.determinations.server.plugins.HubRulebaseVersionUtil;
import com.oracle.determinations.util.VersionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Plugin implementation for the Interview Runtime to resolve rulebase
 * identifiers to either the latest deployed rulebase or a specific deployable
 * version stored in the Hub.
 *
 * The plugin is initialised with the type of rulebase that it serves, and
 * caches rulebase identifiers and infos through a {@link HubPolicyModelLoader}.
 */
public abstract class HubDataSourceRulebaseResolver implements RulebaseResolverPlugin {

  private static final Logger log = LogManager.getLogger(HubDataSourceRulebaseResolver.class);

  private final int runtimeType;

  private final String runtimeVersion;

  private final boolean compatibility;

  private HubPolicyModelLoader versionCache;

  private PolicyModelService hubPolicyModelService;

  private RulebaseService rulebaseService;

  /**
   * Initialise this {@link HubDataSourceRulebaseResolver} to recognise and deploy
   * the given type of rulebases.
   * @param runtimeType The type of rulebase to serve
   */
  protected HubDataSourceRulebaseResolver(final int runtimeType)
  {
    this.runtimeType = runtimeType;
    this.runtimeVersion = Version.VERSION_ID;
    // True when the engine's compatible version is lower than the given literal. In that mode only
    // latest deployments flagged for compatibility mode are served.
    this.compatibility = VersionUtils.isLowerVersion(Version.COMPATIBLE_VERSION, "12.2.14");
  }

  /**
   * Must run before any lookup: versionCache and hubPolicyModelService stay null until this method
   * completes.
   */
  public void initialise() {
    log.info("initialising HubDataSourceRulebaseResolver for runtimeVersion " + runtimeVersion + " and type " + runtimeType);
    // Use a JDBCConnectionFactory if the hub.jdbc environment variable is
    //   provided, or a JNDIConnectionFactory otherwise.
    final String testJDBC = System.getenv("hub.jdbc");
    final ConnectionFactory connectionFactory;
    if (testJDBC != null)
      connectionFactory = new JDBCConnectionFactory(null,testJDBC);
    else
      connectionFactory = JNDIConnectionFactory.getInstance("java:comp/env/hubDS");
    // Both the JDBC and JNDI factories feed the same storage strategy, so everything after this
    // point does not depend on which one was chosen.
    final JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
    hubPolicyModelService = new PolicyModelServiceImpl(strategy);
    versionCache = new HubPolicyModelLoader(runtimeType);
  }

  public RulebaseIdentifier getIdentifier(final String name) throws RulebaseLoadingException {
    // -1 means the identifier carries no version. Such names are resolved by the cache; versioned
    // identifiers are passed back unchanged, without checking that the version exists.
    long version = HubRulebaseVersionUtil.versionFromIdentifier(name);
    if (version == -1)
      return versionCache.getIdentifier(name);
    else
    {
      log.debug("getIdentifier called with name:version: " + name + ", returning same without checking");
      return new RulebaseIdentifier(name);
    }
  }

  /**
   * Attempt to get the latest RulebaseInfo known about by this resolver.
   * This should be called only when getIdentifier may have been called first,
   * in which case we know that the name will be the name of the rulebase.
   */
  public RulebaseInfo getRulebaseInfo(final String name) {
    // Any version suffix is stripped, so a versioned identifier still yields the latest info for
    // its name.
    return versionCache.getLatestRulebaseInfo(HubRulebaseVersionUtil.nameFromIdentifier(name));
  }

  public RulebaseInfoStream[] getRulebases() throws RulebaseLoadingException
  {
    return versionCache.getAllDeployed(runtimeType, hubPolicyModelService);
  }

  public RulebaseInfo[] getRulebaseInfos() throws RulebaseLoadingException
  {
    return versionCache.getRulebaseInfos();
  }

  /**
   * Load and return a rulebase matching the given identifier.
   * Without a version in the identifier the latest deployed rulebase is
   * loaded, otherwise the given deployable version.
   */
  public RulebaseInfoStream findRulebase(final RulebaseIdentifier identifier)
  {
    try
    {
      final String name = HubRulebaseVersionUtil.nameFromIdentifier(identifier.id);
      long version = HubRulebaseVersionUtil.versionFromIdentifier(identifier.id);
      final RulebaseData rb;
      // No version selects the latest deployed rulebase; otherwise the version is narrowed to int
      // and the deployable version is looked up.
      if (version == -1)
        rb = this.hubPolicyModelService.getDeployedInterviewByProjectName(name,this.runtimeType,true);
      else
        rb = this.hubPolicyModelService.getDeployableInterviewByProjectNameVersion(name,(int)version,this.runtimeType,true);

      // A missing rulebase is reported as null, not as an exception.
      if (rb == null)
      {
        log.info("Could not get rulebase from name=" + name + " version" + version);
        return null;
      }

      // The compatibility filter applies only to latest-version lookups; an explicit version is
      // served whatever its compatibility flag.
      if (version == -1 && this.compatibility && !rb.isInCompatibilityMode())
      {
        log.info("Found rulebase but the resolver is in compatibility mode and this rulebase is not set for comaptibility mode.");
        return null;
      }

      return HubRulebaseVersionUtil.getInfoStreamFromData(rb);

    }
    catch (final Exception e)
    {
      // Every failure, unchecked ones included, is rethrown unchecked with the identifier
      // attached. After destroy, the null service also ends up here.
      throw new RuntimeException("Failed to load rulebase with identifier " + identifier, e);
    }
  }

  public void destroy()
  {
    this.hubPolicyModelService = null;
  }

  @Override
  public RulebaseResolverPlugin getInstance(final InterviewEngineRegisterArgs args)
  {
    // Every registration gets this same instance, so the cache and service are shared between
    // them.
    return this;
  }
}
