/*
 * Groups worker processes so callers can wait for them or kill them together. waitForAll waits for
 * each slave in turn and collects the identifiers of those with a nonzero exit code. Only after
 * every slave has ended does it throw one BatchExecutionException listing them.
 */
package com.oracle.determinations.batch.local;

import com.oracle.determinations.batch.exceptions.BatchExecutionException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SlaveSet {

	private Set<Slave> slaves;

	public SlaveSet() {
		this.slaves = new HashSet<Slave>();
	}

	public void add(Slave slave) {
		this.slaves.add(slave);
	}

	public void addAll(Collection<Slave> slaves) {
		this.slaves.addAll(slaves);
	}

	public boolean isEmpty() {
		return this.slaves.isEmpty();
	}

	public void waitForAll() {
		StringBuffer buffer = new StringBuffer();
		// HashSet iteration order is unspecified, so the identifiers in the message come in no
		// fixed order.
		for (Slave slave : this.slaves) {
			slave.waitFor();
			if (slave.exitValue() != 0) {
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(slave.getIdentifier());
			}
		}
		// if we ended with any errors, throw an exception
		if (buffer.length() > 0) {
			throw new BatchExecutionException(
					"The following slave processors exited with error: [" + buffer.toString() + "]");
		}
	}

	public void destroyAll() {
		for (Slave slave : this.slaves) {
			slave.destroy();
		}
	}

	public Set<Slave> getSlaves() {
		return this.slaves;
	}

}
