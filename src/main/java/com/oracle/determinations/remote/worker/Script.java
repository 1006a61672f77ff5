/*
 * Request to run a batch of cases. The outcome settings come first, then an int count, then each
 * case XML as a UTF string; read consumes them in the same order that write emits them.
 */
package com.oracle.determinations.remote.worker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A script
 */
public class Script extends WorkerMessage {
	public ScriptOutcomes outcomes;
	public List cases = new ArrayList();

	public Script() {
	}

	public void write(DataOutput output) throws IOException {
		// outcomes must be set before writing; read always fills it.
		outcomes.write(output);
		
		output.writeInt(cases.size());
		for (int i = 0; i < cases.size(); i++) {
			String caseXML = (String) cases.get(i);
			output.writeUTF(caseXML);
		}
	}

	public static Script read(DataInput input) throws IOException {
		Script script = new Script();

		script.outcomes = ScriptOutcomes.read(input);

		int caseCount = input.readInt();
		for (int i = 0; i < caseCount; i++) {
			String caseXML = input.readUTF();
			script.cases.add(caseXML);
		}

		return script;
	}
}
