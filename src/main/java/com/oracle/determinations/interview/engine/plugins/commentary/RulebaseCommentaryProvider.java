/*
 * Serves commentary for an interview session from HTML files deployed with the session's rulebase,
 * located by the session's locale and a target ID. Paths come from the two private helpers;
 * enabled checks for any file under the locale directory, hasCommentary for one exact file.
 * Commentary is never a redirect.
 */
package com.oracle.determinations.interview.engine.plugins.commentary;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.exceptions.UnsupportedException;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;
import com.oracle.determinations.interview.util.TypedInputStream;

/**
 * Default implementation of a commentary provider. Reads HTML commentary files deployed with the rulebase under
 * <code>commentary/&lt;locale&gt;/</code>.
 */
public class RulebaseCommentaryProvider implements CommentaryProviderPlugin
{
	/**
	 * The trailing slash restricts the prefix to the locale directory, so locale en does not match
	 * files under commentary/en_US.
	 */
	@Override
	public boolean isCommentaryEnabled(InterviewSession session)
	{
		// Return whether commentary is deployed for this locale
		return (session.getRulebase().hasDeployedFilePrefix(getCommentaryBaseDir(session.getLocale()) + "/"));
	}

	@Override
	public TypedInputStream getCommentaryContent(InterviewSession session, String target)
	{
		// Any failure opening the file, including a missing one, is rethrown naming the target and
		// locale.
		try
		{
			// Open target file for commentary
			return (new TypedInputStream("text/html", session.getRulebase().getDeployedFile(getFilenameForTarget(session.getLocale(), target))));
		}

		catch (Exception e)
		{
			throw new InterviewEngineException("No commentary for target '" + target + "' in locale '" + session.getLocale() + "'.", e);
		}
	}

	/**
	 * Since isCommentaryRedirect returns false here, callers should not reach this; it always
	 * throws.
	 */
	@Override
	public String getCommentaryURL(InterviewSession session, String target)
	{
		throw new UnsupportedException("Should not call getCommentaryURL when isCommentaryRedirect returns false.");
	}

	@Override
	public boolean isCommentaryRedirect(InterviewSession session, String target)
	{
		return (false);
	}

	@Override
	public boolean hasCommentary(InterviewSession session, String target)
	{
		return (session.getRulebase().hasDeployedFile(getFilenameForTarget(session.getLocale(), target)));
	}

	private static String getCommentaryBaseDir(String locale)
	{
		return ("commentary/" + locale);
	}

	/**
	 * Example: locale en and target a1 give commentary/en/a1.html.
	 */
	private static String getFilenameForTarget(String locale, String target)
	{
		return (getCommentaryBaseDir(locale) + "/" + target + ".html");
	}

	/**
	 * Args are unused; the provider holds no state.
	 */
	@Override
	public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs args)
	{
		return (new RulebaseCommentaryProvider());
	}
}
