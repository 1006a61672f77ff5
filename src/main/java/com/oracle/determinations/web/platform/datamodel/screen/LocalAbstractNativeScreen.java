package com.oracle.determinations.web.platform.datamodel.screen;

import com.oracle.determinations.interview.engine.CommentaryService;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.actions.CommentaryAction;
import com.oracle.determinations.web.platform.datamodel.screen.controls.Control;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract native screen.
 */
public abstract class LocalAbstractNativeScreen implements NativeScreen 
{
	protected final SessionContext ctx;
	protected final String rawId;
	protected final String rawName;
	protected final String rawTitle;
	protected final String rawTemplateId;
	protected final InterviewScreenType screenType;
	protected final ArrayList errors;
	protected final ArrayList warnings;
	protected final List controls;
	private boolean hasUnsubmitted;
	
	/**
	 * Creates a partial screen.
	 * @param ctx session context 
	 * @param id the id
	 * @param name the name
	 * @param title the title
	 * @param templateId the template id
	 * @param screenType the type of the screen
	 */
	LocalAbstractNativeScreen(
			SessionContext ctx,
			String id,
			String name, 
			String title,
			String templateId,
			InterviewScreenType screenType) 
	{
		// All three lists start empty. Their getters return unmodifiable views of these same
		// lists, so later additions show through the views.
		this.errors = new ArrayList();
		this.warnings = new ArrayList();
		this.controls = new ArrayList();
		this.ctx = ctx;
		this.rawId = id;
		this.rawName = name;
		this.rawTitle = title;
		this.rawTemplateId = templateId;
		this.screenType = screenType;
	}

	/**
	 * Returns the encoded id of the screen.
	 * 
	 * @return the encoded id of the screen
	 */
	public String getId()
	{
		// The id is URL-encoded on every call. Use getRawId wherever the unencoded value must be
		// compared.
		return URLUTF8Encoder.encode(this.rawId);
	}

	/**
	 * Returns the id of the screen, without any encoding.
	 * 
	 * @return the id of the screen, without any encoding
	 */
	public String getRawId()
	{
		return this.rawId;
	}

	/**
	 * Returns the encoded name of the screen.
	 * 
	 * @return the encoded name of the screen
	 */
	public String getName()
	{
		// The name is HTML-encoded on every call. getRawName returns the stored value.
		return WebDeterminationsServletContext.encodeHTML(this.rawName);
	}

	
    /**
     * Returns the name of the screen, without any encoding.
     * 
     * @return the name of the screen
     */
    public String getRawName()
    {
        return this.rawName;
    }

	/**
	 * Returns the encoded title of the screen.
	 * 
	 * @return the title of the screen
	 */
	public String getTitle()
	{
        // A null or empty title yields a non-breaking space entity, which is returned unencoded,
        // so the HTML title slot is never empty.
        if (this.rawTitle == null || this.rawTitle.equals(""))
        {
            return "&nbsp;";
        }
	    
		return WebDeterminationsServletContext.encodeHTML(this.rawTitle);
	}
	
	/**
	 * Returns the title of the screen, without any encoding.
	 * 
	 * @return the title of the screen, without any encoding
	 */
	public String getRawTitle()
	{
		return this.rawTitle;
	}

	/**
	 * Returns the session context relative to this screen.
	 * 
	 * @return the session context relative to this screen
	 */
	public SessionContext getSessionContext()
	{
		return this.ctx;
	}
	
	/**
	 * Returns the servlet context relative to this screen.
	 * 
	 * @return the servlet context relative to this screen
	 */
	public WebDeterminationsServletContext getServletContext()
	{
		return this.ctx.getServletContext();
	}
	
	/**
     * Returns the interview session.
     * 
     * @return the interview session
     */
    public InterviewSession getInterviewSession()
    {
        return this.ctx.getInterviewSession();
    }
    
    /**
     * Returns the interview session.
     * 
     * @return the interview session
     */
    public InterviewSession getInteractiveSession()
    {
        // This is the same session as getInterviewSession, kept under a second name.
        return getInterviewSession();
    }
	
	/**
	 * Get the errors that occurred during screen processing.
	 * 
	 * @return a list of errors (as strings) for this screen
	 */
	public List getErrors()
	{
		return Collections.unmodifiableList(this.errors);
	}
	
	/**
	 * Adds an screen error message.
	 * 
	 * @param errorMessage the error mesage to be added
	 */
	public void addErrorMessage(String errorMessage)
	{
		this.errors.add(errorMessage);
	}

	/**
	 * Get the warnings that occurred during screen processing.
	 * 
	 * @return a list of warnings (as strings) for this screen
	 */
	public List getWarnings()
	{
		return Collections.unmodifiableList(this.warnings);
	}
	
	/**
	 * Adds an screen warning message.
	 * 
	 * @param warningMessage the warning mesage to be added
	 */
	public void addWarningMessage(String warningMessage)
	{
		this.warnings.add(warningMessage);
	}

	/**
	 * Returns a list of the controls which this screen holds. This implements the 
	 * <code>ControlContainer.getControls()</code> method.
	 * 
	 * @return a list of the controls
	 */
	public List getControls()
	{
		return Collections.unmodifiableList(this.controls);
	}
	
	/**
	 * Adds a control to the screen.
	 * @param ctrl a <code>Control</code>
	 */
	public void addControl(Control ctrl)
	{
		this.controls.add(ctrl);
	}

	/**
	 * Returns the <code>Control</code> represented by the given (raw) id.
	 *
	 * @param id the (raw) id of the <code>Control</code>
	 * @return the <code>Control</code> represented by the given (raw) id
	 */
	public Control getControl(String id) 
	{
		// find the matching control, searching nested containers too
		for (Iterator iter = this.controls.iterator(); iter.hasNext(); ) 
		{
			// The search is depth-first in list order. Each entry is matched before its nested
			// controls, so with duplicate ids the first one found wins. The result is null when
			// nothing matches.
			Object oCtrl = iter.next();
			if (oCtrl instanceof Control && ((Control)oCtrl).getRawId().equals(id)) 
			{
				return (Control)oCtrl;
			} 
			if (oCtrl instanceof ControlContainer) 
			{
				ControlContainer container  = (ControlContainer)oCtrl;
				Control found  = container.getControl(id);
				if (found != null) 
				{
					return found;
				}
			}
		}
		
		// control is not found in this screen
		return null;
	}
	
	/**
	 * Indicates if there are any commentaries associated with the
	 * screen.
	 * 
	 * @return <code>true</code> if commentary is available, otherwise
	 * 		<code>false</code>
	 */
	public boolean hasCommentary()
	{
		// Data review and decision report screens never report commentary, whatever the commentary
		// service holds.
		if (this.screenType == InterviewScreenType.DATA_REVIEW ||
				this.screenType == InterviewScreenType.DECISION_REPORT)
		{
			return false;
		}
        
		String target = this.getRawCommentaryTarget();
		String defaultTarget = "default"; //$NON-NLS-1$
        
		if (target == null && defaultTarget == null)
		{
			return false; // no targets, hence no commentary
		}
		
		InterviewSession session = this.getSessionContext().getInterviewSession();
		// This null check must come before getCommentary, which dereferences the session without
		// checking it.
		if (session == null)
		{
			return false;	// no session has been pushed yet
		}
		else
		{
			return getCommentary() != null;
		}
	}

	/**
	 * Returns the commentary target of the screen.
	 * 
	 * @return the commentary target of the screen
	 */
	public String getCommentaryTarget()
	{
		return WebDeterminationsServletContext.encodeHTML(this.getRawCommentaryTarget());
	}
    
    /**
	 * Returns the commentary target of the screen, without any
	 * encoding.
	 * 
	 * @return the commentary target of the screen, without any
	 * 		encoding
	 */
	public String getRawCommentaryTarget() {
		// The target is "screen/" plus the template id. For example, template "summary" gives
		// "screen/summary", and no template id gives null.
		return this.rawTemplateId == null ? null : "screen/" + this.rawTemplateId;
	}
	
	public String getCommentaryURL()
	{
		// This method does not check for a missing interview session, so call it only where
		// hasCommentary has returned true.
		String target = getCommentary();
		if (target == null)
		{
			return null;
		}
		
		CommentaryService commentaryService = this.ctx.getInterviewSession().getCommentaryService();
			
		// A redirect target uses the URL supplied by the service. Any other target is served
		// through the commentary action, rewritten as a resource URL.
		if (commentaryService != null && commentaryService.isCommentaryRedirect(target))
		{
			return commentaryService.getCommentaryURL(target);
		}
		else
		{
			return this.ctx.getURLRewriter().getResourceURL(
					CommentaryAction.getCommentaryURI(this.ctx, target).getEncodedURIPath());
		}
	}
	
	private String getCommentary()
	{
		String target = this.getRawCommentaryTarget();
		String defaultTarget = "default"; //$NON-NLS-1$
		InterviewSession session =  getSessionContext().getInterviewSession();
		// Both lookups always run. Screen-specific commentary takes precedence over the "default"
		// target.
		boolean screenCommentaryExists = session.getCommentaryService().hasCommentary(target);
		boolean defaultCommentaryExists = session.getCommentaryService().hasCommentary(defaultTarget);
		if (screenCommentaryExists) 
		{
			return target;
		} 
		else if (defaultCommentaryExists) 
		{
			return defaultTarget;
		}
		return null;
	}
	
	/**
	 * Returns the locale used for this screen.
	 * 
	 * @return the locale used for this screen
	 */
	public abstract String getLocale();
	
	public abstract String getProperty(String key, String defaultValue); 

	/**
	 * Gets the screen type of the screen.
	 * 
	 * @return the screen type
	 */
	public InterviewScreenType getScreenType()
	{
		return this.screenType;
	}
	
	public void setUnsubmittedData(boolean isUnsubmitted)
	{
	    // The flag is false until it is set.
	    this.hasUnsubmitted = isUnsubmitted;
	}
	
	public boolean hasUnsubmittedData()
	{
	    return this.hasUnsubmitted;
	}
}
