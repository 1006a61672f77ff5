/*
 * Serializes an interview's goal state, current screen, progress navigation and on-screen controls
 * as XML through an XMLStringBufferWriter, delegating to InterviewWriter121 for the control kinds
 * and helper sections it does not write itself. writeScreen builds the screen element's
 * attributes, writes the progress stages and their screens, then the screen's custom properties
 * and errors, and finally passes the screen, as a control container, to writeControls.
 * writeControls picks a writer for each control by its runtime type, and the container-like
 * writers call writeControls again, so nested controls appear inside their parent's element.
 * Explanation controls are written as a tree of nodes by the recursive writeExplanationNode. The
 * class has no fields, so the only shared state is the writer, whose open and close calls must
 * pair for elements to nest correctly.
 */
package com.oracle.determinations.server.services.interview.v12_2_1.xml;

import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.AttributeExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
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
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.ProgressScreen;
import com.oracle.determinations.server.interview.ProgressStage;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.assess.v11_0.xml.AssessXmlUtils11;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewWriter121;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.List;
import java.util.TimeZone;

public final class InterviewWriter1221 {
    /*
     * -------------------------------------------------------------------------
     * Interview Goal
     * -------------------------------------------------------------------------
     */

    public static void writeGoal(XMLStringBufferWriter xw, InterviewGoal goal) {
        // Only the goal's state is written, as the text of a single goal-state element.
        xw.writeElement("goal-state", goal.getGoalState());
    }

    /*
     * -------------------------------------------------------------------------
     * Screens and Navigation
     * -------------------------------------------------------------------------
     */

    public static void writeScreen(XMLStringBufferWriter xw,
                                   InterviewScreen screen,
                                   NavigationData navigationData,
                                   TransactionResultData resultData) {
        // Attributes must all be added before openElement, because they go into the start tag; up
        // to nine are added here, six always and three optional.
        XMLAttributes xmlAttrs = new XMLAttributes(5);
        xmlAttrs.add("id", screen.getId());
        xmlAttrs.add("context-entity-id", screen.getContext().getEntityId());
        xmlAttrs.add("context-instance-id", screen.getContext().getInstanceName());
        xmlAttrs.add("title", screen.getTitle());
        xmlAttrs.add("is-automatic", screen.isAutomatic());
        // The action's string form is lowercased with the default locale, so the XML value is
        // always lowercase whatever the action's toString returns.
        xmlAttrs.add("screen-action", screen.getScreenAction().toString().toLowerCase());

        // Each of these three navigation attributes is added only when its value is non-null, so a
        // missing value leaves the attribute out of the start tag rather than writing it empty.
        if (navigationData.getBackButtonText() != null) {
            xmlAttrs.add("back-button-text", navigationData.getBackButtonText());
        }

        if (navigationData.getSubmitButtonText() != null) {
            xmlAttrs.add("submit-button-text", navigationData.getSubmitButtonText());
        }

        if (navigationData.getPreviousGoalState() != null) {
            xmlAttrs.add("previous-goal-state", navigationData.getPreviousGoalState());
        }

        xw.openElement("screen", xmlAttrs);

        // The progress element is always written; with no stages it is opened and closed with
        // nothing inside.
        xw.openElement("progress");

        for (ProgressStage stage : navigationData.getStages()) {
            writeProgressStage(xw, stage);
        }

        xw.closeElement("progress");

        // The order of sections inside screen is properties, then errors and warnings, then
        // controls. Passing null as the control id here differs from the per-control writers,
        // which pass ctrl.getId().
        InterviewWriter121.writeCustomProperties(xw, screen.getProperties());
        InterviewWriter121.writeErrorsWarnings(xw, null, resultData);
        writeControls(xw, screen, resultData);

        xw.closeElement("screen");
    }

    /**
     * Writes one progress stage with its title and current flag, then a progress-screen child for
     * each of the stage's screens, in list order.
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

    public static void writeProgressScreen(XMLStringBufferWriter xw, ProgressScreen pScreen) {
        XMLAttributes xmlAttributes = new XMLAttributes(5);
        xmlAttributes.add("id", pScreen.getScreenId());
        xmlAttributes.add("goal-state", pScreen.getGoalState());
        xmlAttributes.add("title", pScreen.getText());
        xmlAttributes.add("will-show", pScreen.willShow());
        xmlAttributes.add("visited", pScreen.isVisited());
        xmlAttributes.add("is-current", pScreen.isCurrent());

        // A null body writes the element with its attributes and no text content.
        xw.writeElement("progress-screen", xmlAttributes, null);
    }

    /*
     * -------------------------------------------------------------------------
     * Controls
     * -------------------------------------------------------------------------
     */

    public static void writeControls(XMLStringBufferWriter xw,
                                     InterviewControlContainer ctrlContainer,
                                     TransactionResultData resultData) {
        // The branches are tested in order and the first instanceof match wins, so a control that
        // is an instance of more than one listed type goes to the earliest branch. Reordering the
        // branches can change the output.
        for (InterviewControl ctrl : ctrlContainer.getControls()) {
            if (ctrl instanceof InputInterviewControl) {
                InterviewWriter121.writeInputControl(xw, (InputInterviewControl)ctrl, resultData);
            }
            else if (ctrl instanceof LabelInterviewControl) {
                writeLabelControl(xw, (LabelInterviewControl)ctrl);
            }
            else if (ctrl instanceof EntityCollectInterviewControl) {
                writeEntityCollectControl(xw, (EntityCollectInterviewControl)ctrl, resultData);
            }
            else if (ctrl instanceof ExplanationInterviewControl) {
                writeExplanationControl(xw, (ExplanationInterviewControl)ctrl);
            }
            else if (ctrl instanceof ImageInterviewControl) {
                InterviewWriter121.writeImageControl(xw, (ImageInterviewControl)ctrl);
            }
            else if (ctrl instanceof CaptchaInterviewControl) {
                InterviewWriter121.writeCaptchaControl(xw, (CaptchaInterviewControl)ctrl);
            }
            else if (ctrl instanceof ReferenceRelationshipInterviewControl) {
                InterviewWriter121.writeRefRelControl(xw, (ReferenceRelationshipInterviewControl)ctrl, resultData);
            }
            else if (ctrl instanceof EntityGroupInterviewControl) {
                writeEntGroupControl(xw, (EntityGroupInterviewControl)ctrl, resultData);
            }
            else if (ctrl instanceof EntityInstanceInterviewControl) {
                writeEntityInstanceControl(xw, (EntityInstanceInterviewControl)ctrl, resultData);
            }
            else if (ctrl instanceof ContainerInterviewControl) {
                writeContainerControl(xw, (ContainerInterviewControl)ctrl, resultData);
            }
            else if (ctrl instanceof DocumentInterviewControl) {
                InterviewWriter121.writeDocumentControl(xw, (DocumentInterviewControl)ctrl);
            }
            else if (ctrl instanceof AttachmentInterviewControl) {
                writeAttachmentControl(xw, (AttachmentInterviewControl)ctrl, resultData);
            }
            else if (ctrl instanceof SignatureInterviewControl) {
                writeSignatureControl(xw, (SignatureInterviewControl)ctrl, resultData);
            }
            else {
                // An unrecognized control type stops serialization with an exception. Everything
                // written to xw before this point, including the still-open parent elements, stays
                // in the buffer.
                throw new IllegalArgumentException("Can't write control " + ctrl);
            }
        }
    }
    
    /**
     * Writes an attachment control: base attributes, properties, state rule and errors, then an
     * always-empty files-to-upload element and the existing files that are still kept.
     */
    private static void writeAttachmentControl(XMLStringBufferWriter xw,
                                               AttachmentInterviewControl ctrl,
                                               TransactionResultData resultData) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xw.openElement("attachment-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());

        InterviewWriter121.writeControlStateRule(xw, ctrl);
        
        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);

        xw.writeElement("files-to-upload");

        // With no existing attachments, a single empty existing-files element is written instead
        // of an open and close pair.
        if (ctrl.getExistingAttachments().size() == 0) {
            xw.writeElement("existing-files");
        }
        else {
            xw.openElement("existing-files");

            for (UploadFile f : ctrl.getExistingAttachments()) {
                // Attachments whose id is in the removed list are skipped. If every existing
                // attachment was removed, existing-files is still opened and closed, but with no
                // file children.
                if (!ctrl.getRemovedAttachments().contains(f.getId())) {
                    // The id is turned into a string by concatenating it with an empty string,
                    // because the attribute values are passed as a String array.
                    xw.writeElement("file",
                                    new String[] { "attachment-id", "file-name" }, 
                                    new String[] { f.getId() + "", f.getFileName() });
                }
            }

            xw.closeElement("existing-files");
        }
        
        xw.closeElement("attachment-control");
    } 
    
    /**
     * Writes a signature control the same way as an attachment control, but it holds at most one
     * file.
     */
    private static void writeSignatureControl(XMLStringBufferWriter xw,
                                              SignatureInterviewControl ctrl,
                                              TransactionResultData resultData) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xw.openElement("signature-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());

        InterviewWriter121.writeControlStateRule(xw, ctrl);
        
        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);

        /* Write the existing signature */
        if (ctrl.getSignature() != null) {
            xw.writeElement("existing-file",
                            new String[]  { "attachment-id", "file-name" }, 
                            new String[]  { ctrl.getSignature().getId() + "", ctrl.getSignature().getFileName() });
        }
        
        xw.closeElement("signature-control");
    }
    
    private static void writeContainerControl(XMLStringBufferWriter xw,
                                              ContainerInterviewControl ctrl,
                                              TransactionResultData resultData) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        // The boolean layout flag maps to exactly two values: true gives horizontal and false
        // gives vertical.
        xmlAttrs.add("display-style", (ctrl.isHorizontalLayout() ? "horizontal" : "vertical"));

        xw.openElement("container-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());

        InterviewWriter121.writeControlStateRule(xw, ctrl);

        // The container is itself passed as the control container, so its children are written
        // inside container-control by the same dispatch. Unlike the entity group writer, no errors
        // or warnings section is written for this control.
        writeControls(xw, ctrl, resultData);
        
        xw.closeElement("container-control");
    }

    /**
     * Writes an entity group with its entity name and display style, then its properties, state
     * rule, errors and child controls, nested inside entity-group-control.
     */
    private static void writeEntGroupControl(XMLStringBufferWriter xw,
                                             EntityGroupInterviewControl ctrl,
                                             TransactionResultData resultData) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttrs.add("entity-id", ctrl.getEntity().getName());
        xmlAttrs.add("display-style", InterviewXmlUtils121.getContainerDisplayType(ctrl.getDisplayStyle()));

        xw.openElement("entity-group-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());

        InterviewWriter121.writeControlStateRule(xw, ctrl);
        
        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);

        writeControls(xw, ctrl, resultData);
        
        xw.closeElement("entity-group-control");
    }
    
    /**
     * Writes an explanation for one attribute: its id, type and context, then its value, then the
     * tree of explanation nodes below it. No errors or warnings section is written for this
     * control.
     */
    private static void writeExplanationControl(XMLStringBufferWriter xw,
                                                ExplanationInterviewControl ctrl) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttrs.add("attribute-id", ctrl.getAttribute().getName());
        xmlAttrs.add("attribute-type", AssessXmlUtils11.getTypeString(ctrl.getAttribute().getValueType()));
        xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
        xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());
        
        xw.openElement("explanation-control", xmlAttrs);
        
        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());

        InterviewWriter121.writeControlStateRule(xw, ctrl);

        
        // The value is written using the attribute's value type and the rulebase time zone, so
        // date and time values are rendered in that zone.
        AttributeValueXmlUtils.writeAttributeValue(ctrl.getValue(),
                                                   ctrl.getAttribute().getValueType(), 
                                                   xw,
                                                   getRbTimeZone(ctrl));

        for (Object node : ctrl.getControls()) {
            // Every child must be an ExplanationNodeInterviewControl; a child of any other type
            // makes the cast fail with a ClassCastException.
            writeExplanationNode(xw, (ExplanationNodeInterviewControl)node);
        }
        
        xw.closeElement("explanation-control");
    }

    /**
     * Writes nothing at all for a null or empty list. Otherwise it writes one reference-tags
     * wrapper with a reference-tag element per tag, in list order.
     */
    public static void writeRuleTags(final XMLStringBufferWriter xw, final List<RuleTag> ruleTags) {
        if ((ruleTags != null) && !ruleTags.isEmpty()) {
            xw.openElement("reference-tags");
            for (RuleTag ruleTag : ruleTags) {
               xw.writeElement("reference-tag", ruleTag.getTag());
            }
            xw.closeElement("reference-tags");
        }
   }

    private static TimeZone getRbTimeZone(final InterviewControl ctrl) {
        // The time zone is reached through the control's screen, its interview session and then
        // the rulebase, so every link in that chain must be non-null when a value is written.
        return ctrl.getScreen().getInterviewSession().getRulebase().getRulebase().getTimeZone();
    }

    /**
     * Writes one explanation node and, recursively, its subtree. The element name and attribute
     * set depend on the node's type: attribute, entity or relationship. Any other node type raises
     * a DeterminationsServerSerializationException.
     */
    private static void writeExplanationNode(XMLStringBufferWriter xw,
                                             ExplanationNodeInterviewControl ctrl) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        String nodeElName;
        List<RuleTag> ruleTags = null;
        if (ctrl instanceof AttributeExplanationNodeInterviewControl) {
            nodeElName = "attribute-node";
            AttributeExplanationNodeInterviewControl attrNodeCtrl = 
                (AttributeExplanationNodeInterviewControl)ctrl;
            xmlAttrs.add("attribute-id", attrNodeCtrl.getAttribute().getName());
            xmlAttrs.add("attribute-type", 
                         AssessXmlUtils11.getTypeString(attrNodeCtrl.getAttribute().getValueType()));
            xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
            xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());
            // Only attribute and relationship nodes collect rule tags. For entity nodes ruleTags
            // stays null, so writeRuleTags writes nothing for them.
            ruleTags = attrNodeCtrl.getRuleTags();
        }
        else if (ctrl instanceof EntityExplanationNodeInterviewControl) {
            nodeElName = "entity-node";
            // Entity nodes carry only the instance name from their context, not an entity id.
            xmlAttrs.add("instance-id", ctrl.getContext().getInstanceName());
        }
        else if (ctrl instanceof RelationshipExplanationNodeInterviewControl) {
            nodeElName = "relationship-node";
            RelationshipExplanationNodeInterviewControl relNodeCtrl =
                    (RelationshipExplanationNodeInterviewControl)ctrl;
            
            xmlAttrs.add("relationship-id", relNodeCtrl.getRelationship().getName());
            xmlAttrs.add("relationship-type",
                         InterviewXmlUtils121.getRelationshipTypeString(relNodeCtrl.getRelationship().getRelationshipType()));
            xmlAttrs.add("source-entity-id", ctrl.getContext().getEntityId());
            xmlAttrs.add("source-instance-id", ctrl.getContext().getInstanceName());
            xmlAttrs.add("target-entity-id", relNodeCtrl.getRelationship().getTargetEntity().getName());
            // An uncertain relationship is reported as uncertain even if isKnown is also true;
            // only when it is not uncertain does isKnown choose between known and unknown.
            String state;
            if (relNodeCtrl.isUncertain()) {
                state = "uncertain";
            }
            else {
                state = relNodeCtrl.isKnown() ? "known" : "unknown";
            }
            
            xmlAttrs.add("relationship-state", state);
            ruleTags = relNodeCtrl.getRuleTags();
        }
        else {
            throw new DeterminationsServerSerializationException("Can't write node: " +
                                                                 ctrl.getClass().getName());
        }

        // The user-set and base-level flags are written for attribute and relationship nodes only;
        // entity nodes omit both attributes.
        if ((ctrl instanceof AttributeExplanationNodeInterviewControl) ||
            (ctrl instanceof RelationshipExplanationNodeInterviewControl)) {
            xmlAttrs.add("is-user-set", ctrl.isUserSet());
            xmlAttrs.add("is-base-level", ctrl.isBaseLevel());
        }

        xw.openElement(nodeElName, xmlAttrs);

        // Only attribute nodes carry a value, and it is written first inside the node element,
        // before any child nodes.
        if (ctrl instanceof AttributeExplanationNodeInterviewControl) {
            AttributeValueXmlUtils.writeAttributeValue(((AttributeExplanationNodeInterviewControl)ctrl).getValue(),
                                                       ((AttributeExplanationNodeInterviewControl)ctrl).getAttribute().getValueType(), 
                                                       xw,
                                                       getRbTimeZone(ctrl));
        }

        // An already proven node writes one already-proven-node element that points to the id of
        // the reference node, with an empty body, and its own children are not written. Because
        // this is tested first, the child loop is skipped even when the node is not a leaf.
        if (ctrl.isAlreadyProven()) {
            xw.writeElement("already-proven-node",
                            new String[] { "id" }, 
                            new String[] { ctrl.getReferenceNode().getId() }, "");
        }
        else if (!ctrl.isLeaf()) {
            // Non-leaf nodes recurse into each child, which must also be an explanation node type
            // for the cast to succeed.
            for (InterviewControl node : ctrl.getControls()) {
                writeExplanationNode(xw, (ExplanationNodeInterviewControl)node);
            }
        }
        
        // Rule tags come last inside the node element, after the value and any children or proven
        // reference.
        writeRuleTags(xw, ruleTags);
        xw.closeElement(nodeElName);
    }
    
    /**
     * Writes a containment relationship control: relationship, source and target attributes, then
     * properties, state rule and errors, then the instance controls beneath it.
     */
    private static void writeEntityCollectControl(XMLStringBufferWriter xw,
                                                  EntityCollectInterviewControl ctrl,
                                                  TransactionResultData resultData) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttrs.add("relationship-id", ctrl.getRelationship().getName());
        xmlAttrs.add("source-entity-id", ctrl.getContext().getEntityId());
        xmlAttrs.add("source-instance-id", ctrl.getContext().getInstanceName());
        xmlAttrs.add("target-entity-id",
                     ctrl.getRelationship().getTargetEntity().getName());
        xmlAttrs.add("relationship-type",
                     InterviewXmlUtils121.getRelationshipTypeString(ctrl.getRelationship().getRelationshipType()));
        xmlAttrs.add("display-style", InterviewXmlUtils121.getContainerDisplayType(ctrl.getDisplayStyle()));

        // The show flag is always written; the two caption attributes are added only when it is
        // true, so a hidden add and remove pair leaves both captions out.
        xmlAttrs.add("show-add-remove-controls", ctrl.showAddRemoveButtons());

        if (ctrl.showAddRemoveButtons()) {
            xmlAttrs.add("add-instance-caption", ctrl.getAddInstanceButtonText());
            xmlAttrs.add("remove-instance-caption", ctrl.getRemoveInstanceButtonText());
        }

        xw.openElement("containment-relationship-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        InterviewWriter121.writeControlStateRule(xw, ctrl);
        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);

        // Writing this control changes it: default blank instances are generated and an instance
        // named --BLANK-- is added. Both calls happen before writeControls reads the control's
        // children.
        ctrl.generateDefaultBlankInstances();
        ctrl.addNewInstance("--BLANK--");

        writeControls(xw, ctrl, resultData);
        
        xw.closeElement("containment-relationship-control");
    }
    
    /**
     * Writes only the context entity and instance attributes and the nested controls. No
     * properties, state rule or errors are written for an entity instance.
     */
    private static void writeEntityInstanceControl(XMLStringBufferWriter xw,
                                                   EntityInstanceInterviewControl ctrl,
                                                   TransactionResultData data) {
        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
        xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());
        
        xw.openElement("entity-instance-control", xmlAttrs);
        
        writeControls(xw, ctrl, data);
        
        xw.closeElement("entity-instance-control");
    }

    /*
     * -------------------------------------------------------------------------
     * Label Control
     * -------------------------------------------------------------------------
     */

    public static void writeLabelControl(XMLStringBufferWriter xw, LabelInterviewControl ctrl) {
        // The text style is always added, whichever of the two element forms below is used.
        XMLAttributes attrs = InterviewWriter121.getBaseAttrs(ctrl);
        attrs.add("style", ctrl.getTextStyle());
        // The open and close form with child sections is used only when there are custom
        // properties or the state rule can be evaluated on the client side. For example, with zero
        // properties and a rule that cannot, the else branch writes just the attributes.
        if ((ctrl.getProperties().size() != 0) ||
            ctrl.getControlStateRule().canEvaluateClientSide()) {
            xw.openElement("label-control", attrs);

            InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
            InterviewWriter121.writeControlStateRule(xw, ctrl);
            xw.closeElement("label-control");
        }
        else {
            // An empty string body writes label-control with its attributes and no child elements.
            xw.writeElement("label-control", attrs, "");
        }
    }
}
