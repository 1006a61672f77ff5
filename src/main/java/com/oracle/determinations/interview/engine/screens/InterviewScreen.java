package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.FormAttachmentTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.SignatureAttachmentTemplate;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A screen instance: a screen template shown for one entity instance (its context). All
 * {@link InterviewControl}s of the screen are accessible through this class.
 */
public class InterviewScreen implements InterviewControlContainer
{
	/** The screen's matching definition. */
	private final ScreenTemplate abstractScreen;
	
	/** The screen's context. */
	private final InterviewInstanceIdentifier context;
	
	/** The title of the screen. */
	private String title;
	
	/** The interactive session of this interview screen */
	private final InterviewSession iSession;
	
	/** List of controls of the screen. Controls might have nested controls themselves. */
	private List<InterviewControl> controls;
	
	/** The unique id for this screen instance */
	private final String id;
	
	/**
	 * Feeds generateUniqueID. It is incremented once per child control created.
	 */
	private int ctrlCounter = 0;

	private Double latitude;

	private Double longitude;
	
	/** 
	 * Creates a new {@link InterviewScreen} instance.
	 * @param screenTemplate abstract screen representing the single screen
	 * @param context the entity instance identifier which is the screen context
	 * @param iSession the interface to any data that is not to be handled by the {@link InterviewControl}s themselves
	 */
	public InterviewScreen(InterviewSession iSession, ScreenTemplate screenTemplate, InterviewInstanceIdentifier context, String id)
	{
		// The context must be an instance of the template's context entity, compared by name. The
		// check runs before any field is set, so a mismatch builds nothing.
		if (!screenTemplate.getContext().getName().equals(context.getEntityId())) 
		{
			throw new IllegalArgumentException("Screen context must be of entity type: " + screenTemplate.getContext().getName());
		}
		abstractScreen = screenTemplate;
		this.iSession = iSession;
		this.context = context;
		this.id = id;
		// init runs last because control creation calls back into this screen
		// (getInterviewSession, getContext, generateUniqueID), which needs iSession, context and
		// id already set.
		init(screenTemplate, context, iSession);
	}
	
  /**
   * Return the entity instance context of this screen.
   * 
   * @return InterviewInstanceIdentifier
   */
	public InterviewInstanceIdentifier getContext()
	{
		return context;
	}
	
	
  /**
   * Return the identifier of this screen instance.  
   * 
   * @return identifier as a String object.
   */
  public String getId() {
    return id;
  }

  public String getTemplateId() {
    return abstractScreen.getId();
  }
  
  /**
   * Return the name of this interview screen instance.
   * @return name as a String object.
   */
  public String getName() {
    return abstractScreen.getId();
  }

  /**
   * Return the raw text for this interview screen instance.
   * 
   * @return raw text as a String object.
   */
  public String getRawTitle() {
    return abstractScreen.getTitle();
  }

  /**
   * Return the text for this interview screen instance.
   * 
   * @return text as a String object.
   */
  public String getTitle() {
    return title;
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewScreen#getProperties()
   */
  public Map getProperties()
  {
    return (abstractScreen.getCustomProperties() == null) ? Collections.emptyMap() : abstractScreen.getCustomProperties();
  }
  
  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewScreen#getPropertyValue(java.lang.String)
   */
  public String getPropertyValue(String key)
  {
    if (abstractScreen.getCustomProperties() == null)
      return null;
    // Requires getCustomProperties to be non-null. Values are cast to String.
    return (String) abstractScreen.getCustomProperties().get(key);
  }
  
  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewScreen#getPropertyValue(java.lang.String, java.lang.String)
   */
  public String getPropertyValue(String key, String defaultValue)
  {
    // An absent key and a null value both return defaultValue.
    String val = getPropertyValue(key);
    return (val != null) ? val : defaultValue;
  }
  
  /**
   * Generate a unique identifier for child controls.
   * 
   * @return String
   */
  public String generateUniqueID() {
    // Ids are unique only within this screen. For example, id "S" gives "S0", "S1", and so on.
    return id + "" + ctrlCounter++;
  }
  
  /**
   * Indicates whether this screen AND THEN all of its children
   * (and children's children) are automatic - auto next.
   * 
   * @return boolean
   */
  public boolean isAutomatic() {
    return abstractScreen.isAutomatic();
  }
  
  /**
   * Return the type of this interview screen instance.
   * 
   * @return interview screen type.
   */
  public InterviewScreenType getScreenType() {
    return abstractScreen.getScreenType(); 
  }
  
	public InterviewSession getInteractiveSession()
	{
		return iSession;
	}
  
	public InterviewSession getInterviewSession()
	{
		return iSession;
	}
  /**
   * If this screen is associated with a goal, the goal attribute is returned, otherwise null
   * is returned.
   */
  public Attribute getScreenAttribute() {
    return abstractScreen.getScreenAttribute();
  }
	
	/**
	 * Return the list of child {@link InterviewControl}s.
	 */
	public List<InterviewControl> getControls()
	{
		// The list is copied before wrapping, so callers get a snapshot that later changes to
		// controls do not affect.
		return Collections.unmodifiableList(new ArrayList<InterviewControl>(controls));
	}
	
	
	public InterviewControl findControl(String id)
	{
	  return ScreenUtils.findControlByID(this, id);
	}
	
	
	/**
	 * Initialises the screen's title and controls from the specified template and for the given context.
	 * @param screenTemplate - ScreenTemplate object
	 * @param context - InterviewInstanceIdentifier
	 * @param iSession - InterviewSession object
	 */
	private void init(ScreenTemplate screenTemplate, InterviewInstanceIdentifier context, InterviewSession iSession)
	{
    // The title is substituted once, against the screen's entity instance, and is not refreshed
    // afterwards. Controls are created in template order, so their ids follow that order.
    List controlTemplates = screenTemplate.getControls();
		controls = new ArrayList<InterviewControl>(controlTemplates.size());
		title = SubstitutionUtils.getSubstitutedText(screenTemplate.getTitle(), context.findEntityInstance(iSession));
		for (Iterator objIter = controlTemplates.iterator(); objIter.hasNext();)
		{
			Object obj = objIter.next();
			// The screen is passed both as the parent container and as the screen.
			InterviewControl ctrl = LocalControlFactory.INSTANCE.createAndInitControlInstance((ControlTemplate) obj, this, this);
			controls.add(ctrl);
		}
	}
	
	/** The template this screen was made from. */
	public ScreenTemplate getTemplate()
	{
		return abstractScreen;
	}

	/**
	 * All controls of the screen, depth first: each control is followed by the controls it
	 * contains.
	 */
	public List<InterviewControl> getAllControls()
	{
		List<InterviewControl> all = new ArrayList<InterviewControl>();
		addAllControls(this, all);
		return all;
	}

	private static void addAllControls(InterviewControlContainer container, List<InterviewControl> all)
	{
		for (InterviewControl ctrl : container.getControls())
		{
			all.add(ctrl);
			if (ctrl instanceof InterviewControlContainer)
				addAllControls((InterviewControlContainer) ctrl, all);
		}
	}

	public ScreenAction getScreenAction()
	{
		return abstractScreen.getScreenAction();
	}

	public ShowScreenState getShowScreenState()
	{
		return abstractScreen.getShowScreenState();
	}

	public Attribute getLatitudeAttribute()
	{
		return abstractScreen.getLatitudeAttribute();
	}

	public Attribute getLongitudeAttribute()
	{
		return abstractScreen.getLongitudeAttribute();
	}

	public List<FormAttachmentTemplate> getFormsToAttach()
	{
		return abstractScreen.getFormsToAttach();
	}

	public List<SignatureAttachmentTemplate> getSignaturesToAttach()
	{
		return abstractScreen.getSignaturesToAttach();
	}

	/** The latitude submitted with this screen (null if none); set by the host before submit. */
	public Double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(Double latitude)
	{
		this.latitude = latitude;
	}

	/** The longitude submitted with this screen (null if none); set by the host before submit. */
	public Double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(Double longitude)
	{
		this.longitude = longitude;
	}

	/**
	 * The input control for the attribute in the given entity instance (in any instance when
	 * inst is null), or null.
	 */
	public InputInterviewControl findInputControl(Attribute attr, EntityInstance inst)
	{
		for (InterviewControl ctrl : getAllControls())
		{
			if (ctrl instanceof InputInterviewControl && ((InputInterviewControl) ctrl).getAttribute() == attr
					&& (inst == null || (ctrl.getContext() != null && ctrl.getContext().equals(new InterviewInstanceIdentifier(inst)))))
				return (InputInterviewControl) ctrl;
		}
		return null;
	}

	/** The attachment controls of the screen. */
	public List<AttachmentInterviewControl> getAttachmentControls()
	{
		List<AttachmentInterviewControl> result = new ArrayList<AttachmentInterviewControl>();
		for (InterviewControl ctrl : getAllControls())
			if (ctrl instanceof AttachmentInterviewControl)
				result.add((AttachmentInterviewControl) ctrl);
		return result;
	}

	/**
	 * Evaluates again the state rules a client can evaluate, with the values now in the screen's
	 * inputs, and gives the controls the resulting states (so a control hidden by an answer on the
	 * screen is not mandatory when the screen is submitted).
	 */
	public void evaluateClientStateRules()
	{
		for (InterviewControl ctrl : getAllControls())
		{
			if (ctrl instanceof LocalAbstractInterviewControl && !(ctrl instanceof GroupInterviewControl))
			{
				ControlStateRule rule = ctrl.getControlStateRule();
				if (rule.canEvaluateClientSide())
					((LocalAbstractInterviewControl) ctrl).applyControlState(rule.evaluate());
			}
		}
	}

	/** The list option filters of the screen's inputs that depend on another input's value. */
	public List<ListOptionFilter> getDynamicOptionFilters()
	{
		List<ListOptionFilter> filters = new ArrayList<ListOptionFilter>();
		for (InterviewControl ctrl : getAllControls())
		{
			if (ctrl instanceof InputInterviewControl)
			{
				ListOptionFilter f = ((InputInterviewControl) ctrl).getOptionFilter();
				if (f != null && f.isDynamic())
					filters.add(f);
			}
		}
		return filters;
	}

	/** The caption of the submit button (screen property "submit-caption"), or null. */
	public String getSubmitCaption()
	{
		return getPropertyValue("submit-caption", null);
	}

	/** The caption of the back button (screen property "back-caption"), or null. */
	public String getBackCaption()
	{
		return getPropertyValue("back-caption", null);
	}

	/** True if a checkpoint is saved when the screen is submitted (screen property "checkpoint-after-submit"). */
	public boolean getCheckpointAfterSubmit()
	{
		return "true".equals(getPropertyValue("checkpoint-after-submit", "false"));
	}

	/** The URL to go to after the screen is submitted (screen property "submit-redirect-url"), or null. */
	public String getSubmitRedirectURL()
	{
		return getPropertyValue("submit-redirect-url", null);
	}

	@Override
	public String toString() {
		return "InterviewScreen { abstractScreen = " + abstractScreen + " ; " + 
			"context = " + getContext() + " }";
	}
}
