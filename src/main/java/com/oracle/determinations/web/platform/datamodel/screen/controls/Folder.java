package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.FolderInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.ScreenModelException;

import java.util.Map;

/**
 * A Folder is a specialized version of a group control to allow
 * screen developers the ability to hide and show the contents of a
 * screen at runtime.
 */
public class Folder extends LocalAbstractGroupControl implements GroupControl
{
    /**
     * Constructor for live interview controls.
     */
    public Folder( InterviewControl ctrl, ControlContainer parent,
                   NativeScreen screen )
    {
        // This type check only rejects other controls; no folder-specific state is read.
        super( ctrl, parent, screen );
        if ( !( ctrl instanceof FolderInterviewControl ) )
            throw new ScreenModelException( "Expected control of type FolderInterviewControl" );
    }

    /**
     * Constructor for static screen controls.
     */
    public Folder( boolean visible, String rawId, String rawText,
                   String textStyle, Map properties, ControlContainer parent,
                   NativeScreen screen )
    {
        // Static folders take no interview control, so no type check applies.
        super( visible, rawId, rawText, textStyle, properties, parent, screen );
    }
}
