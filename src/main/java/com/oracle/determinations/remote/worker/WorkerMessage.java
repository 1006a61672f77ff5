/*
 * Wire framing for worker messages: each starts with an int code from the constants below,
 * followed by that type's payload. read dispatches on the code to the matching type's read. write
 * puts the code before a message's payload, while END and ERROR have their own writers.
 */
package com.oracle.determinations.remote.worker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WorkerMessage {
	public static final int END = 0;
	public static final int SET_RULEBASE = 1;
	public static final int SET_RULEBASE_PATH = 2;
	public static final int EXECUTE_SCRIPT = 3;
	public static final int SCRIPT_RESULT = 4;
	public static final int ACK = 5;
	public static final int ERROR = 6;

	/**
	 * Returns null for END and a String for ERROR, so callers tell these apart by type; an unknown
	 * code throws IOException.
	 */
	public static Object read(DataInput input) throws IOException {
		int messageCode = input.readInt();
		switch (messageCode) {
		case END:
			return null;
		case SET_RULEBASE:
			return RulebaseData.read(input);
		case SET_RULEBASE_PATH:
			return RulebasePath.read(input);
		case EXECUTE_SCRIPT:
			return Script.read(input);
		case SCRIPT_RESULT:
			return ScriptResult.read(input);
		case ACK:
			return Ack.INSTANCE;
		case ERROR:
			return input.readUTF();
		default:
			throw new IOException("unrecognised message");
		}
	}

	/**
	 * Only the types tested below are framed; any other WorkerMessage writes no bytes at all.
	 */
	public static void write(DataOutput output, WorkerMessage msg) throws IOException {
		if (msg instanceof RulebaseData) {
			output.writeInt(SET_RULEBASE);
			((RulebaseData) msg).write(output);
		}
		if (msg instanceof RulebasePath) {
			output.writeInt(SET_RULEBASE_PATH);
			((RulebasePath) msg).write(output);
		} else if (msg instanceof Script) {
			output.writeInt(EXECUTE_SCRIPT);
			((Script) msg).write(output);
		} else if (msg instanceof ScriptResult) {
			output.writeInt(SCRIPT_RESULT);
			((ScriptResult) msg).write(output);
		} else if (msg instanceof Ack) {
			output.writeInt(ACK);
		}
	}

	/**
	 * Writes this message's payload; the static write puts its code in front. A message with no
	 * payload, such as Ack, writes nothing here.
	 */
	public void write(DataOutput output) throws IOException {
	}

	public static void writeEnd(DataOutput output) throws IOException {
		output.writeInt(END);
	}

	/**
	 * The error text follows the code as one UTF string, which read returns as a String.
	 */
	public static void writeError(DataOutput output, String errMessage) throws IOException {
		output.writeInt(ERROR);
		output.writeUTF(errMessage);
	}

}
