package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InstanceStatus;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;

import java.util.Iterator;

/**
 * An element on an Interview Screen that delineates all controls associated with a entity instance (i.e. record of data).
 *
 */
public final class EntityInstanceInterviewControl extends LocalAbstractGroupInterviewControl implements GroupInterviewControl
{
    /**
     * The status of the entity instance represented by this control
     */
	private byte status = InstanceStatus.EXISTING;


	/*package*/ EntityInstanceInterviewControl(byte status,
			InterviewInstanceIdentifier context,
			InterviewControlContainer parent,
			InterviewScreen screen, ControlTemplate template, String id)  
	{
		// The status is stored as given; only setStatus checks it against InstanceStatus.
		this.status = status;
		this.context = context;
		this.parent = parent;
		this.screen = screen;
		this.controlTemplate = template;
        this.id = id;
	}

	/* overrides/implements LocalAbstractInterviewControl#doAdditionalInitialisation() */
	void doAdditionalInitialisation()
	{
		super.doAdditionalInitialisation();
		
		// visibility is taken from the parent's template
		ControlTemplate parentTemplate = ((LocalAbstractInterviewControl)this.parent).controlTemplate;
		InterviewSession session = this.screen.getInterviewSession();
		EntityInstance inst = this.context.findEntityInstance(session);
		EntityInstance parentInst = this.getParent().getContext().findEntityInstance(session);
		visible = LocalControlFactory.INSTANCE.evaluateControlState(inst, parentInst, parentTemplate.getVisibilityAttr(),
			parentTemplate.isVisibleByDefault(), "visibility");
		
    // create contained controls
    Iterator objIter = ((ControlTemplateContainer)this.controlTemplate).getControls().iterator();
    // Child controls are created in the template's order, so the template must be a
    // ControlTemplateContainer. Each child gets this control as its parent.
    while (objIter.hasNext())
		{
      Object obj = objIter.next();
			InterviewControl ctrl = LocalControlFactory.INSTANCE.createAndInitControlInstance(
			    (ControlTemplate)obj, this, this.screen);
        controls.add(ctrl);
		}
		
	}

    /**
     * The status of the entity instance represented by this control
     *
     * @return Status of the associated entity instance
     */
	public byte getStatus() { return status; }

	/*package*/ void setStatus(byte status)
	{
    // An invalid status throws before the field changes, so the previous status is kept.
    if(!InstanceStatus.isValidStatus(status))
      throw new IllegalArgumentException("Invalid entity status: " + status);
    this.status = status;
	}
}
