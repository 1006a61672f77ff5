/*
 * Reply to a script, carrying optional coverage followed by the per-case results. A leading byte
 * of 1 means a CoverageSet follows, and otherwise coverage stays null. After that come an int
 * count and each CaseResult in list order.
 */
package com.oracle.determinations.remote.worker;

import com.oracle.determinations.engine.analytics.CoverageSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptResult extends WorkerMessage {
	public List caseResults = new ArrayList();
	public CoverageSet coverage;
	
	public ScriptResult() {
	}
	
	public void write(DataOutput output) throws IOException {
		if (coverage == null) {
			output.writeByte(0);
		} else {
			output.writeByte(1);
			coverage.write(output);
		}

		output.writeInt(caseResults.size());
		for (int i = 0; i < caseResults.size(); i++) {
			// caseResults must hold only CaseResult objects, or this cast throws
			// ClassCastException.
			Object result = caseResults.get(i);
			((CaseResult)result).write(output);
		}
	}

	public static ScriptResult read(DataInput input) throws IOException {
		ScriptResult scriptResult = new ScriptResult();

		// Any byte other than 1 means no coverage follows.
		boolean hasCoverage = input.readByte() == 1;
		if (hasCoverage) {
			scriptResult.coverage = CoverageSet.read(input);
		}
		
		int caseCount = input.readInt();
		for (int i = 0; i < caseCount; i++) {
			CaseResult caseResult = CaseResult.read(input);
			scriptResult.caseResults.add(caseResult);
		}

		return scriptResult;
	}
}
