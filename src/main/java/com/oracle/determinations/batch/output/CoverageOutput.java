package com.oracle.determinations.batch.output;

import com.oracle.determinations.batch.BatchCoverage;
import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.batch.local.Slave;
import com.oracle.determinations.batch.local.SlaveSet;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CoverageOutput implements CaseOutput {

	private static final Logger LOGGER = LogManager.getLogger(CoverageOutput.class);

	private String reportFileName;

	private SlaveSet slaveSet;
	private int caseCount;
	private BatchCoverage batchCoverage = new BatchCoverage();

	/**
	 * Create a new {@code CoverageOutput} linked to the given output location.
	 * 
	 * @param outputFileName The output file name
	 * @param slaveSet The slaves whose coverage output is merged in, or {@code null}
	 */
	public CoverageOutput(String outputFileName, SlaveSet slaveSet) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Initialising coverage output: reportFileName=" + outputFileName);
		}
		this.reportFileName = outputFileName;
		this.slaveSet = slaveSet;
	}

	@Override
	public void output(Case theCase) {
		caseCount++;
		batchCoverage.addCoverage(theCase);
	}

	@Override
	public void finalise() {
		try {
			// if slaves, merge in the coverage from each slave's output
			if (this.slaveSet != null) {
				for (Slave slave : this.slaveSet.getSlaves()) {
					this.batchCoverage.mergeFrom(slave.getOutputPath());
				}
			}
			batchCoverage.write(reportFileName);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Coverage output complete");
			}
		} catch (IOException io) {
			throw new OutputException("I/O error occurred while creating coverage output", io);
		}
	}

	/**
	 * Nothing to release; the report file is written in finalise.
	 */
	@Override
	public void close() {

	}

	@Override
	public int getCaseCount() {
		// Counts only cases output in this process; coverage merged from slaves in finalise is not
		// counted.
		return caseCount;
	}

	@Override
	public void bindInferredEntities(Case c) {
		// nothing to do
	}
}
