/*
 * Turns an interview screen into XML by writing into a shared XMLStringBufferWriter. The screen
 * element carries navigation attributes, then a progress tree of stages and screens, the custom
 * properties, the screen-level errors and finally the screen's controls. writeControls dispatches
 * each control by its runtime type to a per-type writer. Writers for containers, entity groups,
 * entity instances and containment relationships call writeControls again, so nested controls
 * become nested elements. Most control writers keep one order: open the element with base
 * attributes, then custom properties, control-state rule, errors/warnings and type-specific
 * content, then close. Every open must be matched by a close on xw, since the writer holds the
 * only shared state.
 */
package com.oracle.determinations.server.services.interview.v12_2_2.xml;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.AttributeExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.ConstantExpression;
import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlStateRule;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ListOptionFilter;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelevanceEvalExpression;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ServerEvalExpression;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.StateExpression;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.ProgressScreen;
import com.oracle.determinations.server.interview.ProgressStage;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.assess.v11_0.xml.AssessXmlUtils11;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewWriter121;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.services.interview.v12_2_1.xml.InterviewWriter1221;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.TimeZone;

/**
 * Writer for 12.2.2 version of the Interview service.
 */

public final class InterviewWriter1222 {


    /**
     * Writes one goal-state element whose text content is the goal's state value, with no
     * attributes.
     */
    public static void writeGoal(final XMLStringBufferWriter xw, final InterviewGoal goal) {
        xw.writeElement("goal-state", goal.getGoalState());
    }

    /**
     * Opens the screen element and writes its progress tree, custom properties, screen-level
     * errors and controls, in that order, before closing it. Optional attributes are added only
     * when their value exists, so a missing button text leaves out the attribute rather than
     * writing an empty one.
     */
    public static void writeScreen(XMLStringBufferWriter xw, InterviewScreen screen, NavigationData navigationData, TransactionResultData resultData) {

        XMLAttributes xmlAttrs = new XMLAttributes(5);

        xmlAttrs.add("id", screen.getId());
        xmlAttrs.add("context-entity-id", screen.getContext().getEntityId());
        xmlAttrs.add("context-instance-id", screen.getContext().getInstanceName());
        xmlAttrs.add("title", screen.getTitle());
        xmlAttrs.add("is-automatic", screen.isAutomatic());
        // The screen action's toString() is lowercased, so a client always sees the action name in
        // lower case whatever case the value prints in.
        xmlAttrs.add("screen-action", screen.getScreenAction().toString().toLowerCase());
        if (navigationData.getBackButtonText() != null) {
            xmlAttrs.add("back-button-text", navigationData.getBackButtonText());
        }    
        if (navigationData.getSubmitButtonText() != null) {
            xmlAttrs.add("submit-button-text", navigationData.getSubmitButtonText());
        } 
       
        // checkpoint-after-submit is only ever written as "true". It is added when the screen asks
        // for a checkpoint itself, or when a SUBMIT screen runs under a rulebase that checkpoints
        // on submit. A NEXT-style screen in such a rulebase, without its own flag, gets no
        // attribute at all.
        if (screen.getCheckpointAfterSubmit() || 
            (screen.getScreenAction() == ScreenAction.SUBMIT && screen.getInterviewSession().getRulebase().getCheckpointOnInterviewSubmit())) {
            xmlAttrs.add("checkpoint-after-submit", "true");
        }
        if (navigationData.getPreviousGoalState() != null) {
            xmlAttrs.add("previous-goal-state", navigationData.getPreviousGoalState());    
        }
        xw.openElement("screen", xmlAttrs);

        // free-navigation mirrors the rulebase's random-access setting and is written as the
        // literal string "true" or "false".
        boolean isRandomAccess = screen.getInterviewSession().getRulebase().isRandomAccessInterview();
        xw.openElement("progress", new String[]{"free-navigation"}, new String[]{isRandomAccess? "true" : "false"});
              
        // Stages come back as plain Objects and are cast, so any element that is not a
        // ProgressStage fails here with a ClassCastException, after the screen and progress
        // elements were already opened.
        for (Object stage : navigationData.getStages()) {
            writeProgressStage(xw, (ProgressStage) stage);
        }

        xw.closeElement("progress");

        InterviewWriter121.writeCustomProperties(xw, screen.getProperties());
        // Passes null as the control id, unlike the control writers, which pass their own id, so
        // these are the errors and warnings not tied to a control.
        InterviewWriter121.writeErrorsWarnings(xw, null, resultData);

        // The screen itself serves as the top-level control container, so its direct controls are
        // written as direct children of the screen element.
        writeControls(xw, screen, resultData);
       
        xw.closeElement("screen");
    }

    /**
     * Writes one progress-stage element with its title and current flag, then a progress-screen
     * child for each screen in the stage, in the order the stage returns them.
     */
    public static void writeProgressStage(XMLStringBufferWriter xw, ProgressStage stage) {

        XMLAttributes xmlAttrs = new XMLAttributes(5);
        xmlAttrs.add("title", stage.getText());

        xmlAttrs.add("is-current", stage.isCurrent());
        xw.openElement("progress-stage", xmlAttrs);

        for (ProgressScreen screen : stage.getScreens()) {
            writeProgressScreen(xw, screen);
        }

        xw.closeElement("progress-stage");
    }

    /**
     * Each progress screen becomes a self-contained element. All its data sits in attributes, and
     * null is passed as the content.
     */
    public static void writeProgressScreen(XMLStringBufferWriter xw, ProgressScreen pScreen) {

        XMLAttributes xmlAttributes = new XMLAttributes(5);
        xmlAttributes.add("id", pScreen.getScreenId());
        xmlAttributes.add("goal-state", pScreen.getGoalState());
        xmlAttributes.add("title", pScreen.getText());
        xmlAttributes.add("will-show", pScreen.willShow());
        xmlAttributes.add("visited", pScreen.isVisited());
        xmlAttributes.add("all-relevant-data-collected", pScreen.isRelDataCollected());
        xmlAttributes.add("is-current", pScreen.isCurrent());
        xw.writeElement("progress-screen", xmlAttributes, null);
    }

    /**
     * Writes each control in the container's order by testing its runtime type in a fixed
     * sequence, and the first matching branch wins. If one listed control type extends another,
     * the subtype must be tested before its supertype, or it would be written by the supertype's
     * writer. Container-like branches recurse back here for their children.
     */
    public static void writeControls(XMLStringBufferWriter xw, InterviewControlContainer ctrlContainer, TransactionResultData resultData) {

        for (Object ctrl : ctrlContainer.getControls()) {

            if (ctrl instanceof InputInterviewControl) {
                writeInputControl(xw, (InputInterviewControl) ctrl, resultData);
            }
            else
            if (ctrl instanceof LabelInterviewControl) {
                writeLabelControl(xw, (LabelInterviewControl) ctrl);
            }
            else
            if (ctrl instanceof EntityCollectInterviewControl) {
                writeEntityCollectControl(xw, (EntityCollectInterviewControl) ctrl, resultData);
            }
            else
            if (ctrl instanceof ExplanationInterviewControl) {
                writeExplanationControl(xw, (ExplanationInterviewControl) ctrl);
            }
            else
            if (ctrl instanceof ImageInterviewControl) {
                writeImageControl(xw, (ImageInterviewControl) ctrl);
            }
            else
            if (ctrl instanceof CaptchaInterviewControl) {
                writeCaptchaControl(xw, (CaptchaInterviewControl) ctrl);
            }
            else
            if (ctrl instanceof ReferenceRelationshipInterviewControl) {
                writeRefRelControl(xw, (ReferenceRelationshipInterviewControl) ctrl, resultData);
            }
            else
            if (ctrl instanceof EntityGroupInterviewControl) {
                writeEntGroupControl(xw, (EntityGroupInterviewControl) ctrl, resultData);
            }
            else
            if (ctrl instanceof EntityInstanceInterviewControl) {
                writeEntityInstanceControl(xw, (EntityInstanceInterviewControl) ctrl, resultData);
            }
            else
            if (ctrl instanceof ContainerInterviewControl) {
                writeContainerControl(xw, (ContainerInterviewControl) ctrl, resultData);
            }
            else
            if (ctrl instanceof DocumentInterviewControl) {
                writeDocumentControl(xw, (DocumentInterviewControl) ctrl);
            }
            else
            if (ctrl instanceof AttachmentInterviewControl) {
                writeAttachmentControl(xw, (AttachmentInterviewControl) ctrl, resultData);
            }
            else
            if (ctrl instanceof SignatureInterviewControl) {
                writeSignatureControl(xw, (SignatureInterviewControl) ctrl, resultData);
            }
            else {
                // A control of any type not listed aborts the whole write. Elements already opened
                // on xw stay open, so the partial output is not well-formed.
                throw new IllegalArgumentException("Can't write control " + ctrl);
            }
           
        }
    }


    /**
     * Writes an attachment-control whose files-to-upload element is always empty, followed by the
     * already uploaded files. With no existing attachments, existing-files is written as an empty
     * element. Otherwise each file becomes a file element carrying its attachment id and file
     * name.
     */
    private static void writeAttachmentControl(final XMLStringBufferWriter xw, AttachmentInterviewControl ctrl, TransactionResultData resultData) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xw.openElement("attachment-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        
        writeControlStateRule(xw, ctrl);

        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);
        
        xw.writeElement("files-to-upload"); 
        
        if (ctrl.getExistingAttachments().size() == 0) {
            xw.writeElement("existing-files");
        } 
        else {
            xw.openElement("existing-files");
            
            for (UploadFile f : ctrl.getExistingAttachments()) {
                // Appending "" turns the file id into its string form for the attribute value,
                // e.g. an id of 42 becomes "42".
                xw.writeElement("file", new String[] {"attachment-id", "file-name"}, new String[] {f.getId()+"", f.getFileName()});
            }
            
            xw.closeElement("existing-files");
        }
        
        xw.closeElement("attachment-control");
    }

    /**
     * Writes a signature-control with the usual properties, state rule and errors. An
     * existing-file child is added only when a signature has already been captured, using its id
     * in string form and its file name.
     */
    private static void writeSignatureControl(final XMLStringBufferWriter xw, SignatureInterviewControl ctrl, TransactionResultData resultData) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xw.openElement("signature-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        
        writeControlStateRule(xw, ctrl);

        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);
        
        if (ctrl.getSignature() != null) {
            xw.writeElement("existing-file", new String[] {"attachment-id", "file-name"}, 
                                             new String[] {ctrl.getSignature().getId()+"", ctrl.getSignature().getFileName()});
        }
        
        xw.closeElement("signature-control");
    }

    /**
     * Writes the control as a form-control carrying the document id and type as form-id and
     * form-type attributes.
     */
    private static void writeDocumentControl(final XMLStringBufferWriter xw, DocumentInterviewControl ctrl) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);     
        xmlAttrs.add("form-id", ctrl.getDocumentId());
        xmlAttrs.add("form-type", ctrl.getDocumentType());
        
        // writeControlStateRule writes nothing unless the rule can run client-side. So when there
        // are also no custom properties, the open/close form would be empty, and a single element
        // with empty content is written instead.
        if (ctrl.getProperties().size() == 0 && !ctrl.getControlStateRule().canEvaluateClientSide()) {
             xw.writeElement("form-control", xmlAttrs, "");
        }
        else {
            xw.openElement("form-control", xmlAttrs);
            InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
            writeControlStateRule(xw, ctrl);
            xw.closeElement("form-control");
        }
    }


    /**
     * Writes a container-control whose display-style is "horizontal" or "vertical" from its layout
     * flag, then recurses into its child controls. No errors/warnings element is written for this
     * control type.
     */
    private static void writeContainerControl(final XMLStringBufferWriter xw, ContainerInterviewControl ctrl, TransactionResultData resultData) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttrs.add("display-style", ctrl.isHorizontalLayout()? "horizontal" : "vertical");
        xw.openElement("container-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        writeControlStateRule(xw, ctrl);
        writeControls(xw, ctrl, resultData);

        xw.closeElement("container-control");       
    }


    /**
     * Writes an entity-group-control naming its entity and mapped display style. After properties,
     * state rule and errors, it recurses into the child controls.
     */
    private static void writeEntGroupControl(final XMLStringBufferWriter xw, EntityGroupInterviewControl ctrl, TransactionResultData resultData) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttrs.add("entity-id", ctrl.getEntity().getName());
        xmlAttrs.add("display-style", InterviewXmlUtils121.getContainerDisplayType(ctrl.getDisplayStyle()));
        xw.openElement("entity-group-control", xmlAttrs);
        
        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        writeControlStateRule(xw, ctrl);
        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);

        writeControls(xw, ctrl, resultData);

        xw.closeElement("entity-group-control");
    }

    /**
     * Describes a reference relationship by its name, its source and target entities, the source
     * instance from the control's context, and the mapped relationship and control types. Two
     * lists follow: the targets currently set and the targets the user may choose from.
     */
    private static void writeRefRelControl(XMLStringBufferWriter xw, ReferenceRelationshipInterviewControl ctrl, TransactionResultData resultData) {
        Relationship rel = ctrl.getRelationship();
        
        XMLAttributes xmlAttributes = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttributes.add("relationship-id", rel.getName());
        xmlAttributes.add("source-entity-id", rel.getSourceEntity().getName());
        xmlAttributes.add("source-instance-id", ctrl.getContext().getInstanceName());
        xmlAttributes.add("target-entity-id", rel.getTargetEntity().getName());
        xmlAttributes.add("relationship-type", InterviewXmlUtils121.getRelationshipTypeString(rel.getRelationshipType()));
        xmlAttributes.add("control-type", InterviewXmlUtils121.getInputType(ctrl.getDisplayStyle()));
        xw.openElement("reference-relationship-control", xmlAttributes);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        writeControlStateRule(xw, ctrl);
        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);
        
        xw.openElement("set-targets");
        for (String target : ctrl.getAllSet()) {
            String displayStr = ctrl.getCaptionForTarget(target);
            // Each target is written with its instance id as text and its caption as
            // display-value. The same caption lookup serves both the set and the possible lists.
            xw.writeElement("target", new String[] {"display-value"}, new String[] {displayStr}, target);
        }
        xw.closeElement("set-targets");

        xw.openElement("possible-targets");
        // Possible targets come from the filtered set, so targets removed by the control's filter
        // never appear among the choices.
        for (String target : ctrl.getAllFilteredTargets()) {
            String displayStr = ctrl.getCaptionForTarget(target);
            xw.writeElement("target", new String[] {"display-value"}, new String[] {displayStr}, target);
        }
        xw.closeElement("possible-targets");
 
        xw.closeElement("reference-relationship-control");
    }

    /**
     * A captcha with no custom properties is written as a single empty element. With properties,
     * the element is opened and the properties and the control-state rule are written inside it.
     */
    private static void writeCaptchaControl(final XMLStringBufferWriter xw, CaptchaInterviewControl ctrl) {
        if (ctrl.getProperties().size() == 0) {
            xw.writeElement("captcha-control", InterviewWriter121.getBaseAttrs(ctrl), "");
        }
        else {
            xw.openElement("captcha-control", InterviewWriter121.getBaseAttrs(ctrl));
            InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
            writeControlStateRule(xw, ctrl);
            xw.closeElement("captcha-control");
        }
    }

    /**
     * Writes an explanation-control for one attribute: attribute id and type, the context entity
     * and instance, then the attribute's value and a tree of explanation nodes below it. Each
     * child is cast to ExplanationNodeInterviewControl, so a child of any other type fails with a
     * ClassCastException.
     */
    private static void writeExplanationControl(XMLStringBufferWriter xw, ExplanationInterviewControl ctrl) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttrs.add("attribute-id", ctrl.getAttribute().getName());
        xmlAttrs.add("attribute-type", AssessXmlUtils11.getTypeString(ctrl.getAttribute().getValueType()));
        xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
        xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());
        xw.openElement("explanation-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        writeControlStateRule(xw, ctrl);

        // The value goes straight inside explanation-control with no current-value wrapper,
        // formatted for the attribute's type in the rulebase's time zone.
        AttributeValueXmlUtils.writeAttributeValue(ctrl.getValue(), ctrl.getAttribute().getValueType(), xw, getRbTimeZone(ctrl));
        
        for (InterviewControl node : ctrl.getControls()) {
            writeExplanationNode(xw, (ExplanationNodeInterviewControl) node);
        }

        xw.closeElement("explanation-control");
    }
 
    /**
     * Walks from the control to its screen, the session, the interview rulebase and then the
     * engine rulebase to reach the time zone. It therefore needs the control to be attached to a
     * screen with a live session.
     */
    private static TimeZone getRbTimeZone(InterviewControl ctrl) {
        return ctrl.getScreen().getInterviewSession().getRulebase().getRulebase().getTimeZone();
    }

    /**
     * Writes one node of an explanation tree and then, recursively, its children. The element name
     * and attributes depend on the node's subtype: attribute nodes carry attribute id, type and
     * context, entity nodes only their instance id, and relationship nodes their relationship,
     * endpoints and known state.
     */
    public static void writeExplanationNode(XMLStringBufferWriter xw, ExplanationNodeInterviewControl ctrl) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
       
        String nodeElName;
        // Stays null for entity nodes, which have no rule tags. Only the attribute and
        // relationship branches assign it.
        List<RuleTag> ruleTags = null;

        if (ctrl instanceof AttributeExplanationNodeInterviewControl) {
            AttributeExplanationNodeInterviewControl attrNodeCtrl = (AttributeExplanationNodeInterviewControl) ctrl;
            nodeElName = "attribute-node";
            xmlAttrs.add("attribute-id", attrNodeCtrl.getAttribute().getName());
            xmlAttrs.add("attribute-type", (AssessXmlUtils11.getTypeString(attrNodeCtrl.getAttribute().getValueType())));
            xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
            xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());
            
            ruleTags = attrNodeCtrl.getRuleTags();
        }
        else
        if (ctrl instanceof EntityExplanationNodeInterviewControl) {
            nodeElName = "entity-node";         
            xmlAttrs.add("instance-id", ctrl.getContext().getInstanceName());
        }    
        else
        if (ctrl instanceof RelationshipExplanationNodeInterviewControl) {
            RelationshipExplanationNodeInterviewControl relNodeCtrl = (RelationshipExplanationNodeInterviewControl) ctrl;
            nodeElName = "relationship-node";
            xmlAttrs.add("relationship-id", relNodeCtrl.getRelationship().getName());
            xmlAttrs.add("relationship-type", InterviewXmlUtils121.getRelationshipTypeString(relNodeCtrl.getRelationship().getRelationshipType()));
            xmlAttrs.add("source-entity-id", ctrl.getContext().getEntityId());
            xmlAttrs.add("source-instance-id", ctrl.getContext().getInstanceName());
            xmlAttrs.add("target-entity-id", relNodeCtrl.getRelationship().getTargetEntity().getName());
            
            // Uncertain takes precedence over known. A node that is uncertain reports "uncertain"
            // whatever isKnown returns, and otherwise the result is "known" or "unknown".
            String state;
            if (relNodeCtrl.isUncertain()) {
                state = "uncertain";
            }
            else {
                state = relNodeCtrl.isKnown()? "known" : "unknown";
            }
            xmlAttrs.add("relationship-state", state);
            ruleTags = relNodeCtrl.getRuleTags();
        }
        else {
            // Any other node subtype aborts serialization with the class name in the message.
            // Enclosing elements opened by callers stay open.
            throw new DeterminationsServerSerializationException("Can't write node: " + ctrl.getClass().getName());
        }        
        
        // Add user-input and basis information if available
        if (ctrl instanceof AttributeExplanationNodeInterviewControl || ctrl instanceof RelationshipExplanationNodeInterviewControl) {
            xmlAttrs.add("is-user-set", ctrl.isUserSet());
            xmlAttrs.add("is-base-level", ctrl.isBaseLevel());
        }
        
        // All attributes are collected first because they are handed to openElement in a single
        // call. The branch-specific ones and the user-set/base-level flags must all be in place
        // before this line.
        xw.openElement(nodeElName, xmlAttrs);
                    
        //rule tags if they exist
        InterviewWriter1221.writeRuleTags(xw, ruleTags);

        // Only attribute nodes carry a value. It is written after the rule tags and before any
        // child nodes, formatted in the rulebase time zone.
        if (ctrl instanceof AttributeExplanationNodeInterviewControl) {
            AttributeValueXmlUtils.writeAttributeValue(((AttributeExplanationNodeInterviewControl)ctrl).getValue(), 
                                                       ((AttributeExplanationNodeInterviewControl)ctrl).getAttribute().getValueType(),
                                                       xw,
                                                       getRbTimeZone(ctrl));
        }
                 
        // A node that is already proven elsewhere in the tree gets a reference to that other
        // node's id instead of its subtree, so shared reasoning is written once. Leaf nodes get no
        // children either.
        if (ctrl.isAlreadyProven()) {
            xw.writeElement("already-proven-node", new String[] {"id"}, new String[] {ctrl.getReferenceNode().getId()}, "");
        }
        else if (!ctrl.isLeaf()) {
            for (InterviewControl node : ctrl.getControls()) {
                writeExplanationNode(xw, (ExplanationNodeInterviewControl) node);
            } 
        }

        xw.closeElement(nodeElName);
    }


    /**
     * Writes a containment-relationship-control describing the relationship, its source context
     * and target entity, the display style, and whether add/remove buttons appear. The button
     * captions are written only when those buttons are shown.
     */
    private static void writeEntityCollectControl(final XMLStringBufferWriter xw, EntityCollectInterviewControl ctrl, TransactionResultData resultData) {
       XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
       xmlAttrs.add("relationship-id", ctrl.getRelationship().getName());
       xmlAttrs.add("source-entity-id", ctrl.getContext().getEntityId());
       xmlAttrs.add("source-instance-id", ctrl.getContext().getInstanceName());
       xmlAttrs.add("target-entity-id", ctrl.getRelationship().getTargetEntity().getName());
       xmlAttrs.add("relationship-type", InterviewXmlUtils121.getRelationshipTypeString(ctrl.getRelationship().getRelationshipType()));
       xmlAttrs.add("display-style", InterviewXmlUtils121.getContainerDisplayType(ctrl.getDisplayStyle()));
       xmlAttrs.add("show-add-remove-controls", ctrl.showAddRemoveButtons());
       if (ctrl.showAddRemoveButtons()) {
           xmlAttrs.add("add-instance-caption", ctrl.getAddInstanceButtonText());
           xmlAttrs.add("remove-instance-caption", ctrl.getRemoveInstanceButtonText());
       }

       xw.openElement("containment-relationship-control", xmlAttrs);
       
       InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
       writeControlStateRule(xw, ctrl);
       InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);
       
       // These two calls change the control before its children are written, so whatever default
       // blank instances and the "--BLANK--" instance add is in place when writeControls walks the
       // child list. This writer therefore has side effects on the control.
       ctrl.generateDefaultBlankInstances();
       ctrl.addNewInstance("--BLANK--");
       writeControls(xw, ctrl, resultData);

       xw.closeElement("containment-relationship-control");
    }


    /**
     * Writes an entity-instance-control naming the instance's entity and instance, then recurses
     * into its child controls. No properties, state rule or errors are written for this type.
     */
    private static void writeEntityInstanceControl(final XMLStringBufferWriter xw, EntityInstanceInterviewControl ctrl, TransactionResultData data) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);      
        xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
        xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());
        xw.openElement("entity-instance-control", xmlAttrs);

        writeControls(xw, ctrl, data);
        xw.closeElement("entity-instance-control");
    }


    /**
     * Writes an input control for one attribute. Attributes describing type, hints and limits come
     * first, then properties, state rule, errors, the current value, an optional default and the
     * list options. The element name comes from InterviewWriter121.getElementForInput, so the same
     * body serves every input kind.
     */
    public static void writeInputControl(XMLStringBufferWriter xw, InputInterviewControl ctrl, TransactionResultData resultData) {

        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);

        Attribute attr = ctrl.getAttribute();
        // Unlike getRbTimeZone, the time zone here comes from the attribute's own entity's
        // rulebase. Every date-like value and limit in this element is formatted with it.
        TimeZone rbTimeZone = attr.getEntity().getRulebase().getTimeZone();
        xmlAttrs.add("attribute-id", attr.getName());
        xmlAttrs.add("attribute-type", AssessXmlUtils11.getTypeString(attr.getValueType()));
        xmlAttrs.add("input-control-type", InterviewXmlUtils121.getInputType(ctrl.getInputType()));
       
        // Hint text is written only when non-empty. getHintText must not return null, since
        // length() is called on it directly.
        if (ctrl.getHintText().length() > 0) {
            xmlAttrs.add("hint-text", ctrl.getHintText());
        }
        
        // Day, month and year hints are only considered for date inputs shown as separate
        // "dmy-inputs" fields, and each one is written only when non-empty.
        if (ctrl instanceof DateInputInterviewControl && ctrl.getInputType().equals("dmy-inputs")) {
             DateInputInterviewControl dateCtrl = (DateInputInterviewControl) ctrl;
             
             if (dateCtrl.getDayHintText().length() > 0) {
                 xmlAttrs.add("day-hint-text", dateCtrl.getDayHintText());
             }       
             if (dateCtrl.getMonthHintText().length() > 0) {
                 xmlAttrs.add("month-hint-text", dateCtrl.getMonthHintText());
             }       
             if (dateCtrl.getYearHintText().length() > 0) { 
                 xmlAttrs.add("year-hint-text", dateCtrl.getYearHintText());      
             }       
        }
        
        byte attrType = attr.getValueType();
        // A regular expression is only written for text attributes. A regex set on any other type
        // is ignored here.
        if (attrType == AttributeType.TEXT && 
            attr.getRegExp() != null) {
            xmlAttrs.add("input-regex", attr.getRegExp());
        }

        // Limits apply to every type except boolean and text, e.g. numbers and dates. Each is
        // formatted by toXmlString for the attribute's type and time zone, and written only if
        // set.
        if (attrType != AttributeType.BOOLEAN && 
            attrType != AttributeType.TEXT) {
            
            if (attr.getMaxValue() != null) {
                xmlAttrs.add("max-value", AttributeValueXmlUtils.toXmlString(attr.getMaxValue(), attrType, rbTimeZone));
            }
            
            if (attr.getMinValue() != null) {
                xmlAttrs.add("min-value", AttributeValueXmlUtils.toXmlString(attr.getMinValue(), attrType, rbTimeZone));
            }
        } 
        
        // The value type is a bit set. A non-zero AND with NUMBER_OR_CURRENCY marks a number or
        // currency attribute, and only those can carry integer-input-only.
        if ((attrType & AttributeType.NUMBER_OR_CURRENCY) != 0 && attr.isIntegerOnly()) {
            xmlAttrs.add("integer-input-only", true);
        }
        
        String elName = InterviewWriter121.getElementForInput(ctrl);
        xw.openElement(elName, xmlAttrs);
        
        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        writeControlStateRule(xw, ctrl);
        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);

        // current-value is always written, even when the value is unknown. default-value appears
        // only when a default exists.
        xw.openElement("current-value");
        AttributeValueXmlUtils.writeAttributeValue(ctrl.getValue(), attrType, xw, rbTimeZone);
        xw.closeElement("current-value");
        if (ctrl.getDefaultValue() != null) {
            xw.openElement("default-value");
            AttributeValueXmlUtils.writeAttributeValue(ctrl.getDefaultValue(), attrType, xw, rbTimeZone);
            xw.closeElement("default-value");
        }

        // Dynamic filtering is handled only for text and number/currency inputs whose filter
        // depends on another control. For a parent enumeration with values A and B, the output
        // holds two parent-control-value elements, each with the parent value and the options
        // allowed for it. The client therefore has the full mapping.
        if ((attrType == AttributeType.TEXT || (attrType & AttributeType.NUMBER_OR_CURRENCY) > 0)
             && ctrl.getOptionFilter() != null && ctrl.getOptionFilter().isDynamic()) {
            // Special case: list options controlled by some other select control
            ListOptionFilter filter = ctrl.getOptionFilter();
            xw.openElement("list-options-filter", new String[] {"parent-control-id"}, new String[] {filter.getParentControl().getId()});
            AttributeEnumeration parentEnum = filter.getParentEnum();
            for (EnumValue ev : parentEnum.getValues()) {
                xw.openElement("parent-control-value");
                AttributeValueXmlUtils.writeAttributeValue(ev.getValue(), parentEnum.getValueType(), xw, rbTimeZone);
                writeListOptions(xw, filter.getFilteredValues(ev.getValue()), attrType, rbTimeZone);
                xw.closeElement("parent-control-value");
            }
            xw.closeElement("list-options-filter");
        }
        else {    
            // Without a dynamic filter, only the options valid right now are written.
            writeListOptions(xw, ctrl.getCurrentListOptions(), attrType, rbTimeZone);
        }
        xw.closeElement(elName);
    }
    
    /**
     * A null list writes nothing, while an empty list writes an empty list-options element, so the
     * two cases stay distinct in the output. Each option gets its display text as an attribute and
     * its value formatted for the given type and zone.
     */
    private static void writeListOptions(final XMLStringBufferWriter xw, final List<ListOption> listOpts, final byte type, TimeZone tz) {
        if (listOpts != null) {
            xw.openElement("list-options");
            for (Object obj : listOpts) {
                // Elements are cast to ListOption, so any other element type fails with a
                // ClassCastException.
                ListOption opt = (ListOption) obj;
                xw.openElement("list-option", new String[] {"display-text"}, new String[] {opt.getDisplayText()});
                AttributeValueXmlUtils.writeAttributeValue(opt.getValue(), type, xw, tz);
                xw.closeElement("list-option");
            }
            xw.closeElement("list-options");
        }
    }

    /**
     * Writes a label-control with its text style. It uses the short empty form when there are no
     * custom properties and no client-side state rule, because the long form would then have no
     * content.
     */
    public static void writeLabelControl(XMLStringBufferWriter xw, LabelInterviewControl ctrl) {
        XMLAttributes attrs = InterviewWriter121.getBaseAttrs(ctrl);
        attrs.add("style", ctrl.getTextStyle());
        
        if (ctrl.getProperties().size() == 0 && !ctrl.getControlStateRule().canEvaluateClientSide()) {
            xw.writeElement("label-control", attrs, "");
        }
        else {
            xw.openElement("label-control", attrs);
            InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
            writeControlStateRule(xw, ctrl);
            xw.closeElement("label-control");
        }
    }

    /**
     * An image is either referenced by URL or embedded as base64 data. Alignment and height are
     * always written as attributes.
     */
    public static void writeImageControl(XMLStringBufferWriter xw, ImageInterviewControl ctrl) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttrs.add("horizontal-align", ctrl.getHorizontalAlign().toString());
        xmlAttrs.add("height", ctrl.getControlHeight());        
        
        if (ctrl.getImageUrl() != null) {
            xmlAttrs.add("url", ctrl.getImageUrl());
            // With a URL and no custom properties, a single empty element is written. Otherwise
            // the element is opened for the properties and the state rule.
            if (ctrl.getProperties().size() == 0) {
                xw.writeElement("image-control", xmlAttrs, "");
            } 
            else {
                xw.openElement("image-control", xmlAttrs);
                InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
                writeControlStateRule(xw, ctrl);
                xw.closeElement("image-control");
            }
        } 
        else {
            ByteBuffer encodedImg;
            // The image is loaded before any element is opened. A failure therefore leaves no
            // half-written image-control, and any exception is wrapped with the image file name.
            try {
                InterviewRulebase rb = ctrl.getScreen().getInterviewSession().getRulebase();
                BufferedResource resource = rb.getImageFile(ctrl.getImageFileName());
                encodedImg = resource.getContentAsBuffer();
                    
            } catch (Exception ex) {
                throw new DeterminationsServerSerializationException("Could not retrieve image: " + ctrl.getImageFileName(), ex);
            }
            
            xw.openElement("image-control", xmlAttrs);
            InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
            writeControlStateRule(xw, ctrl);
            
            xw.openElement("image");
            // The loaded bytes are written as base64 text inside the image element, after the
            // properties and state rule.
            xw.writeBase64Buffer(encodedImg);
            xw.closeElement("image");

            xw.closeElement("image-control");
        }
    }
    
    // ------------
    // Control State rule writer
    // ------------

    public static void writeControlStateRule(XMLStringBufferWriter xw, InterviewControl ctrl) {
        // Writes nothing when the rule cannot be evaluated client-side. Every written rule carries
        // its default state and a hide premise. Reference relationships add read-only, input
        // controls add read-only and optional, and other control types get only hide.
        ControlStateRule rule = ctrl.getControlStateRule();
        if (rule.canEvaluateClientSide()) {

            xw.openElement("control-state-rule", new String[] {"default-state"}, 
                                                 new String[] {InterviewXmlUtils121.getControlStateXml(rule.getDefaultState(), ctrl)});
            writePremise(xw, "hide", rule.getHideIfExpression());

            if (ctrl instanceof ReferenceRelationshipInterviewControl) {
                writePremise(xw, "read-only", rule.getReadOnlyIfExpression());
            }
            else
            if (ctrl instanceof InputInterviewControl) {
                writePremise(xw, "read-only", rule.getReadOnlyIfExpression());
                writePremise(xw, "optional", rule.getOptionalIfExpression());
            }
            xw.closeElement("control-state-rule");
        }
    }
    
    /**
     * Server-evaluated and relevance expressions are skipped before anything is opened, so no
     * element appears for them. A constant is evaluated at once to "true" or "false". Any other
     * expression is cast to ClientEvalExpression and written as a typed comparison against the
     * controlling input's attribute.
     */
    public static void writePremise(XMLStringBufferWriter xw, String elName, StateExpression expr) {
        if (expr instanceof ServerEvalExpression ||
            expr instanceof RelevanceEvalExpression) {
            return;
        }
        
        xw.openElement(elName);
        
        if (expr instanceof ConstantExpression) {
            xw.writeElement("constant-expression", new String[] {"result"}, new String[] {(expr.evaluate()? "true" : "false")});
        } 
        else {
            ClientEvalExpression boolExpr = (ClientEvalExpression) expr;
            Attribute exprAttr = boolExpr.getExpression().getAttribute();
            String exprElName;
            
            // Type selection is ordered: any type sharing bits with NUMBER_OR_CURRENCY gives
            // number-expression, then text gives text-expression, and every remaining type falls
            // back to boolean-expression.
            if ((exprAttr.getValueType() & AttributeType.NUMBER_OR_CURRENCY) > 0) {
                exprElName = "number-expression";
            } 
            else 
            if (exprAttr.getValueType() == AttributeType.TEXT) {
                exprElName =  "text-expression";
            }
            else {
                exprElName = "boolean-expression";
            }

            XMLAttributes elAttrs = new XMLAttributes();
            elAttrs.add("expression-type", InterviewWriter121.getExpressionTypeString(boolExpr.getExpression().getExprType()));
            // The control id and instance id come from the input control the expression watches,
            // so the client can find the field whose value drives this premise.
            elAttrs.add("control-id", boolExpr.getAttributeInputControl().getId());
            elAttrs.add("attribute-id", exprAttr.getName());
            elAttrs.add("attribute-type", AssessXmlUtils11.getTypeString(exprAttr.getValueType()));
            elAttrs.add("entity-id", exprAttr.getEntity().getName());
            elAttrs.add("instance-id", boolExpr.getAttributeInputControl().getContext().getInstanceName());
            elAttrs.add("expression-operator", InterviewWriter121.getExpressionOpString(boolExpr.getExpression().getOp()));
            xw.openElement(exprElName, elAttrs);
            
            for (Object val : boolExpr.getExpression().getValues()) {
                // A null value stands for unknown and the Uncertain singleton, matched by
                // identity, for uncertain. Each becomes its own empty marker element rather than a
                // value element.
                if (val == null) {
                    xw.writeElement("unknown-val");
                } 
                else if (val == Uncertain.INSTANCE) {
                    xw.writeElement("uncertain-val");
                } 
                else {
                    // Other values are formatted for the expression attribute's type, in the time
                    // zone of that attribute's entity's rulebase.
                    xw.writeElement("value",  AttributeValueXmlUtils.toXmlString(val, exprAttr.getValueType(), 
                                                                                 exprAttr.getEntity().getRulebase().getTimeZone()));
                }
            }
            xw.closeElement(exprElName);
        }
    
        xw.closeElement(elName);
    }
}
