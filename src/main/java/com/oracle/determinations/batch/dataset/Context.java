package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.CaseProvider;

/**
 * Context holds the case counts, case provider and case output for a batch session.
 */
public class Context {

    /**
     * The total number of cases in the batch session.
     */
    private final int totalCaseCount;

    /**
     * The number of cases handled locally.
     */
    private final int localCaseCount;
    
	private final CaseProvider caseProvider;
	
	private final CaseOutput caseOutput;
	
	/**
	 * The counts are stored as given. No check ties localCaseCount to totalCaseCount, and nothing
	 * rejects negative values or a null provider or output.
	 */
	public Context(int totalCaseCount, int localCaseCount, CaseProvider caseProvider, CaseOutput caseOutput) {
	    this.totalCaseCount = totalCaseCount;
	    this.localCaseCount = localCaseCount;
	    this.caseProvider = caseProvider;
	    this.caseOutput = caseOutput;
	}
	
	public CaseProvider getCaseProvider() {
		return caseProvider;
	}
	
	public CaseOutput getCaseOutput() {
		return caseOutput;
	}

    public int getTotalCaseCount() { return totalCaseCount; }

    public int getLocalCaseCount() { return localCaseCount; }
}
