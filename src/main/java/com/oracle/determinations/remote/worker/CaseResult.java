/*
 * Outcome of one case, holding an error message or result XML, and the factories set only one of
 * them. It travels as a single code byte, 0 for an error or 1 for a result, followed by that one
 * string in modified UTF-8.
 */
package com.oracle.determinations.remote.worker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CaseResult extends WorkerMessage {
	public String errorMessage = null;
	public String resultXML = null;

	public static CaseResult failure(String message) {
		CaseResult result = new CaseResult();
		result.errorMessage = message;
		return result;
	}

	public static CaseResult success(String resultXML) {
		CaseResult result = new CaseResult();
		result.resultXML = resultXML;
		return result;
	}

	private static int RESULT_CODE = 1;
	private static int ERROR_CODE = 0;

	public void write(DataOutput output) throws IOException {
		// A non-null errorMessage wins, so a result with both fields set is sent as a failure.
		if (errorMessage != null) {
			output.writeByte(ERROR_CODE);
			output.writeUTF(errorMessage);
		} else {
			output.writeByte(RESULT_CODE);
			output.writeUTF(resultXML);
		}
	}

	public static CaseResult read(DataInput input) throws IOException {
		byte nextObjType = input.readByte();
		// Any code other than 0 is read as a success.
		if (nextObjType == ERROR_CODE) {
			return CaseResult.failure(input.readUTF());
		} else {
			return CaseResult.success(input.readUTF());
		}
	}
}
