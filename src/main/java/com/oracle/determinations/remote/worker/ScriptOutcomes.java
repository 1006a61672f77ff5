/*
 * Options for a script run: whether to return result values, whether to gather coverage, and which
 * entity attributes to examine. They are written as two flag bytes, an int entity count, and each
 * ScriptOutcomeEntity in list order.
 */
package com.oracle.determinations.remote.worker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptOutcomes extends WorkerMessage {
	public boolean wantValues = true;
	public boolean wantCoverage = false;
	public List entities = new ArrayList();

	public ScriptOutcomes() {
	}

	public void write(DataOutput output) throws IOException {
		// write(int) emits only the low byte, so each flag takes one byte holding 1 or 0.
		output.write(wantValues ? 1 : 0);
		output.write(wantCoverage ? 1 : 0);

		output.writeInt(entities.size());
		for (int i = 0; i < entities.size(); i++) {
			ScriptOutcomeEntity entity = (ScriptOutcomeEntity) entities.get(i);
			entity.write(output);
		}
	}

	public static ScriptOutcomes read(DataInput input) throws IOException {
		ScriptOutcomes outcomes = new ScriptOutcomes();
		
		// Only a byte equal to 1 reads as true; any other value reads as false.
		outcomes.wantValues = input.readUnsignedByte() == 1;
		outcomes.wantCoverage = input.readUnsignedByte() == 1;
		
		int entityCount = input.readInt();
		for (int i = 0; i < entityCount; i++) {
			ScriptOutcomeEntity entity = ScriptOutcomeEntity.read(input);
			outcomes.entities.add(entity);
		}
		
		return outcomes;
	}
}
