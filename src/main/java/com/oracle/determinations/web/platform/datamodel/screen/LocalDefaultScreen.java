package com.oracle.determinations.web.platform.datamodel.screen;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.datamodel.screen.controls.Control;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ControlContainer;

import java.util.List;
import java.util.Map;

/**
 * A native screen built from an interview screen.
 */
public class LocalDefaultScreen extends LocalAbstractNativeScreen 
{
	private Map properties;
	
	/**
	 * Creates a screen, based on the InterviewScreen business object.
	 * 
	 * @param iScreen : the business interview screen object
	 * @param ctx the session context
	 */
	public LocalDefaultScreen(
			InterviewScreen iScreen,			
			SessionContext ctx) 
	{
		// The screen id serves as both id and name. Automatic screens, other than decision
		// reports, take the localized "auto-screen-title" text for the session locale instead of
		// their own title.
		super(ctx, 
				iScreen.getId(),
				iScreen.getId(),
				((iScreen.isAutomatic()) && (iScreen.getScreenType() != InterviewScreenType.DECISION_REPORT)) ? ctx.getServletContext().getMessageService().getMessageBundleOrDefault(iScreen.getInterviewSession().getLocale()).getString("auto-screen-title") : iScreen.getTitle(), //$NON-NLS-1$
				iScreen.getTemplateId(),
				iScreen.getScreenType());
		
		this.properties = iScreen.getProperties();
	}
	
	/**
	 * Returns the locale used for this screen.
	 * 
	 * @return the locale used for this screen
	 */
	public String getLocale()
	{
		return this.ctx.getInterviewSession().getLocale();
	}

	/**
	 * @param id the name of the property to be retrieved 
	 * @param defaultValue the default property value 
	 */
	public String getProperty(String id, String defaultValue)
	{
		// A key present with a null value returns null, not the default. A non-String value throws
		// ClassCastException.
		return this.properties.containsKey(id) ? (String)this.properties.get(id) : defaultValue;
	}
	
	public Control getControlWithCommentary()
	{
		return this.getControlWithCommentary(this.controls);
	}
	
	private Control getControlWithCommentary(List ctrls)
	{
		// The search is depth-first in list order, and a container's own commentary is checked
		// before its children. Every entry is cast to Control, so the list must hold only
		// Controls.
		for (int i = 0; i < ctrls.size(); i++)
		{
            Control currentControl = (Control)ctrls.get(i);
            if (currentControl.hasCommentary())
            {
                return currentControl;
            }
            else if (currentControl instanceof ControlContainer)
            {
                Control c = getControlWithCommentary(((ControlContainer)currentControl).getControls());
                if (c != null)
                {
                    return c;
                }
            }
		}
		
		return null;
	}
}
