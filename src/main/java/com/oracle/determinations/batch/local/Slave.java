/*
 * Wraps a launched worker process. Construction starts a thread that copies the process's output
 * to standard output. waitFor blocks until the process ends, and exitValue reads its result
 * afterwards. The path and identifier fields only hold values that callers set.
 */
package com.oracle.determinations.batch.local;

import com.oracle.determinations.batch.exceptions.BatchExecutionException;

public class Slave {
	
	private Process process;
	private String identifier;
	
	private String outputPath;
	private String summaryPath;

	public Slave(Process process) {
		this.process = process;
		CSVWorkerWatcher workerWatcher = new CSVWorkerWatcher(process.getInputStream());
		(new Thread(workerWatcher)).start();
	}

	public void waitFor() {
		try {
			process.waitFor();
		} catch (InterruptedException ex) {
			throw new BatchExecutionException("Failed waiting for slave", ex);
		}
	}

	public void destroy() {
		process.destroy();
	}

	/**
	 * Process.exitValue throws if the process has not yet ended, so call this after waitFor.
	 */
	public int exitValue() {

		return process.exitValue();
	}

	// files
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}
	public String getOutputPath() {
		return this.outputPath;
	}
	public void setSummaryPath(String summaryPath) {
		this.summaryPath = summaryPath;
	}
	public String getSummaryPath() {
		return this.summaryPath;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public String getIdentifier() {
		return this.identifier;
	}
}
