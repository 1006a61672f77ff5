package com.oracle.determinations.server.util.templating;

import org.apache.velocity.VelocityContext;

/**
 * The values a template is merged with: each name put here is a variable of the template
 * (${name}). Wraps the Velocity context that {@link TemplatingEngine} merges with.
 */
public class TemplateContext {

	private final VelocityContext context = new VelocityContext();

	/**
	 * Sets a template variable; returns the value it replaces, if any.
	 */
	public Object put(String name, Object value) {
		return this.context.put(name, value);
	}

	public Object get(String name) {
		return this.context.get(name);
	}

	/**
	 * The wrapped Velocity context.
	 */
	public VelocityContext getContext() {
		return this.context;
	}
}
