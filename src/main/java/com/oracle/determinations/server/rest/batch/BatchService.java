package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.server.rest.RESTService;

/**
 * Interface implemented to represent the actual REST service, which is version-agnostic and
 * passed around to each discrete version instance.
 *
 */
public interface BatchService extends RESTService {

  /**
   * @return a {@link PolicyModelManager} instance for retrieving rulebase and scenario
   *         information.
   */
  PolicyModelManager getPolicyModelManager();

  /**
   * @return a {@link CaseProvider} instance.
   */
  CaseProvider getProviderFactory();

  /**
   * @return a {@link CaseWriter} instance.
   */
  CaseWriter getCaseWriter();
}
