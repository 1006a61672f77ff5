/*
 * Version 12.2.7 batch service that keeps the case provider and case writer given at construction
 * and hands them back unchanged, while the servlet context, policy model manager and rulebase
 * lookups come from the inherited registry-backed methods.
 */
package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.server.rest.RESTRegistry;
import com.oracle.determinations.server.rest.batch.AbstractBatchService;
import com.oracle.determinations.server.rest.batch.CaseProvider;
import com.oracle.determinations.server.rest.batch.CaseWriter;

public class BatchService1227 extends AbstractBatchService {

  private final CaseProvider caseProvider;
  private final CaseWriter caseWriter;

  public BatchService1227( RESTRegistry registry, CaseProvider resourceCaseProvider, CaseWriter resourceCaseWriter ) {
    super(registry);
    this.caseProvider = resourceCaseProvider;
    this.caseWriter = resourceCaseWriter;
  }

  @Override
  public CaseProvider getProviderFactory() {
    // Returns the shared factory provider; a per-run provider comes from calling getInstance on it
    // with a rulebase and request walker.
    return this.caseProvider;
  }

  @Override
  public CaseWriter getCaseWriter() {
    return this.caseWriter;
  }
}
