package com.oracle.determinations.remote.worker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Specifies the path to a Rulebase file that the worker is to load
 */
public class RulebasePath extends WorkerMessage {
	public String path;

	public RulebasePath(String path) {
		this.path = path;
	}

	/**
	 * The payload is only the path as UTF, so it must encode to at most 65535 bytes.
	 */
	public void write(DataOutput output) throws IOException {
		output.writeUTF(path);
	}

	public static RulebasePath read(DataInput input) throws IOException {
		String path = input.readUTF();
		return new RulebasePath(path);
	}
}
