/*
 * Payload-free reply that WorkerEngine sends after a rulebase loads.
 */
package com.oracle.determinations.remote.worker;

/**
 * An acknowledgement
 */
public class Ack extends WorkerMessage {
	public static final Ack INSTANCE = new Ack();
	
	private Ack() {
	}
}
