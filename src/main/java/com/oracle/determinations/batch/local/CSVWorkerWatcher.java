package com.oracle.determinations.batch.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the output from a spawned process (worker) and pipes it through to standard output.
 *
 */
public class CSVWorkerWatcher implements Runnable {
	
	public BufferedReader processOutput;
	public boolean finished;
	
	private static final Logger log = LogManager.getLogger(CSVWorkerWatcher.class);
	
	public CSVWorkerWatcher(InputStream inputStream) {
		this.processOutput = new BufferedReader(new InputStreamReader(inputStream));
	}
	

	@Override
	public void run() {
		String line;
		try {
			// readLine returns null only at end of stream, so this loop blocks for the worker's
			// whole lifetime.
			while (((line = processOutput.readLine()) != null)) {
				// pipe through the output
				System.out.println(line);
			}

		} catch (IOException ex) {
			log.error("error trying to read slave stream ", ex);
		}
		// Set once the stream ends or a read fails; the stream ends when the worker closes its
		// output, normally on exit.
		finished = true;
	}

}
