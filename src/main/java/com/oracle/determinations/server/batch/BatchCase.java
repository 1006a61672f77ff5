/*
 * Holds one case of a batch run: its id, the batch configuration, the input data to assess and the
 * result once set. It also gathers the error and warning events raised for the case. The latch and
 * the processed flag let the thread that hands the case to a worker learn when the case is done.
 */
package com.oracle.determinations.server.batch;

import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.server.assess.data.AssessWarningRuleEvent;
import com.oracle.determinations.server.batch.event.BatchAssessErrorEvent;
import com.oracle.determinations.server.batch.event.BatchAssessWarningEvent;
import com.oracle.determinations.server.batch.event.BatchErrorEvent;
import com.oracle.determinations.server.batch.event.BatchWarningEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BatchCase {
    private Object id;
    private BatchConfig batchConfig;
    private AssessData inputData;
    private AssessResult outputData;

    /** Counted down when a pool worker has assessed the case; null when assessed serially. */
    private CountDownLatch latch;

    /** Set once the case has been assessed, even with rule errors. */
    private volatile boolean processed = false;

    /**
     * Both lists are created once and never replaced, so the clear methods empty them in place and
     * the getters return these same live lists, which callers can change.
     */
    private final List<BatchWarningEvent> warnings = new ArrayList<BatchWarningEvent>();
    private final List<BatchErrorEvent> errors = new ArrayList<BatchErrorEvent>();

    public void setId(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public void setBatchConfig(BatchConfig batchConfig) {
        this.batchConfig = batchConfig;
    }

    public BatchConfig getBatchConfig() {
        return batchConfig;
    }

    public void setInputData(AssessData inputData) {
        this.inputData = inputData;
    }

    public AssessData getInputData() {
        return inputData;
    }

    public void setOutputData(AssessResult outputData) {
        this.outputData = outputData;
    }

    /**
     * True only after setOutputData was given a non-null result.
     */
    public boolean hasOutputData() {
        return outputData != null;
    }

    public AssessResult getOutputData() {
        return outputData;
    }

    public boolean hasErrorEvents() {
        return !errors.isEmpty();
    }

    public void clearErrorEvents() {
        errors.clear();
    }

    public void addErrorEvent(BatchErrorEvent event) {
        errors.add(event);
    }

    /**
     * Wraps each rule error in a BatchAssessErrorEvent and appends it after any errors already
     * held, keeping the given order; an empty list adds nothing.
     */
    public void addAssessErrorRuleEvents(List<AssessErrorRuleEvent> events) {
        for (AssessErrorRuleEvent event : events)
            errors.add(new BatchAssessErrorEvent(event));
    }

    public List<BatchErrorEvent> getErrorEvents() {
        return errors;
    }

    public boolean hasWarningEvents() {
        return !warnings.isEmpty();
    }

    public void clearWarningEvents() {
        warnings.clear();
    }

    public void addWarningEvent(BatchWarningEvent warningEvent) {
        warnings.add(warningEvent);
    }

    /**
     * Same as for errors: each rule warning is wrapped in a BatchAssessWarningEvent and appended
     * in order.
     */
    public void addAssessWarningRuleEvents(List<AssessWarningRuleEvent> events) {
        for (AssessWarningRuleEvent event : events)
            warnings.add(new BatchAssessWarningEvent(event));
    }

    public List<BatchWarningEvent> getWarningEvents() {
        return warnings;
    }

    /**
     * Empties both lists, errors first, so the case can be assessed again without old events.
     */
    public void clearErrorAndWarningEvents() {
        clearErrorEvents();
        clearWarningEvents();
    }

    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    /**
     * Nothing resets the flag, so once marked the case stays processed.
     */
    public void markProcessed() {
        processed = true;
    }

    /**
     * Because the flag is volatile, a write by markProcessed on a worker thread is visible here
     * without further synchronization.
     */
    public boolean wasProcessed() {
        return processed;
    }
}
