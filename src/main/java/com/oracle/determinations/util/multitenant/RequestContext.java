package com.oracle.determinations.util.multitenant;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The tenant the current thread works for. A filter starts the context when a request comes in and
 * completes it when the request is done; background threads do the same around their work. Contexts
 * nest: completing one returns the thread to the context around it.
 */
public final class RequestContext
{
	private static final ThreadLocal<Deque<RequestContext>> contexts = new ThreadLocal<Deque<RequestContext>>();

	private final Tenant tenant;

	private RequestContext(Tenant tenant)
	{
		this.tenant = tenant;
	}

	public Tenant getTenant()
	{
		return tenant;
	}

	/**
	 * Starts a context for the tenant on this thread.
	 */
	public static void startRequestContext(Tenant tenant)
	{
		if (tenant == null)
		{
			throw new IllegalArgumentException("A request context needs a tenant");
		}

		Deque<RequestContext> stack = contexts.get();

		if (stack == null)
		{
			stack = new ArrayDeque<RequestContext>();
			contexts.set(stack);
		}

		stack.push(new RequestContext(tenant));
	}

	/**
	 * Completes the innermost context of this thread. Completing with no context open does
	 * nothing.
	 */
	public static void completeRequestContext()
	{
		Deque<RequestContext> stack = contexts.get();

		if (stack != null)
		{
			stack.poll();

			if (stack.isEmpty())
			{
				contexts.remove();
			}
		}
	}

	/**
	 * @return the innermost context of this thread, or null when none is open
	 */
	public static RequestContext getCurrentRequestContext()
	{
		Deque<RequestContext> stack = contexts.get();
		return stack == null ? null : stack.peek();
	}
}
