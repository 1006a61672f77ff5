/*
 * Writes a debugging snapshot of an interview goal as XML: its screen order tree, each screen's
 * show condition and flags, the screen's controls, and, for submit screens, the form and signature
 * files the screen would produce. The public entry point opens the root and screen-order elements,
 * then WriteScreenOrderItems walks the screen order recursively. For each screen it calls
 * writeExpression, writeControls and writeFileAttachments in turn. Every helper writes to the one
 * XMLStreamWriter passed down and must close each element it opens, so the output stays well
 * nested. Any exception along the way is rethrown once, wrapped in a WebInterviewException.
 */
package com.oracle.determinations.web.platform.debugging;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.engine.docgen.DocumentTemplate;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.InterviewRelevanceData;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemContainerInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.BooleanInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
import com.oracle.determinations.interview.engine.screens.CurrencyInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.GroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.NumberInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.ReadOnlyAttributeControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.TextInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.TimeOfDayInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlStateTemplate;
import com.oracle.determinations.interview.engine.screens.template.FormAttachmentTemplate;
import com.oracle.determinations.interview.engine.screens.template.SignatureAttachmentTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

/**
 * Holds only static methods and no fields; all state comes in through the arguments. None of the
 * methods closes or flushes the XMLStreamWriter, so that is left to the caller.
 */
public final class RemoteSerialisation
{
    // --------------------------------------------------------------------
    //  Public API static methods
    // --------------------------------------------------------------------

    /**
     * writes an &lt;interview-debug-info&gt; element for the specified
     * interview goal to the given XML writer
     */
    public static void WriteInterviewDebuggingInfo (LocalSessionContext context,
                                                    InterviewGoal       goal,
                                                    XMLStreamWriter     xw)
    {
        // The relevance data passed down at the next step is taken from this same screen order
        // instance, so relevance matches the order being written.
        final ScreenOrderInstance orderInst = goal.getScreenOrderInstance ();

        // Writer failures and engine failures are both caught here, including the
        // IllegalArgumentException that describeType throws for an unknown control.
        try
        {
            xw.writeStartElement ("interview-debug-info");
            xw.writeStartElement ("screen-order");
            
            RemoteSerialisation.WriteScreenOrderItems (orderInst, goal, orderInst.getRelevanceData (), context, xw);
            
            // The first end call closes screen-order and the second closes interview-debug-info;
            // each end call closes the most recently opened element.
            xw.writeEndElement ();
            xw.writeEndElement ();
        }
        catch (Exception ex)
        {
            // The cause's message is added to the text and the cause itself is kept, so the
            // original stack trace is not lost.
            throw new WebInterviewException ("Error writing interview debugging information: " + ex.getMessage (),
                                             ex);
        }
    }




    // --------------------------------------------------------------------
    //  Private static worker methods
    // --------------------------------------------------------------------

    private static void WriteScreenOrderItems (ScreenOrderItemContainerInstance container,
                                               InterviewGoal                    goal,
                                               InterviewRelevanceData           relData,
                                               LocalSessionContext              context,
                                               XMLStreamWriter                  xw)
                                              throws Exception
    {
        // The iterator is raw, so each item is tested by type. An item that is neither a container
        // nor a screen writes nothing.
        final Iterator items = container.items ().iterator ();

        while (items.hasNext ()) {
            final Object item = items.next ();
            
            // A nested container becomes a stage element and is walked by the same method, so
            // stage elements nest as deeply as the screen order does.
            if (item instanceof ScreenOrderItemContainerInstance) {
                xw.writeStartElement ("stage");
                xw.writeAttribute ("title", ((ScreenOrderItemContainerInstance) item).getText ());
            
                RemoteSerialisation.WriteScreenOrderItems ((ScreenOrderItemContainerInstance) item, goal, relData, context, xw);
            
                xw.writeEndElement ();
            } else if (item instanceof ScreenOrderScreenInstance) {
                final ScreenOrderScreenInstance orderScreen = (ScreenOrderScreenInstance) item;
                final InterviewScreen           screen      = orderScreen.getScreen ();
                final InterviewSession          iSession = context.getInterviewSession ();
                
                xw.writeStartElement ("screen");
                // Each flag below is written as the literal string "true" or "false".
                xw.writeAttribute ("will-show", orderScreen.shouldShow () ? "true" : "false");
                xw.writeAttribute ("has-any-relevant", orderScreen.isHasAnyRelevant () ? "true" : "false");
                xw.writeAttribute ("is-complete",
                                   JSONController.isScreenComplete (context, orderScreen) ? "true" : "false");
                xw.writeAttribute ("is-automatic", screen.isAutomatic () ? "true" : "false");
                // A screen counts as visited when the context's visited set contains its id.
                xw.writeAttribute ("visited",
                                   context.getVisitedScreens ().contains (screen.getId ()) ? "true" : "false");
                xw.writeAttribute ("action", screen.getScreenAction ().toString ());
                xw.writeAttribute ("id", screen.getId ());
                xw.writeAttribute ("title",orderScreen.getText ());

                // investigateFrom gives a goal positioned at this screen. Here it is used only to
                // supply the goal state encoded into navURI.
                final InterviewGoal dummyGoal = goal.investigateFrom (screen.getId ());
            
                // navURI is "/" plus the context id, followed by the encoded path of five segments
                // in this order: "investigate", rulebase name, session locale, goal state, screen
                // id.
                xw.writeAttribute ("navURI", "/" + context.getId () + URI.getEncodedURIPath (
                    new String [] { "investigate",
                                    context.getInterviewSession ().getRulebase ().getName (),
                                    context.getInterviewSession ().getLocale (),
                                    dummyGoal.getGoalState (),
                                    screen.getId ()
                                  }
                ));

                // show-screen is written for every screen, holding the condition's text. Only its
                // expr child depends on a show expression being present.
                xw.writeStartElement ("show-screen");
                xw.writeAttribute ("condition", screen.getTemplate ().getShowScreenCondition ().toString ());
                
                // This instance is the base for evaluating the show expression. It is resolved
                // with getEntityInstance, whereas controls use findEntityInstance.
                final EntityInstance inst = screen.getContext ().getEntityInstance (iSession);
                
                if (screen.getTemplate ().getShowScreenExpression () != null) {
                    RemoteSerialisation.writeExpression ("expr", screen.getTemplate ().getShowScreenExpression (),
                                                          inst, xw);
                }
                
                xw.writeEndElement ();
                // Controls, then file attachments, are written as children of the screen element
                // before it is closed just below.
                RemoteSerialisation.writeControls (screen, iSession, relData, xw);
                RemoteSerialisation.writeFileAttachments (screen, iSession, xw);
                
                xw.writeEndElement ();
            }
        }
    }




    /**
     * Always writes a file-attachments element with a forms child and a signatures child, in that
     * order. Both children are left empty unless the screen's action is SUBMIT.
     */
    private static void writeFileAttachments (InterviewScreen   screen, 
                                              InterviewSession  iSession,
                                              XMLStreamWriter   xw)
                                             throws Exception
    {
        final List<InterviewAttachment> forms      = new ArrayList<InterviewAttachment> ();
        final List<InterviewAttachment> signatures = new ArrayList<InterviewAttachment> ();
        List<InterviewAttachment>       all;

        xw.writeStartElement ("file-attachments");
        
        // -----------------------------------------------------------------
        //  If this screen is not the final form facing screen, then we
        //  don't want to collect/display the set of file attachments
        // -----------------------------------------------------------------

        if (screen.getScreenAction () != ScreenAction.SUBMIT) {
            xw.writeStartElement ("forms");
            xw.writeEndElement ();
            
            xw.writeStartElement ("signatures");
            xw.writeEndElement ();
        } else {
            // The session generates the files this submit screen would produce. Each one goes to
            // the signatures list when isSignature() is true, otherwise to the forms list.
            all = iSession.generateScreenSubmitFiles (screen, true);

            for (final InterviewAttachment attachment : all) {
                if (attachment.isSignature ()) {
                    signatures.add (attachment);
                } else {
                    forms.add (attachment);
                }
            }
        
            xw.writeStartElement ("forms");
        
            for (final InterviewAttachment form : forms) {
                // Every non-signature attachment is cast to FormAttachmentTemplate. Its document
                // id selects the document template from the registry for the session's locale.
                final FormAttachmentTemplate formTemplate = (FormAttachmentTemplate) form.getTemplate ();
                final DocumentTemplate       document = iSession.getRulebase ().
                                                        getDocumentRegistry (iSession.getLocale ()).
                                                         getDocumentById (formTemplate.getDocumentId ());
                final Attribute              condition = formTemplate.getAttribute ();
                final boolean                attach    = form.attach ();
                final InterviewInstanceIdentifier attachmentEntityInstanceID = form.getOwnerInstanceIdentifier ();
                // The owner identifier can be null. In that case the entity attributes below are
                // left out, and the condition is evaluated against the global entity instance.
                final EntityInstance              attachmentEI                = 
                    (attachmentEntityInstanceID != null ? attachmentEntityInstanceID.getEntityInstance (iSession) : null);

                xw.writeStartElement ("form");
            
                xw.writeAttribute ("attach", attach ? "true" : "false");
                xw.writeAttribute ("id", formTemplate.getDocumentId ());
                xw.writeAttribute ("type", formTemplate.getDocumentType ());
                xw.writeAttribute ("filename", form.getFileName ());
                xw.writeAttribute ("template-id", document.getId ());
                xw.writeAttribute ("template-name", document.getName ());
                xw.writeAttribute ("template-filename", document.getTemplateName ());
                xw.writeAttribute ("template-type", document.getTemplateType ());

                if (attachmentEntityInstanceID != null) {
                    xw.writeAttribute ("entity-id", attachmentEntityInstanceID.getEntityId ());
                    xw.writeAttribute ("entity-name", attachmentEI.getEntity ().getText ());
                    xw.writeAttribute ("instance-name", attachmentEntityInstanceID.getInstanceName ());
                    // identity is the formatted value of the entity's identifying attribute, or an
                    // empty string when getIdentityValue finds no usable value.
                    xw.writeAttribute ("identity",
                                       RemoteSerialisation.getIdentityValue (attachmentEI));
                }
                
                // document-entity-instance is the name DocGenUtils derives from the document's
                // instance identifier, which is separate from the owner identifier above.
                final InterviewInstanceIdentifier documentEntityInstanceID = form.getDocumentInstanceIdentifier ();
                final String                      text                     = 
                    DocGenUtils.toEntityInstanceName (documentEntityInstanceID);
                    
                xw.writeAttribute ("document-entity-instance", text);
                
                // Falls back to the rule session's global entity instance when the form has no
                // owning instance.
                RemoteSerialisation.writeConditionAttribute (condition, xw,
                                                               (attachmentEI != null ? attachmentEI :
                                                                                       iSession.getRuleSession ().getGlobalEntityInstance ()));
                
                xw.writeEndElement ();
            }
        
            xw.writeEndElement ();

            xw.writeStartElement ("signatures");

            for (final InterviewAttachment signature : signatures) {
                final SignatureAttachmentTemplate signatureTemplate = (SignatureAttachmentTemplate) signature.getTemplate ();
                final Attribute                   condition = signatureTemplate.getAttribute ();
                final boolean                     attach    = signature.attach ();
                final InterviewInstanceIdentifier attachmentEntityInstanceID = signature.getOwnerInstanceIdentifier ();
                // Unlike forms, a signature's owner identifier is used without a null check, so
                // each signature is expected to have an owning instance.
                final EntityInstance              attachmentEI               = attachmentEntityInstanceID.getEntityInstance (iSession);
            
                xw.writeStartElement ("signature");
            
                xw.writeAttribute ("filename", signature.getFileName ());
                xw.writeAttribute ("attach", attach ? "true" : "false");
                xw.writeAttribute ("entity-id", attachmentEntityInstanceID.getEntityId ());
                xw.writeAttribute ("entity-name", attachmentEI.getEntity ().getText ());
                xw.writeAttribute ("instance-name", attachmentEntityInstanceID.getInstanceName ());
                xw.writeAttribute ("identity", RemoteSerialisation.getIdentityValue (attachmentEI));

                // The condition child is added only when the signature template has a condition
                // attribute.
                RemoteSerialisation.writeConditionAttribute (condition, xw, attachmentEI);
                xw.writeEndElement ();
            }

            xw.writeEndElement ();
        }
        
        xw.writeEndElement ();
    }




    /**
     * Returns the formatted value of the entity's identifying attribute. It returns an empty
     * string when the entity has no identifying attribute, or when that attribute's value is null
     * (unknown) or the Uncertain singleton.
     */
    private static String getIdentityValue (EntityInstance entityInstance)
    {
        final Attribute identity = entityInstance.getEntity ().getIdentifyingAttribute ();

        if (identity != null) {
            Object value = identity.getValue (entityInstance);

            if ((value != null) && (value != Uncertain.INSTANCE)) {
                return identity.getFormattedValue (entityInstance);
            }
        }

        return "";
    }
    

    
    
    /**
     * Writes nothing when the attribute is null; otherwise writes one condition element. The
     * caller's entity instance is first mapped to the instance the attribute is evaluated in.
     */
    private static void writeConditionAttribute (Attribute       attribute, 
                                                  XMLStreamWriter xw, 
                                                  EntityInstance  entityInstance)
                                                 throws Exception
    {
        if (attribute != null) {

            xw.writeStartElement ("condition");

            // The parameter is reassigned, so the identifier and the sentence below both refer to
            // the evaluation context, not the instance passed in.
            entityInstance = RuleSessionUtils.getEvaluationContext (entityInstance, attribute);

            final InterviewInstanceIdentifier identifier = new InterviewInstanceIdentifier (entityInstance);

            xw.writeAttribute ("entity-id", identifier.getEntityId ());
            xw.writeAttribute ("instance-name", identifier.getInstanceName ());
            xw.writeAttribute ("attribute-name", attribute.getName ());
            // sentence is the attribute's text with substitutions for that instance, in the
            // CURRENT sentence form.
            xw.writeAttribute ("sentence", 
                               attribute.getSubstitutedText (entityInstance, SentenceForm.CURRENT));

            xw.writeEndElement ();
        }
    }
    
    
    
    

    /**
     * Writes one control element per control, in container order, recursing into nested
     * containers. Each control element holds control-state, an optional data-item, then any child
     * controls.
     */
    private static void writeControls (InterviewControlContainer container,
                                        InterviewSession          iSession,
                                        InterviewRelevanceData    relData,
                                        XMLStreamWriter           xw)
                                       throws Exception
    {
        for (final InterviewControl ctrl : container.getControls ()) {
            // findEntityInstance may give null. That null is still used for the relevance check
            // and the inst-id test, and is replaced only when evaluating expressions.
            final EntityInstance inst = ctrl.getContext ().findEntityInstance (iSession);
        
            xw.writeStartElement ("control");
            xw.writeAttribute ("id", ctrl.getId ());
            xw.writeAttribute ("type", RemoteSerialisation.describeType (ctrl));
            // a control without a caption (an image) has no text
            xw.writeAttribute ("text", ctrl.getText () != null ? ctrl.getText () : "");
            
            // Relevance is asked of the relevance data only for input controls (by attribute) and
            // relationship controls (by relationship). Every other control is reported as not
            // relevant.
            if (ctrl instanceof InputInterviewControl) {
                xw.writeAttribute ("is-relevant",
                                   (relData.isAttributeRelevant (inst, ((InputInterviewControl) ctrl).getAttribute ()) ?
                                                                    "true" : "false"));
            } else if (ctrl instanceof RelationshipInterviewControl) {
                xw.writeAttribute ("is-relevant",
                                   (relData.isRelationshipRelevant (inst, ((RelationshipInterviewControl) ctrl).getRelationship ()) ?
                                                                          "true" : "false"));
            } else {
                xw.writeAttribute ("is-relevant", "false");
            }
            
            xw.writeStartElement ("control-state");
            // current-state is the control's live state; default-state comes from the control's
            // template.
            xw.writeAttribute ("current-state", 
                               ctrl.getControlState ().toString ());
            xw.writeAttribute ("default-state",
                               ctrl.getControlTemplate ().getControlState ().getDefaultState ().toString ());

            // -------------------------------------------------------------
            //  If no context is found for the current control, the context
            //  of the containing group is used for the expression
            //  evaluation
            // -------------------------------------------------------------

            EntityInstance evalBaseInst = inst;
            
            if (evalBaseInst == null) {
                evalBaseInst = ((GroupInterviewControl) container).getContext ().findEntityInstance (iSession);
            }

            // hide-if is written for any control whose template has that expression. read-only-if
            // and optional-if are checked only for input controls.
            final ControlStateTemplate ctrlStateTemplate = ctrl.getControlTemplate ().getControlState ();
            
            if (ctrlStateTemplate.getHideIfExpression () != null) {
                RemoteSerialisation.writeExpression ("hide-if", ctrlStateTemplate.getHideIfExpression (), evalBaseInst, xw);
            }
                
            if (ctrl instanceof InputInterviewControl) {
                if (ctrlStateTemplate.getReadOnlyIfExpression () != null) {
                    RemoteSerialisation.writeExpression ("read-only-if", ctrlStateTemplate.getReadOnlyIfExpression (), evalBaseInst, xw);
                }

                if (ctrlStateTemplate.getOptionalIfExpression () != null) {
                    RemoteSerialisation.writeExpression ("optional-if", ctrlStateTemplate.getOptionalIfExpression (), evalBaseInst, xw);
                }
            }
            
            xw.writeEndElement ();

            // A data-item names the attribute or relationship behind input, relationship and
            // explanation controls. An explanation control is treated like an input control: it is
            // described by its attribute.
            if ((ctrl instanceof InputInterviewControl) || (ctrl instanceof RelationshipInterviewControl) ||
                (ctrl instanceof ExplanationInterviewControl)) {

                xw.writeStartElement ("data-item");

                Attribute    attr = null;
                Relationship rel  = null;
                
                if (ctrl instanceof InputInterviewControl) {
                    attr = ((InputInterviewControl) ctrl).getAttribute (); 

                    xw.writeAttribute ("attr-id", attr.getName ());
                    xw.writeAttribute ("ent-id", attr.getEntity ().getName ());
                } else if (ctrl instanceof RelationshipInterviewControl) {
                    rel = ((RelationshipInterviewControl) ctrl).getRelationship ();

                    xw.writeAttribute ("rel-id", rel.getName ());
                    // For a relationship, ent-id is the relationship's source entity name.
                    xw.writeAttribute ("ent-id", rel.getSourceEntity ().getName ());
                } else {
                    attr = ((ExplanationInterviewControl) ctrl).getAttribute (); 

                    xw.writeAttribute ("attr-id", attr.getName ());
                    xw.writeAttribute ("ent-id", attr.getEntity ().getName ());
                }

                // inst-id is written only when the control's own instance was found; the group
                // fallback used for expressions is not reported here.
                if (inst != null) {
                    xw.writeAttribute ("inst-id", inst.getName ());
                }
                
                xw.writeEndElement ();
            }
            
            // Recursion continues into any container control except explanation controls, so an
            // explanation's children never appear in the output.
            if ((ctrl instanceof InterviewControlContainer) && !(ctrl instanceof ExplanationInterviewControl)) {
                RemoteSerialisation.writeControls ((InterviewControlContainer) ctrl, iSession, relData, xw);
            }

            xw.writeEndElement ();
        }
    }
    



    /**
     * Maps a control to the type string written in its type attribute. The checks run top to
     * bottom, so a control matching more than one type gets the first label that matches.
     * Attachment and signature controls share "attachment". Read-only controls are labelled by
     * their attribute's value type.
     */
    private static String describeType (InterviewControl ctrl)
    {
        if (ctrl instanceof LabelInterviewControl) {
            return "label";
        } else if (ctrl instanceof BooleanInputInterviewControl) {
            return "boolean";
        } else if (ctrl instanceof CurrencyInputInterviewControl) {
            return "currency";
        } else if (ctrl instanceof DateInputInterviewControl) {
            return "date";
        } else if (ctrl instanceof DateTimeInputInterviewControl) {
            return "datetime";
        } else if (ctrl instanceof DocumentInterviewControl) {
            return "document";
        } else if (ctrl instanceof EntityInstanceInterviewControl) {
            return "entity-instance";
        } else if (ctrl instanceof NumberInputInterviewControl) {
            return "number";
        } else if (ctrl instanceof ReferenceRelationshipInterviewControl) {
            return "reference-rel";
        } else if (ctrl instanceof EntityCollectInterviewControl) {
            return "containment-rel";
        } else if (ctrl instanceof TextInputInterviewControl) {
            return "text";
        } else if (ctrl instanceof TimeOfDayInputInterviewControl) {
            return "time";
        } else if (ctrl instanceof ExplanationInterviewControl) {
            return "explanation";
        } else if (ctrl instanceof CaptchaInterviewControl) {
            return "captcha";            
        } else if (ctrl instanceof AttachmentInterviewControl || ctrl instanceof SignatureInterviewControl) {
            return "attachment";
        } else if (ctrl instanceof ImageInterviewControl) {
            return "image";
        } else if (ctrl instanceof ContainerInterviewControl) {
            return "container";
        } else if (ctrl instanceof EntityGroupInterviewControl) {
            return "ent-group";
        } else if (ctrl instanceof ReadOnlyAttributeControl) {
            // The attribute's value type is matched against AttributeType's constants. For
            // example, a read-only date attribute gives "date", the same label a date input
            // control gets.
            switch (((ReadOnlyAttributeControl) ctrl).getAttribute ().getValueType ()) {
                case AttributeType.BOOLEAN:
                    return "boolean";
                case AttributeType.CURRENCY:
                    return "currency";
                case AttributeType.DATE:
                    return "date";
                case AttributeType.DATETIME:
                    return "datetime";
                case AttributeType.NUMBER:
                    return "number";
                case AttributeType.TEXT:
                    return "text";
                case AttributeType.TIME_OF_DAY:
                    return "time";
                default:
                    // An unmatched value type, like an unmatched control class below, ends the
                    // whole write through the wrapper in WriteInterviewDebuggingInfo.
                    throw new IllegalArgumentException ("unknown attribute type: " +
                                ((ReadOnlyAttributeControl) ctrl).getAttribute ().getValueType ());
            }
        }

        throw new IllegalArgumentException ("Can't describe control: " + ctrl.getClass ().getName ());
        
    }
    
    
    


    /**
     * Writes one element named by nodeName with the expression's type and operator. Attribute
     * details, the evaluated result and the compared values are added only when the expression
     * refers to an attribute. baseInst must be non-null on that path, because its session supplies
     * the base text.
     */
    private static void writeExpression (String                      nodeName,
                                          ConditionalExpressionTemplate exprTempl,
                                          EntityInstance               baseInst,
                                          XMLStreamWriter              xw)
                                         throws Exception
    {
        xw.writeStartElement (nodeName);
        xw.writeAttribute ("type", exprTempl.getExprType ().toString ());
        xw.writeAttribute ("op", exprTempl.getOp ().toString ());

        if (exprTempl.getAttribute () != null) {
            
            // The expression is evaluated only when an evaluation context is found. With no
            // context, result is written as "false" and the evaluation is not run.
            EntityInstance instance = RuleSessionUtils.getEvaluationContext (baseInst,exprTempl.getAttribute ());
            boolean result=((instance!=null) && ClientEvalExpression.evaluateExpression (exprTempl, instance));
        

            xw.writeAttribute ("attr-id", exprTempl.getAttribute ().getName ());
            // base-text is the attribute's static text in BASIC sentence form, taken from the base
            // instance's session.
            xw.writeAttribute ("base-text", exprTempl.getAttribute ().getStaticText (baseInst.getSession (), SentenceForm.BASIC));
            xw.writeAttribute ("ent-id", exprTempl.getAttribute ().getEntity ().getName ());
            
            // inst-id names the same context instance used for the result, and is left out when
            // there is none.
            final EntityInstance evalInst = RuleSessionUtils.getEvaluationContext (baseInst, exprTempl.getAttribute ());
            
            if (evalInst != null) {
                xw.writeAttribute ("inst-id", evalInst.getName ());
            }

            xw.writeAttribute ("result", result ? "true" : "false");

            xw.writeAttribute ("val-type", AttributeType.toString (exprTempl.getAttribute ().getValueType ()));
        
            // Each compared value becomes one child element. null becomes unknown-val, the
            // Uncertain singleton becomes uncertain-val, and anything else becomes a val element.
            // For example, values [null, v] give an empty unknown-val followed by a val containing
            // v's XML form.
            for (Object o : exprTempl.getValues ()) {
                if (o == null) {
                    xw.writeEmptyElement ("unknown-val");
                } else if (o == Uncertain.INSTANCE) {
                    xw.writeEmptyElement ("uncertain-val");
                } else {
                    xw.writeStartElement ("val");

                    // The value is formatted by the attribute's value type, using the rulebase's
                    // time zone for date and time values.
                    xw.writeCharacters (AttributeValueXmlUtils.toXmlString (
                                           o, exprTempl.getAttribute ().getValueType (),
                                          exprTempl.getAttribute ().getEntity ().getRulebase ().getTimeZone ()));
                    xw.writeEndElement ();
                }
            }
        }
        
        // Closes the nodeName element, whether or not the attribute details were written.
        xw.writeEndElement ();
    }
 
}
