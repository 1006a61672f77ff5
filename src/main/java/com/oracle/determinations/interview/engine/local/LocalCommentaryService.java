package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.interview.engine.CommentaryService;
import com.oracle.determinations.interview.engine.events.OnRequestCommentaryEvent;
import com.oracle.determinations.interview.engine.plugins.commentary.CommentaryProviderPlugin;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.interview.util.TypedInputStream;

/**
 * Provides the implementation of the commentary support.
 *
 * @see CommentaryProviderPlugin
 */
public class LocalCommentaryService implements CommentaryService
{
    /**
     * The provider may be null at any time, including after setCommentaryProvider(null). Each
     * query then answers false or null.
     */
    private final LocalInterviewSession session;
    private CommentaryProviderPlugin provider;

    /**
     * The constructor.
     *
     * @param session           the interview session associated with the commentary
     * @param commentaryProvider the provider implementation, or null if none
     */
    public LocalCommentaryService(LocalInterviewSession session, CommentaryProviderPlugin commentaryProvider)
    {
        this.session  = session;
        provider = commentaryProvider;
    }

    public boolean isCommentaryEnabled()
    {
        return (provider != null && provider.isCommentaryEnabled(session));
    }

    public TypedInputStream getCommentaryContent(String target)
    {
        // The event is fired before the provider is asked, and it is fired even when there is no
        // provider.
        OnRequestCommentaryEvent event = new OnRequestCommentaryEvent(target);
        EventUtils.fireEvent(session, event);

        return (provider != null ?
                provider.getCommentaryContent(session, target) :
                null);
    }

    public String getCommentaryURL(String target)
    {
        return (provider != null ?
                provider.getCommentaryURL(session, target) :
                null);
    }

    public boolean isCommentaryRedirect(String target)
    {
        return (provider != null && provider.isCommentaryRedirect(session, target));
    }

    public boolean hasCommentary(String target)
    {
        return (provider != null && provider.hasCommentary(session, target));
    }

    /**
     * @return the commentary provider for the service
     */
    public CommentaryProviderPlugin getCommentaryProvider()
    {
        return provider;
    }

    /**
     * Sets the commentary provider for the service.
     *
     * @param commentaryProvider the provider, or null if none
     */
    public void setCommentaryProvider(CommentaryProviderPlugin commentaryProvider)
    {
        // Later calls read this field directly, so the new provider takes effect on the next
        // query.
        this.provider = commentaryProvider;
    }
}
