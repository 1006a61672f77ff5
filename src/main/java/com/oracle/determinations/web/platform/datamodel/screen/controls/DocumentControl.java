package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.controller.actions.DocumentAction;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

/**
 * A DocumentControl is a specialized version of a LinkControl rendered for use
 * with the DocumentAction.
 */
public class DocumentControl extends BaseLinkControl implements LinkControl
{
    /**
     * Constructor for live interview controls.
     */
    public DocumentControl( InterviewControl ctrl, ControlContainer parent,
        NativeScreen screen )
    {
        // The control is cast without a type check, and live document links are always enabled.
        super( ctrl, 
            DocumentAction.constructResourceURI( screen.getSessionContext(),
                ( ( DocumentInterviewControl )ctrl ).getDocumentId(),
                ( ( DocumentInterviewControl )ctrl ).getGenerateXml() ), 
            true, parent, screen );
    }

    /**
     * Constructor for static screen controls.
     */
    public DocumentControl( boolean visible, String rawId, String rawText, 
        String textStyle, URI url, boolean enabled,
        Map properties, ControlContainer parent,
        NativeScreen screen, Boolean generateXml )
    {
        // The given URI is stored as is, and generateXml is not passed on.
        super( visible, rawId, rawText, textStyle, url, enabled, properties, 
            parent, screen );
    }

    /**
     * Returns the encoded path of the document URI.
     */
    public String getEncodedURIPath()
    {
        // This is the URI passed to the superclass constructor.
        return uri.getEncodedURIPath();
    }
}
