/*
 * Looks up commentary for interview questions by link: whether commentary is enabled, whether a
 * link has any, whether it redirects, and its content stream or URL. The provider plugin that
 * supplies it can be read or replaced.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.plugins.commentary.CommentaryProviderPlugin;
import com.oracle.determinations.interview.util.TypedInputStream;

/**
 * Provides access to the commentary service, which provides additional commentary for interview questions.
 */
public interface CommentaryService {
    boolean isCommentaryEnabled();

    TypedInputStream getCommentaryContent(String commentaryLink);

    String getCommentaryURL(String commentaryLink);

    boolean isCommentaryRedirect(String commentaryLink);

    boolean hasCommentary(String commentaryLink);

    CommentaryProviderPlugin getCommentaryProvider();

    void setCommentaryProvider(CommentaryProviderPlugin provider);
}
