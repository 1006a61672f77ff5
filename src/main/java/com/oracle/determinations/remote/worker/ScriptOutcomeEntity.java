/*
 * Names one entity and the attribute names on it whose outcomes a script asks for. It is written
 * as the entity name, an int count, then each attribute name, and read rebuilds it in that order.
 */
package com.oracle.determinations.remote.worker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptOutcomeEntity {
	public final String entityName;
	public final List attributes = new ArrayList();
	
	public ScriptOutcomeEntity(String entityName) {
		this.entityName = entityName;
	}

	public void write(DataOutput output) throws IOException {
		output.writeUTF(entityName);
		// The count lets read know how many strings follow; for example, attributes [a, b] write
		// the name, 2, a, b.
		output.writeInt(attributes.size());
		for (int i = 0; i < attributes.size(); i++) {
			String attrName = (String) attributes.get(i);
			output.writeUTF(attrName);
		}
	}

	public static ScriptOutcomeEntity read(DataInput input) throws IOException {
		String entityName = input.readUTF();
		ScriptOutcomeEntity outcomeEntity = new ScriptOutcomeEntity(entityName);
		
		int attrCount = input.readInt();
		for (int i = 0; i < attrCount; i++) {
			String attrName = input.readUTF();
			outcomeEntity.attributes.add(attrName);
		}
		
		return outcomeEntity;
	}
}
