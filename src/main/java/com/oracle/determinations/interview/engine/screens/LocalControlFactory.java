/*
 * Maps each control type to a wrapper around a concrete interview control class, creates the
 * matching control for a template, and then fills it in from the interview session. Initialisation
 * sets the template, screen, parent and a screen-unique id. It then sets visibility and either
 * enabled or a control state, then the caption text. Input controls also get their attribute,
 * value, default, mandatory and read-only flags, context and list options. Every attribute-driven
 * value is read from the instance of the attribute's own entity: the control's context, the
 * parent's context, or the session's global instance.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InvalidControlStateValueException;
import com.oracle.determinations.interview.engine.plugins.listprovider.ListProviderPlugin;
import com.oracle.determinations.interview.engine.screens.template.ActionControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlStateTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;
import com.oracle.determinations.interview.engine.screens.template.ListOptionTemplate;
import com.oracle.determinations.util.reflection.ClassWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Serves as the factory for creating local interview flow control instances.
 * The concrete interview control instance returned depends on the type of the ControlTemplate passed in.
 */
final class LocalControlFactory {

	/**
	 * Shared factory; the constructor is private, so callers reach the registry only through this
	 * instance.
	 */
	public static LocalControlFactory INSTANCE = new LocalControlFactory();
	public static final String READ_ONLY = "read-only";
	/**
	 * Passed to InvalidControlStateValueException to name the property whose value turned out to
	 * be temporal.
	 */
	public static final String VISIBILITY = "visibility";
	public static final String MANDATORY = "mandatory";
	
	private static Logger logger = Logger.getLogger(LocalControlFactory.class);
  
	/** A mapping between control types and interview control class wrappers. */
	private final HashMap registry = new HashMap();
	
	/**
	 * Constructor - sets up registry mappings between control types and interview control class wrappers.
	 */
	private LocalControlFactory()
	{
		// input controls
		registry.put(ControlType.TEXT,  new ClassWrapper(TextInputInterviewControl.class));
    registry.put(ControlType.STATEMENT,  new ClassWrapper(StatementInputInterviewControl.class));
    registry.put(ControlType.CURRENCY,  new ClassWrapper(CurrencyInputInterviewControl.class));
    registry.put(ControlType.NUMBER,  new ClassWrapper(NumberInputInterviewControl.class));
    registry.put(ControlType.DATE,  new ClassWrapper(DateInputInterviewControl.class));
    registry.put(ControlType.DATETIME,  new ClassWrapper(DateTimeInputInterviewControl.class));
    registry.put(ControlType.TIME_OF_DAY,  new ClassWrapper(TimeOfDayInputInterviewControl.class));
    registry.put(ControlType.LABEL,  new ClassWrapper(LabelInterviewControl.class));
    registry.put(ControlType.ENTITY,  new ClassWrapper(ContainmentRelationshipInterviewControl.class));
    registry.put(ControlType.DOCUMENT,  new ClassWrapper(DocumentInterviewControl.class));
    registry.put(ControlType.REFERENCE_RELATIONSHIP,  new ClassWrapper(ReferenceRelationshipInterviewControl.class));
    
    //Special Controls
    registry.put(ControlType.RELATIONSHIP_CONTAINER,  new ClassWrapper(RelationshipGroupInterviewControl.class));
    registry.put(ControlType.DOCUMENT,  new ClassWrapper(DocumentInterviewControl.class));
    registry.put(ControlType.ATTACHMENT,  new ClassWrapper(AttachmentInterviewControl.class));
    registry.put(ControlType.SIGNATURE,  new ClassWrapper(SignatureInterviewControl.class));
    registry.put(ControlType.IMAGE,  new ClassWrapper(ImageInterviewControl.class));
    registry.put(ControlType.CAPTCHA,  new ClassWrapper(CaptchaInterviewControl.class));
    registry.put(ControlType.CONTAINER,  new ClassWrapper(ContainerInterviewControl.class));
    registry.put(ControlType.ENTITY_GROUP,  new ClassWrapper(EntityGroupInterviewControl.class));
    registry.put(ControlType.EXPLANATION,  new ClassWrapper(ExplanationInterviewControl.class));
	}
	
	/**
	 * Looks up the wrapper for the template's control type and instantiates it. An unknown type
	 * gives IllegalArgumentException, and any failure during instantiation is rethrown as a
	 * RuntimeException with the cause kept. The returned control is bare;
	 * createAndInitControlInstance does the setup.
	 */
	public LocalAbstractInterviewControl createControlInstance(ControlTemplate controlTemplate) {
		// create instance of class
		ClassWrapper instanceClass = (ClassWrapper) registry.get(controlTemplate.getControlType());
		if (instanceClass == null)
		{
			// instance class not found
			throw new IllegalArgumentException("Can not find control instance that handles abstract control: " + controlTemplate.getClass().toString());
		}
		else
		{
			try
			{
				LocalAbstractInterviewControl control = (LocalAbstractInterviewControl) instanceClass.createInstance();
				return control;
			}
			catch (Exception ex)
			{
				// problem instantiating the instance class
				throw new RuntimeException("Error trying to create control instance: " + instanceClass.toString() + " " + ex.getMessage(), ex);
			}
		}
	}

	public LocalAbstractInterviewControl createAndInitControlInstance(ControlTemplate template, InterviewControlContainer parent, InterviewScreen screen)
	{
		LocalAbstractInterviewControl ctrl = createControlInstance(template);
		
		ctrl.setControlTemplate(template);
		ctrl.setScreen(screen);
		ctrl.setParent(parent);
		// Each call consumes one id from the screen's counter, so every control on a screen gets
		// its own id.
		ctrl.setId(screen.generateUniqueID());
		// Group controls do not inherit the parent's context here.
		if (!(ctrl instanceof LocalAbstractGroupInterviewControl))
		{
			ctrl.setContext(parent.getContext());
		}
		
		
		InterviewSession session = screen.getInterviewSession();
		EntityInstance context = null;
		EntityInstance parentContext = null;
		// For a parent that stands for an entity instance, context is that instance and
		// parentContext is the instance of the parent's own container. Otherwise both come from
		// the parent's context.
		if (parent instanceof EntityInstanceInterviewControl)
		{
      EntityInstanceInterviewControl parentCtrl = (EntityInstanceInterviewControl) parent;
		  
		  context = parentCtrl.getContext().findEntityInstance(session);
		  
      parentContext = parentCtrl.getParent().getContext().getEntityInstance(session);
		} else
		{
		  context = parentContext = parent.getContext().getEntityInstance(session);
		}
		
		/* set visibility/enabled */
		if (ctrl instanceof LocalAbstractActionInterviewControl)
		{
		  // A null default means an unset or uncertain visibility attribute falls through to the
		  // template defaults below.
		  Object state = evaluateValue(context, parentContext, template.getVisibilityAttr(), null);
			
			// Visibility must be a single value, so a temporal value stops initialisation with an
			// exception.
			if (state instanceof TemporalValue)
			{
				EntityInstance evalContext = determineContext(context, parentContext, template.getVisibilityAttr());
				InvalidControlStateValueException ex = new InvalidControlStateValueException(template.getVisibilityAttr().getName(), evalContext.getEntity().getName(), evalContext.getName(), VISIBILITY, " value can not be temporal");
				logger.error(ex.getMessage(), ex);
				throw ex;
			}

		  // With no known value the template's default visibility applies; only goal and document
		  // controls also take a default enabled flag.
		  if ((state == null) || (state == Uncertain.INSTANCE))
		  {
		    ctrl.setVisible(template.isVisibleByDefault());
        
		    if ((ctrl instanceof GoalInterviewControl) || (ctrl instanceof DocumentInterviewControl))
		    {
		      ((LocalAbstractActionInterviewControl)ctrl).setEnabled(((ActionControlTemplate) template).isEnabledByDefault());
		    }
		  }
		  else if (state instanceof Boolean)
		  {
		    // A boolean drives visibility, and the control is always enabled.
		    ctrl.setVisible((Boolean)state);
        ((LocalAbstractActionInterviewControl)ctrl).setEnabled(true);
		  }
		  else if ((ctrl instanceof GoalInterviewControl) || (ctrl instanceof DocumentInterviewControl))
		  {
		    // Other values are compared as lower-case text. For example, "Hidden" hides the
		    // control and disables it. "Enabled" shows it and enables it. Any other text, such as
		    // "Disabled", shows it but leaves it disabled. Other action controls keep their state
		    // unchanged.
		    ctrl.setVisible(!state.toString().toLowerCase().equals("hidden"));
		    ((LocalAbstractActionInterviewControl)ctrl).setEnabled(state.toString().toLowerCase().equals("enabled"));
		  }
		} else if (!(ctrl instanceof GroupInterviewControl))
		{
			// Group controls are skipped. Other controls take the state given by the template's
			// state rule; a control inside a hidden control is hidden.
			ControlState state = evaluateStateRule(template.getControlState(), context, parentContext, session);
			// The state is stored before visibility because initInputControl later derives
			// mandatory and read-only from it.
			ctrl.setControlState(state);
			// Example: a READ_ONLY child of a hidden container keeps state READ_ONLY but is not
			// visible.
			ctrl.setVisible(state != ControlState.HIDDEN
					&& !((parent instanceof InterviewControl) && !((InterviewControl) parent).isVisible()));
		}
		
		
			/* set text */
		if (template.getCaption() != null)
		{
			ctrl.setRawText(template.getCaption());
			
			String currentText = null;
		    // Inside a containment relationship, substitution uses the relationship owner's
		    // instance rather than the child instance; the list option text below follows the same
		    // rule.
		    if ((parent instanceof EntityInstanceInterviewControl) &&
		        (((EntityInstanceInterviewControl)parent).getParent() instanceof ContainmentRelationshipInterviewControl)) {
		      currentText = SubstitutionUtils.getSubstitutedText(template.getCaption(), parentContext);
		    } else {
		      currentText = SubstitutionUtils.getSubstitutedText(template.getCaption(), context);
		    }
			
			ctrl.setText(currentText);
		}
		
		
		/* initialise parts of input controls */
		if (ctrl instanceof LocalAbstractInputInterviewControl)
		{
			// The cast requires that every input control comes from an AttributeControlTemplate.
			initInputControl((LocalAbstractInputInterviewControl) ctrl, (AttributeControlTemplate) template, context, parentContext);
		}
    
    /* call any additional initialisation override */
    ctrl.doAdditionalInitialisation();
		
		return ctrl;
	}


	/**
	 * Requires a non-null parentContext, since the session and all fallback lookups come from it.
	 */
	private void initInputControl(LocalAbstractInputInterviewControl ctrl, AttributeControlTemplate template, EntityInstance context, EntityInstance parentContext)
	{
		Session session = parentContext.getSession();
		Attribute attr = template.getAttribute();
		ctrl.setAttribute(attr);
		
		/* set text if not set up from template */
		ctrl.setAttribute(attr);
		// Without a caption, the attribute's question text is used, substituted in the parent's
		// instance.
		if (template.getCaption() == null)
		{
			ctrl.setRawText(attr.getRawText(session, SentenceForm.QUESTION));
			ctrl.setText(attr.getSubstitutedText(parentContext, SentenceForm.QUESTION));
		}
		
		/* set value */
		if (context != null)
		{
			// With no context instance there is nothing to read, so the value stays unset.
			ctrl.setValue(attr.getValue(context));
		}
		
		/* set default value */
		ctrl.setDefaultValue(evaluateValue(context, parentContext, template.getDefaultAttr(), template.getStaticDefaultVal()));

		/* set read-only/mandatory */
		// mandatory and read-only follow the control's state, so a hidden control is neither
		ctrl.setMandatory(ctrl.getControlState() == ControlState.ENABLED);
		ctrl.setReadOnly(ctrl.getControlState() == ControlState.READ_ONLY);
		// the control works on the instance of the attribute's entity
		EntityInstance attrContext = determineContext(context, parentContext, attr);
		// The control's context is replaced only when an instance for the attribute's entity is
		// found; otherwise the context set earlier stays.
		if (attrContext != null)
		{
			ctrl.setContext(new InterviewInstanceIdentifier(attrContext));
		}
		
		/* selection style */
		ctrl.setSelectionStyle(template.getSelectStyle());
		
		/* list items */
		ListProviderPlugin listProvider = ctrl.getScreen().getInterviewSession().getListProvider();
		List listOpts = null;
		// A list provider plugin takes precedence over the template's items.
		if (listProvider != null)
		{
			try
			{
				listOpts = listProvider.getListOptions(ctrl, ctrl.getScreen().getInterviewSession());
			}
			catch (RuntimeException ex)
			{
			  // Errors of the interview data error type are rethrown. Any other failure is logged,
			  // and the template's list items are used instead.
			  if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error) {
			    throw ex;
			  }
			  logger.error("List provider returned error: " + ex.getMessage(), ex);
			}
			catch (Exception ex)
			{
			  logger.error("List provider returned error: " + ex.getMessage(), ex);
			}
		}
		
		// Template items are used only when no provider options came back. An empty list from the
		// provider is kept as it is.
		if ((listOpts == null) && (template.getListItems() != null))
		{
		  EntityInstance subContext;
		  InterviewControlContainer parent = ctrl.getParent();
      if ((parent instanceof EntityInstanceInterviewControl) &&
          (((EntityInstanceInterviewControl)parent).getParent() instanceof ContainmentRelationshipInterviewControl)) {
        subContext = parentContext;
      } else {
        subContext = context;
      }
      
			listOpts = new ArrayList(template.getListItems().size());
			for (Iterator objIter = template.getListItems().iterator(); objIter.hasNext();)
			{
				Object obj = objIter.next();
				ListOptionTemplate optTemplate = (ListOptionTemplate) obj;
				// Each option's visibility comes from its own visibility attribute or its default.
				// A temporal value throws.
				boolean isVisible = evaluateControlState(context, parentContext, optTemplate.getVisibilityAttr(), 
				    optTemplate.isVisibleByDefault(), VISIBILITY);
				ListOption opt = new ListOption(optTemplate.getVal(),
				     SubstitutionUtils.getSubstitutedText(optTemplate.getDisplayText(), subContext),
				     isVisible);
				listOpts.add(opt);
			}
		}
		
		// When neither source gives options, the control's options are left untouched.
		if (listOpts != null)
		{
			ctrl.setListOptions(listOpts);
		}
	}

	/**
	 * The first of hide-if, read-only-if and optional-if that holds gives the state, else the
	 * default state. Each premise is evaluated in the instance of its attribute's entity;
	 * RELEVANT and NOT_RELEVANT premises hold (or not) by whether the attribute of the premise is
	 * relevant to the session's goals.
	 */
	ControlState evaluateStateRule(ControlStateTemplate rule, EntityInstance context, EntityInstance parentContext, InterviewSession session)
	{
		// A control without a state rule is enabled.
		if (rule == null)
		{
			return ControlState.ENABLED;
		}
		// Checked in fixed precedence, so hide-if wins over read-only-if, and read-only-if wins
		// over optional-if.
		if (holds(rule.getHideIfExpression(), context, parentContext, session))
		{
			return ControlState.HIDDEN;
		}
		if (holds(rule.getReadOnlyIfExpression(), context, parentContext, session))
		{
			return ControlState.READ_ONLY;
		}
		if (holds(rule.getOptionalIfExpression(), context, parentContext, session))
		{
			return ControlState.OPTIONAL;
		}
		return rule.getDefaultState();
	}

	/**
	 * A missing expression never holds. The expression is evaluated in the instance of its
	 * attribute's entity, or in the control's context when it has no attribute.
	 */
	private boolean holds(ConditionalExpressionTemplate expr, EntityInstance context, EntityInstance parentContext, InterviewSession session)
	{
		if (expr == null)
		{
			return false;
		}
		EntityInstance evalContext = (expr.getAttribute() == null) ? context
				: determineContext(context, parentContext, expr.getAttribute());
		if ((expr.getOp() == ExpressionOperator.RELEVANT) || (expr.getOp() == ExpressionOperator.NOT_RELEVANT))
		{
			// A premise without an attribute or without a matching instance counts as not
			// relevant.
			boolean relevant = (expr.getAttribute() != null) && (evalContext != null)
					&& session.generateRelevanceData().isAttributeRelevant(evalContext, expr.getAttribute());
			// Example: NOT_RELEVANT on a relevant attribute gives result false. An IF expression
			// then returns false, and any other expression type returns true.
			boolean result = (expr.getOp() == ExpressionOperator.RELEVANT) == relevant;
			return (expr.getExprType() == ExpressionType.IF) == result;
		}
		// All other operators are evaluated by ClientEvalExpression.
		return ClientEvalExpression.evaluateExpression(expr, evalContext);
	}

	/**
	 * The default is boxed to a Boolean and used when the attribute is absent, unknown or
	 * uncertain. Any known value must be a Boolean, since it is cast at the end.
	 */
	public boolean evaluateControlState(EntityInstance context, EntityInstance parentContext, Attribute attr, boolean defaultState, String ctrlStateType)
	{
	  Object val = evaluateValue(context, parentContext, attr, defaultState);
    
    if (val instanceof TemporalValue)
    {
      EntityInstance evalContext = determineContext(context, parentContext, attr);
      InvalidControlStateValueException ex = new InvalidControlStateValueException(
         attr.getName(), evalContext.getEntity().getName(), evalContext.getName(), ctrlStateType, " value can not be temporal");
      logger.error(ex.getMessage(), ex);
      throw ex;
    }
    return  (Boolean)val;
	}
	
	/**
	 * Returns defaultVal when attr is null, when no instance of its entity is found, or when the
	 * value is null or Uncertain.INSTANCE.
	 */
	private Object evaluateValue(EntityInstance context, EntityInstance parentContext, Attribute attr, Object defaultVal)
	{
		Object val = null;
		if (attr == null)
		{
			val = defaultVal;
		}
		else
		{
			EntityInstance evalContext = determineContext(context, parentContext, attr);
			
			if (evalContext != null)
			{
				val = attr.getValue(evalContext);
			}
			
			if (val == null || val == Uncertain.INSTANCE)
			{
				val = defaultVal;
			}
		}
		
		return val;
	}
	
	/**
	 * Matches by entity name, first against the control's instance, then the parent's, then the
	 * session's global instance for a global entity. Any other case gives null. Example: a
	 * parent-entity attribute read inside a child control resolves to parentContext.
	 */
	private static EntityInstance determineContext(EntityInstance context, EntityInstance parentContext, Attribute attr)
	{
		String entId = attr.getEntity().getName();
		EntityInstance evalContext;
		
		if ((context != null) && entId.equals(context.getEntity().getName()))
		{
			evalContext = context;
		}
		else if (entId.equals(parentContext.getEntity().getName()))
		{
			evalContext = parentContext;
		}
		else if (attr.getEntity().isGlobal()) {
		  evalContext = parentContext.getSession().getGlobalEntityInstance();
		}
		else
		{
			evalContext = null;
		}
		return evalContext;
	}
}
