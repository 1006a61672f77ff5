package com.oracle.determinations.interview.engine.plugins.commentary;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.util.TypedInputStream;

/**
 * Plugin to obtain commentaries / commentary labels / labels.
 */
public interface CommentaryProviderPlugin extends InterviewSessionPlugin
{
	/**
	 * Determines if commentary is enabled for the data source (typically the prompts file).
	 *
	 * @param session Interview session requesting commentary
	 *
	 * @return true if commentary is enabled
	 */
	boolean isCommentaryEnabled(InterviewSession session);

	/**
	 * Returns the commentary content for a target in the prompts or report definitions. Commentary is expected to
	 * include the enclosing HTML &lt;html&gt; element.
	 *
	 * @param session Interview session requesting commentary
	 * @param target Target commentary target ID, typically attribute ID or category header element ID
	 *
	 * @return Non-null content
	 */
	TypedInputStream getCommentaryContent(InterviewSession session, String target);

	/**
	 * Returns a resource ID for the commentary. Returned value is used to forward the query to the URL.
	 *
	 * @param session Interview session requesting commentary
	 * @param target Target commentary target ID, typically attribute ID or category header element ID
	 *
	 * @return Non-null resource ID
	 */
	String getCommentaryURL(InterviewSession session, String target);

	/**
	 * Determines if the commentary is a redirect.
	 *
	 * @param session Interview session requesting commentary
	 * @param target Target commentary target ID, typically attribute ID or category header element ID
	 *
	 * @return true if redirect
	 */
	boolean isCommentaryRedirect(InterviewSession session, String target);

	/**
	 * Determines if commentary is present for this target.
	 *
	 * @param session Interview session requesting commentary
	 * @param target Target commentary target ID, typically attribute ID or category header element ID
	 *
	 * @return true if commentary present for the target
	 */
	boolean hasCommentary(InterviewSession session, String target);
}
