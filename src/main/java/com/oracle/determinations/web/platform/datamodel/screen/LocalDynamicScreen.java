/*
 * A native screen built in code rather than from an interview screen: its properties sit in a
 * mutable set that callers fill through getProperties, and its locale is fixed once at
 * construction. render passes the screen and those properties to ScreenRenderer for HTML, fires an
 * OnRenderScreenEvent carrying that HTML, and answers with whatever HTML the event holds
 * afterwards. No template id is passed to the superclass, so the commentary target is rebuilt from
 * the raw id instead.
 */
package com.oracle.determinations.web.platform.datamodel.screen;

import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.web.platform.controller.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.web.platform.eventmodel.events.OnRenderScreenEvent;
import com.oracle.determinations.web.platform.templatingengine.ScreenRenderer;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;

/**
 * Represents a native screen constructed from a dynamic and mutable screen build from code, usually
 * used to build non-interview screens (such as popups, errors, etc.). 
 */
public class LocalDynamicScreen extends LocalAbstractNativeScreen 
{
	final HaleyExtendedProperties properties;
	final String locale;
	
	public LocalDynamicScreen(SessionContext sessionContext, String id, String name, String title, String locale, InterviewScreenType screenType) 
	{
		super(sessionContext, id, name, title, null, screenType);
		this.properties = new HaleyExtendedProperties();
		// The locale is chosen in order: the explicit argument, then the active interview
		// session's locale, then the servlet configuration's default.
		this.locale = locale != null ? 
				locale : sessionContext.hasActiveSession() ? 
						sessionContext.getInterviewSession().getLocale() : 
							sessionContext.getServletConfiguration().getDefaultLocale();
	}

	public String getLocale()
	{
		return this.locale;
	}

	@Override
	public String getProperty(String id, String defaultValue)
	{
		// The default is returned only when the key is absent.
		return this.properties.containsKey(id) ? (String)this.properties.getProperty(id) : defaultValue;
	}
	
	public HaleyExtendedProperties getProperties() 
	{
		return this.properties;
	}

	public DisplayScreenResponse render(String template, URI postURI, URI currentRequest)
	{
	    String html = ScreenRenderer.getHTMLPage(this.ctx, this, properties, template, postURI, currentRequest);
		
		OnRenderScreenEvent event = new OnRenderScreenEvent(html);
		// The cast needs the session context to be a LocalSessionContext; any other implementation
		// throws ClassCastException here.
		EventUtils.fireEvent((LocalSessionContext) this.ctx, this, event);
		return new DisplayScreenResponse("text/html", event.getScreenHTML());
	}
	
	public String getRawCommentaryTarget()
	{
		// The inherited version would return null here because the template id is null; for
		// example, id "help" gives "screen/help".
		return "screen/" + this.getRawId();
	}
}
