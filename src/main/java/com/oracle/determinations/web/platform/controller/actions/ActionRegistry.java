/*
 * Maps the action name taken from a request to an Action subclass. isAction tells whether a name
 * is known, getAction builds a new instance for it, and the other predicates sort names for
 * caching and session creation. A new Action is built for each call, sharing the given context
 * cache, servlet context and request.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.web.common.exceptions.error.InvalidActionError;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

public final class ActionRegistry {

	/**
	 * The names accepted here must match the branches of getAction, or a name that passes this
	 * check would still end in InvalidActionError.
	 */
	public static boolean isAction(String action) {
		return "JSONDeploymentInfo".equals(action) ||
				"investigate".equals(action) ||
				"document".equals(action) ||
				"startsession".equals(action) ||
				"JSONStartOrResumeSession".equals(action) ||
				"JSONChatStart".equals(action) ||
				"JSONChatInvestigate".equals(action) ||
				"resumesession".equals(action) ||
				"resource".equals(action) ||
				"remote.action".equals(action) ||
				"captcha".equals(action) ||
				"ping".equals(action) ||
				"JSONInvestigate".equals(action) ||
				"attachment".equals(action) ||
				isStaticResourceAction(action);
	}

	/**
	 * Names are compared case-sensitively, so "Investigate" does not match "investigate" and ends
	 * in InvalidActionError.
	 */
	public static Action getAction(String action, SessionContextCache contextCache, WebDeterminationsServletContext context, WebDeterminationsServletRequest request) {

		if ("JSONDeploymentInfo".equals(action))
			return new JSONDeploymentInfo(contextCache, context, request);
		if ("investigate".equals(action))
			return new InvestigateAction(contextCache, context, request);
		if ("document".equals(action))
			return new DocumentAction(contextCache, context, request);
		if ("startsession".equals(action))
			return new StartSessionAction(contextCache, context, request);
		if ("JSONStartOrResumeSession".equals(action))
			return new JSONStartOrResumeAction(contextCache, context, request);
		if ("JSONChatStart".equals(action))
			return new JSONChatStartSessionAction(contextCache, context, request);
		if ("JSONChatInvestigate".equals(action))
			return new JSONChatInvestigateAction(contextCache, context, request);
		if ("resumesession".equals(action))
			return new ResumeSessionAction(contextCache, context, request);
		if ("resource".equals(action))
			return new ResourceAction(contextCache, context, request);
		if ("remote.action".equals(action))
			return new RemoteAction(contextCache, context, request);
		if ("captcha".equals(action))
			return new CaptchaAction(contextCache, context, request);
		if ("ping".equals(action))
			return new SessionPingAction(contextCache, context, request);
		if ("JSONInvestigate".equals(action))
			return new JSONInvestigateAction(contextCache, context, request);
		if ("attachment".equals(action))
			return new AttachmentAction(contextCache, context, request);
		// Checked last because it also matches a null or empty action name, which is served as a
		// static resource.
		if (isStaticResourceAction(action))
			return new StaticResourceAction(contextCache, context, request);

		throw new InvalidActionError(action);
	}

	/**
	 * Only the resource action and the static resource action's name count as caching actions.
	 */
	public static boolean isCachingAction(String action) {
		return action.equals("resource") || action.equals(StaticResourceAction.NAME);
	}

	/**
	 * A missing action, whether null or the empty string, counts as a static resource request, as
	 * does the static resource action's own name.
	 */
	public static boolean isStaticResourceAction(String action) {
		return action == null || action.equals("") || StaticResourceAction.NAME.equals(action);
	}

	/**
	 * Covers the start and resume actions in legacy and JSON form plus the chat start;
	 * JSONChatInvestigate and the investigate actions are not included.
	 */
	public static boolean isCreateSessionAction(String action) {
		return "startsession".equals(action) ||
				"resumesession".equals(action) ||
				"JSONStartOrResumeSession".equals(action) ||
				"JSONChatStart".equals(action);
	}
}
