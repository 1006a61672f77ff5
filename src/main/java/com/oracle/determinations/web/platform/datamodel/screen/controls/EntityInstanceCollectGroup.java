package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.data.model.InstanceStatus;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An EntityInstanceCollectGroup is a special kind of group control that
 * 
 * <li> is associated with a specific entity instance,</li>
 * <li> has no modal but an entity status.
 * 
 */
public class EntityInstanceCollectGroup extends LocalAbstractGroupControl
{
    /**
     * Name of control for delete check box.
     */
    public static String DELETE_CTRL_PREFIX = "DELETECB_";

    /**
     * Only the static constructor validates this value with InstanceStatus.isValidStatus; the live
     * constructor takes the engine's status as it is.
     */
    private byte entityStatus;

    private InterviewEntityInstanceIdentifier ctx;

    /**
     * Constructor to use when creating EntityInstanceCollectGroup from a
     * {@link InterviewControl}.
     * 
     */
    public EntityInstanceCollectGroup( InterviewControl ctrl,
                                       ControlContainer parent,
                                       NativeScreen screen )
    {
        super( ctrl, parent, screen );
        // The control is cast without a type check, so any other control type throws
        // ClassCastException.
        entityStatus =
            ( ( EntityInstanceInterviewControl ) ctrl ).getStatus();
        ctx =
            ( ( EntityInstanceInterviewControl ) ctrl ).getContext();
    }

    /**
     * Constructor to use when creating an EntityInstanceCollectGroup from
     * scratch.
     */
    public EntityInstanceCollectGroup( boolean isVisible, String rawId,
                                       String rawDisplayText,
                                       String textStyle, byte entityStatus,
                                       InterviewEntityInstanceIdentifier ctx,
                                       Map properties, ControlContainer parent,
                                       NativeScreen screen )
    {
        super( isVisible, rawId, rawDisplayText, textStyle, properties, parent,
               screen );
        // The check runs before the assignment, so an invalid status is never stored.
        if ( !InstanceStatus.isValidStatus( entityStatus ) )
        {
            throw new WebDeterminationsException( "invalid instance status: " +
                entityStatus );
        }
        this.entityStatus = entityStatus;
        this.ctx = ctx;
    }

    /**
     * Adds a delete CheckBox control to every EntityInstanceCollectGroup
     * that is embedded by a {@link ContainmentRelationshipControl}.
     * 
     * The underlying list of controls is copied and extended instead
     * of adding to it, and the result is returned unmodifiable.
     * 
     */
    @Override
    public List getControls()
    {
        // The superclass list is copied so that adding the delete group never alters it.
        List ctrls = new ArrayList( super.getControls() );
        // Only groups nested in a containment relationship get a delete check box. A new
        // ButtonGroup and CheckBoxControl are built on every call.
        if ( parent instanceof ContainmentRelationshipControl )
        {
            /**
             * The delete check box text falls back to "Delete" if no
             * entry is found in the message bundle.
             */
            String deleteText = screen.getServletContext().getMessageService()
                .getMessageBundleOrDefault( getScreen().getLocale() )
                .getString( "delete-check-box-text", "Delete" );
            /**
             * Control container.
             */
            ButtonGroup group = new ButtonGroup( true, "", "group", "",
                                                 new HashMap(), this, screen );
            /**
             * CheckBoxControl, with identifier set to this group + appendix.
             */
            CheckBoxControl delete =
                new CheckBoxControl( true, DELETE_CTRL_PREFIX + getRawId(),
                                     deleteText, textStyle, new HashMap(),
                                     this, screen );
            // For a group with raw id "x", the check box id is "DELETECB_x", which is the key
            // later read from the request.
            group.addControl( delete );
            ctrls.add( group );
        }
        // Callers cannot add to or remove from the returned list.
        return Collections.unmodifiableList( ctrls );
    }

    /**
     * Get the entity status of this EntityInstanceCollectGroup.
     */
    public byte getEntityStatus()
    {
        return entityStatus;
    }

    /**
     * Get the name of the entity instance rendered by this
     * EntityInstanceCollectGroup.
     */
    public String getRawEntityInstanceName()
    {
        return ctx.getInstanceName();
    }

    /**
     * Get the id of the entity rendered by this
     * EntityInstanceCollectGroup.
     */
    public String getRawEntityId()
    {
        return ctx.getEntityId();
    }

    /**
     * Provides a string that reflects the display style for
     * the entity instance.
     * 
     * EntityInstanceCollectGroups render 'landscape' by default,
     * unless the '__display-style' property gives another style.
     * 
     * @return default or annotated display style for item
     */
    public String getDisplayStyle()
    {
        String result = "landscape";
        // The property value must be a String. For example, "Portrait" is returned as "portrait".
        if( getProperties().containsKey( "__display-style" ) )
            result = ((String)getProperties().get( "__display-style" ) ).toLowerCase();
        return result;
    }

}
