/*
 * Worker loop that serves a parent over a pair of streams, one request at a time. Each request is
 * read with WorkerMessage.read. A rulebase load answers Ack or an error, a Script runs against the
 * last loaded rulebase and answers a ScriptResult, and END answers END and stops. Output is
 * flushed after each request so the parent gets the reply before it sends the next one.
 */
package com.oracle.determinations.remote.worker;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.BinaryInputStream;
import com.oracle.determinations.util.BinaryOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WorkerEngine {
	private DataInput m_Input;
	private BinaryOutputStream m_Output;
	/**
	 * Each load replaces this and a failed load clears it, so a script after a failed load gets
	 * the no-rulebase error.
	 */
	private Rulebase m_CurrentRulebase = null;

	public WorkerEngine(InputStream inStream, OutputStream outStream) {
		m_Input = new BinaryInputStream(inStream);
		m_Output = new BinaryOutputStream(outStream);
	}

	/**
	 * Serves a parent process over standard input and output. Standard output carries only the
	 * replies, so anything else printed goes to standard error.
	 */
	public static void main(String[] args) {
		OutputStream out = System.out;
		System.setOut(System.err);
		new WorkerEngine(System.in, out).run();
	}

	public void run() {
		boolean done = false;

		try {
			// Any IOException, including end of input or an unrecognised message code, ends the
			// loop and is only printed to standard error.
			while (!done) {
				Object cmd = WorkerMessage.read(m_Input);
				if ((cmd instanceof RulebaseData) || (cmd instanceof RulebasePath)) {
					String errorMessage = null;
					try {
						if (cmd instanceof RulebaseData) {
							ByteArrayInputStream rbStream = new ByteArrayInputStream(((RulebaseData) cmd).data);
							m_CurrentRulebase = Rulebase.getRulebase(rbStream);
						} else {
							m_CurrentRulebase = Rulebase.getRulebase(((RulebasePath) cmd).path);
						}
					} catch (Exception ex) {
						m_CurrentRulebase = null;
						errorMessage = ex.getMessage();
					}

					if (errorMessage != null) {
						WorkerMessage.writeError(m_Output, errorMessage);
					} else {
						WorkerMessage.write(m_Output, Ack.INSTANCE);
					}
				} else if (cmd instanceof Script) {
					if (m_CurrentRulebase == null) {
						WorkerMessage.writeError(m_Output, "No rulebase loaded");
					} else {
						ScriptRunner runner = new ScriptRunner(m_CurrentRulebase);
						ScriptResult result = runner.run((Script) cmd);
						WorkerMessage.write(m_Output, result);
					}
				} else if (cmd == null) {
					WorkerMessage.writeEnd(m_Output);
					done = true;
				}
				m_Output.flush();
			}
		} catch (IOException ex) {
			System.err.println(ex.toString());
		}
	}
}
