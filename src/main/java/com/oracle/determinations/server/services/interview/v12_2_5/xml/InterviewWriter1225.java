/*
 * Serialises an interview screen and its controls into XML through an XMLStringBufferWriter, with
 * a small entry point for the goal state. writeScreen writes the screen attributes, progress
 * stages, properties and screen-level errors, then hands the screen to writeControls.
 * writeControls picks a writer by control type, and the container-like writers call it again, so
 * the control tree is written depth first. Most control writers follow the same order: base
 * attributes, then custom properties, then the client-side state rule, then errors and warnings,
 * then content. Every element opened is closed within the same method, so calls must not be
 * interleaved on one writer.
 */
package com.oracle.determinations.server.services.interview.v12_2_5.xml;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.AttributeExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.BooleanInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.ConstantExpression;
import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlStateRule;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.GroupInterviewControl;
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
import com.oracle.determinations.interview.engine.screens.TextInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.TimeOfDayInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.interview.LocalisedError;
import com.oracle.determinations.server.interview.LocalisedWarning;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.ProgressScreen;
import com.oracle.determinations.server.interview.ProgressStage;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.assess.AssessXmlUtils;
import com.oracle.determinations.server.services.interview.InterviewXmlUtils;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds only static methods and no fields, so nothing is kept between calls; the writer passed in
 * carries all output state.
 */
public final class InterviewWriter1225 {
	
	/**
	 * Writes one goal-state element whose text is the goal's current goal state.
	 */
	public static void writeGoal(XMLStringBufferWriter xw, InterviewGoal goal) {
		xw.writeElement("goal-state", goal.getGoalState());
	}
	
	/**
	 * Writes the whole screen element. navigationData supplies the button texts, the previous goal
	 * state and the progress stages. resultData may be null, in which case no errors or warnings
	 * are written anywhere in the tree.
	 */
	public static void writeScreen(XMLStringBufferWriter xw, InterviewScreen screen, NavigationData navigationData, TransactionResultData resultData) {
		
		// The optional attributes below are added only when their source is non-null or their
		// condition holds; they are omitted rather than written as empty or false.
		XMLAttributes xmlAttrs = new XMLAttributes(5);
		xmlAttrs.add("id", screen.getId());
		xmlAttrs.add("context-entity-id", screen.getContext().getEntityId());
	 	xmlAttrs.add("context-instance-id", screen.getContext().getInstanceName());
	 	xmlAttrs.add("title", screen.getTitle());
	 	xmlAttrs.add("is-automatic", screen.isAutomatic());
	 	// The enum constant's name is lower-cased; SUBMIT, for example, becomes "submit".
	 	xmlAttrs.add("screen-action", screen.getScreenAction().toString().toLowerCase());
		if(navigationData.getBackButtonText() != null) {
			xmlAttrs.add("back-button-text", navigationData.getBackButtonText());
	 	}
		if(navigationData.getSubmitButtonText() != null) {
			xmlAttrs.add("submit-button-text", navigationData.getSubmitButtonText());
	 	}
		// Checkpointing is requested either by the screen itself or, for a SUBMIT screen only, by
		// the rulebase-wide setting. A non-submit screen whose own flag is false gets no
		// attribute, whatever the rulebase says.
		if(screen.getCheckpointAfterSubmit() || 
		   (screen.getScreenAction() == ScreenAction.SUBMIT && screen.getInterviewSession().getRulebase().getCheckpointOnInterviewSubmit())) {
			xmlAttrs.add("checkpoint-after-submit", "true");
		}
		if(navigationData.getPreviousGoalState() != null) {
			xmlAttrs.add("previous-goal-state", navigationData.getPreviousGoalState());
		}
		xw.openElement("screen", xmlAttrs);
		
		// Is random access?
		boolean isRandomAccess = screen.getInterviewSession().getRulebase().isRandomAccessInterview();
		// free-navigation is always written as the literal "true" or "false", so clients can rely
		// on the attribute being present.
		xw.openElement("progress", new String[] { "free-navigation" }, new String[] { (isRandomAccess ? "true" : "false") });
		// Stages come back untyped and are cast, so anything other than a ProgressStage fails here
		// with ClassCastException.
		for(Object stage : navigationData.getStages()) {
			writeProgressStage(xw, (ProgressStage)stage);
		}
		xw.closeElement("progress");
		
		writeCustomProperties(xw, screen.getProperties());
		
		// A null control id selects the non-control errors and warnings, so these are screen-level
		// messages and appear before any control.
		writeErrorsWarnings(xw, null, resultData);
	
		// The screen is itself the top-level control container, so the full control tree is
		// written from here.
		writeControls(xw, screen, resultData);
		
		xw.closeElement("screen");
	}
	
	/**
	 * Writes one stage and nests a progress-screen element for each of its screens, in the order
	 * the stage returns them. A stage with no screens still gets an open and close pair with
	 * nothing inside.
	 */
	public static void writeProgressStage(XMLStringBufferWriter xw, ProgressStage stage) {
		XMLAttributes xmlAttrs = new XMLAttributes(5);
		xmlAttrs.add("title", stage.getText());
		xmlAttrs.add("is-current", stage.isCurrent());
		
		xw.openElement("progress-stage", xmlAttrs);
		
		for(ProgressScreen screen : stage.getScreens()) {
			writeProgressScreen(xw, screen);
		}
		
		xw.closeElement("progress-stage");
	}
	
	/**
	 * Each progress screen is written as a self-contained element that carries only attributes.
	 * The null argument gives it no text content.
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
	 * Tests run in the order shown and the first match wins. A control that is an instance of more
	 * than one listed type is therefore written by the earlier branch, so reordering these tests
	 * can change the output element. Any other control type throws IllegalArgumentException, which
	 * stops serialisation partway through the screen.
	 */
	public static void writeControls(XMLStringBufferWriter xw, InterviewControlContainer ctrlContainer, TransactionResultData resultData) {
		for(Object ctrl : ctrlContainer.getControls()) {
			if(ctrl instanceof InputInterviewControl) {
				writeInputControl(xw, (InputInterviewControl)ctrl, resultData);
			} else if(ctrl instanceof LabelInterviewControl) {
				writeLabelControl(xw, (LabelInterviewControl)ctrl);
			} else if(ctrl instanceof EntityCollectInterviewControl) {
				writeEntityCollectControl(xw, (EntityCollectInterviewControl)ctrl, resultData);
			} else if(ctrl instanceof ExplanationInterviewControl) {
				writeExplanationControl(xw, (ExplanationInterviewControl)ctrl);
			} else if(ctrl instanceof ImageInterviewControl) {
				writeImageControl(xw, (ImageInterviewControl)ctrl);
			} else if(ctrl instanceof CaptchaInterviewControl) {
				writeCaptchaControl(xw, (CaptchaInterviewControl)ctrl);
			} else if(ctrl instanceof ReferenceRelationshipInterviewControl) {
				writeRefRelControl(xw, (ReferenceRelationshipInterviewControl)ctrl, resultData);
			} else if(ctrl instanceof EntityGroupInterviewControl) {
				writeEntGroupControl(xw, (EntityGroupInterviewControl)ctrl, resultData);
			}  else if (ctrl instanceof EntityInstanceInterviewControl) {
				writeEntityInstanceControl(xw, (EntityInstanceInterviewControl) ctrl, resultData);
			}  else if (ctrl instanceof ContainerInterviewControl) {
				writeContainerControl(xw, (ContainerInterviewControl) ctrl, resultData);
			} else if (ctrl instanceof DocumentInterviewControl) {
				writeDocumentControl(xw, (DocumentInterviewControl) ctrl);
			} else if (ctrl instanceof AttachmentInterviewControl) {
				writeAttachmentControl(xw, (AttachmentInterviewControl)ctrl, resultData);
			} else if (ctrl instanceof SignatureInterviewControl) {
				writeSignatureControl(xw, (SignatureInterviewControl)ctrl, resultData);
			} else {
				throw new IllegalArgumentException("Can't write control " + ctrl);
			}
		}
	}
	
	/**
	 * The files-to-upload element is always written empty. existing-files is always present: it is
	 * a self-closed element when there are no attachments, and otherwise it lists one file per
	 * attachment.
	 */
	private static void writeAttachmentControl(XMLStringBufferWriter xw, AttachmentInterviewControl ctrl, TransactionResultData resultData) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		xw.openElement("attachment-control", xmlAttrs);
		
		writeCustomProperties(xw, ctrl.getProperties());
		writeControlStateRule(xw, ctrl);
		writeErrorsWarnings(xw, ctrl.getId(), resultData);
		xw.writeElement("files-to-upload");
		if(ctrl.getExistingAttachments().size() == 0) {
			xw.writeElement("existing-files");
		} else {
			xw.openElement("existing-files");
		
			for(UploadFile f : ctrl.getExistingAttachments()) {
				// The id is joined with an empty string to turn it into text for the attribute
				// array.
				xw.writeElement("file", new String[] { "attachment-id", "file-name" }, new String[] { f.getId() +"" , f.getFileName() });
			}
			xw.closeElement("existing-files");
		}
		
		xw.closeElement("attachment-control");
		
	}
	
	/**
	 * Unlike attachments, at most one existing-file is written, and only when a signature is
	 * already stored.
	 */
	private static void writeSignatureControl(XMLStringBufferWriter xw, SignatureInterviewControl ctrl, TransactionResultData resultData) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		
		xw.openElement("signature-control", xmlAttrs);
		
		writeCustomProperties(xw, ctrl.getProperties());
		
		writeControlStateRule(xw, ctrl);
		
		writeErrorsWarnings(xw, ctrl.getId(), resultData);
		
		if(ctrl.getSignature() != null) {
			xw.writeElement("existing-file", new String[] { "attachment-id", "file-name" }, new String[] { ctrl.getSignature().getId() +"" , ctrl.getSignature().getFileName() });
		}
		xw.closeElement("signature-control");
		
	}
	/**
	 * Uses the short empty form only when there are no properties and the state rule cannot run on
	 * the client. In that case both writeCustomProperties and writeControlStateRule would write
	 * nothing, so the two forms hold the same content.
	 */
	private static void writeDocumentControl(XMLStringBufferWriter xw, DocumentInterviewControl ctrl) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		xmlAttrs.add("form-id", ctrl.getDocumentId());
		xmlAttrs.add("form-type", ctrl.getDocumentType());
		
		if(ctrl.getProperties().size() == 0 && !ctrl.getControlStateRule().canEvaluateClientSide()) {
			xw.writeElement("form-control", xmlAttrs, "");
		} else {
			xw.openElement("form-control", xmlAttrs);
			
			writeCustomProperties(xw, ctrl.getProperties());
			writeControlStateRule(xw, ctrl);
			
			xw.closeElement("form-control");
		}
	}
	
	/**
	 * The layout flag maps to "horizontal" or "vertical". This control writes no errors or
	 * warnings of its own, but its children, written by writeControls, still write theirs.
	 */
	private static void writeContainerControl(XMLStringBufferWriter xw, ContainerInterviewControl ctrl, TransactionResultData resultData) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		xmlAttrs.add("display-style", (ctrl.isHorizontalLayout() ? "horizontal" : "vertical"));
		
		xw.openElement("container-control", xmlAttrs);
		
		writeCustomProperties(xw, ctrl.getProperties());
		
		writeControlStateRule(xw, ctrl);
		
		writeControls(xw, ctrl, resultData);
		
		xw.closeElement("container-control");
	}
	
	/**
	 * Writes the group element and then recurses into its child controls. The display style goes
	 * through InterviewXmlUtils, unlike the container control's boolean layout.
	 */
	private static void writeEntGroupControl(XMLStringBufferWriter xw, EntityGroupInterviewControl ctrl, TransactionResultData resultData) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		xmlAttrs.add("entity-id", ctrl.getEntity().getName());
		xmlAttrs.add("display-style", InterviewXmlUtils.getContainerDisplayType(ctrl.getDisplayStyle()));

		xw.openElement("entity-group-control", xmlAttrs);
		
		writeCustomProperties(xw, ctrl.getProperties());
		
		writeControlStateRule(xw, ctrl);
		
		writeErrorsWarnings(xw, ctrl.getId(), resultData);
		
		writeControls(xw, ctrl, resultData);
		
		xw.closeElement("entity-group-control");
	}
	
	/**
	 * Describes a relationship from the control's context instance to instances of the target
	 * entity. It writes the targets already set, then the full filtered list of targets the user
	 * may choose.
	 */
	private static void writeRefRelControl(XMLStringBufferWriter xw, ReferenceRelationshipInterviewControl ctrl, TransactionResultData resultData) {
		Relationship rel = ctrl.getRelationship();
		
		XMLAttributes xmlAttributes = getBaseAttrs(ctrl);
		xmlAttributes.add("relationship-id", rel.getName());
		xmlAttributes.add("source-entity-id", rel.getSourceEntity().getName());
		// The source entity comes from the relationship, while the source instance comes from the
		// control's context.
		xmlAttributes.add("source-instance-id", ctrl.getContext().getInstanceName());
		xmlAttributes.add("target-entity-id", rel.getTargetEntity().getName());
		xmlAttributes.add("relationship-type", InterviewXmlUtils.getRelationshipTypeString(rel.getRelationshipType()));
		xmlAttributes.add("control-type", InterviewXmlUtils.getInputType(ctrl.getDisplayStyle()));
		
		xw.openElement("reference-relationship-control", xmlAttributes);
		
		writeCustomProperties(xw, ctrl.getProperties());
		
		writeControlStateRule(xw, ctrl);
		writeErrorsWarnings(xw, ctrl.getId(), resultData);
		
		// Both target lists are always written, even when they are empty. Each target id becomes
		// element text, and its caption becomes the display-value attribute.
		xw.openElement("set-targets");
		for(String target : ctrl.getAllSet()) {
			String displayStr = ctrl.getCaptionForTarget(target);
			xw.writeElement("target", new String[] { "display-value" }, new String[] { displayStr }, target);
		}
		xw.closeElement("set-targets");
		
		xw.openElement("possible-targets");
		for(String target : ctrl.getAllFilteredTargets()) {
			String displayStr = ctrl.getCaptionForTarget(target);
			xw.writeElement("target", new String[] { "display-value" }, new String[] { displayStr }, target);
		}
		xw.closeElement("possible-targets");
		
		xw.closeElement("reference-relationship-control");
	}
	
	/**
	 * Here only the property count picks the form. With no properties the short element is
	 * written, and the state rule is written only in the other branch.
	 */
	private static void writeCaptchaControl(XMLStringBufferWriter xw, CaptchaInterviewControl ctrl) {
		if(ctrl.getProperties().size() == 0) {
			xw.writeElement("captcha-control", getBaseAttrs(ctrl), "");
		} else {
			xw.openElement("captcha-control", getBaseAttrs(ctrl));
			
			writeCustomProperties(xw, ctrl.getProperties());
			writeControlStateRule(xw, ctrl);
			
			xw.closeElement("captcha-control");
		}
	}
	
	/**
	 * Writes the explained attribute's value directly inside the element, after the state rule and
	 * before the tree of explanation nodes.
	 */
	private static void writeExplanationControl(XMLStringBufferWriter xw, ExplanationInterviewControl ctrl) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		
		xmlAttrs.add("attribute-id", ctrl.getAttribute().getName());
		xmlAttrs.add("attribute-type", AssessXmlUtils.getTypeString(ctrl.getAttribute().getValueType()));
		xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
	 	xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());

		xw.openElement("explanation-control", xmlAttrs);
		
		writeCustomProperties(xw, ctrl.getProperties());
		writeControlStateRule(xw, ctrl);
	
		// The value is formatted with the rulebase time zone, which getRbTimeZone reaches through
		// the screen and its session.
		AttributeValueXmlUtils.writeAttributeValue(ctrl.getValue(), ctrl.getAttribute().getValueType(), xw, getRbTimeZone(ctrl));
		for(InterviewControl node : ctrl.getControls()) {
			// Every child is cast, so a child that is not an ExplanationNodeInterviewControl
			// throws ClassCastException.
			writeExplanationNode(xw, (ExplanationNodeInterviewControl)node);
		}
		
		xw.closeElement("explanation-control");
	}
	
	/**
	 * Recursively writes one explanation node. The element name and attributes depend on whether
	 * it explains an attribute, an entity instance or a relationship; any other node type throws a
	 * serialization exception.
	 */
	private static void writeExplanationNode(XMLStringBufferWriter xw, ExplanationNodeInterviewControl ctrl) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		String nodeElName;
		// Stays null for entity nodes, so writeRuleTags writes nothing for them.
		List<RuleTag> ruleTags = null;
		
		if(ctrl instanceof AttributeExplanationNodeInterviewControl) {
			AttributeExplanationNodeInterviewControl attrNodeCtrl = (AttributeExplanationNodeInterviewControl)ctrl;
			nodeElName = "attribute-node";
			xmlAttrs.add("attribute-id", attrNodeCtrl.getAttribute().getName());
			xmlAttrs.add("attribute-type", AssessXmlUtils.getTypeString(attrNodeCtrl.getAttribute().getValueType()));
			xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
		 	xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());
		 	ruleTags = attrNodeCtrl.getRuleTags();
		} else if(ctrl instanceof EntityExplanationNodeInterviewControl) {
			nodeElName = "entity-node";
			xmlAttrs.add("instance-id", ctrl.getContext().getInstanceName());
			
		} else if(ctrl instanceof RelationshipExplanationNodeInterviewControl) {
			RelationshipExplanationNodeInterviewControl relNodeCtrl = (RelationshipExplanationNodeInterviewControl)ctrl;
			nodeElName = "relationship-node";
			xmlAttrs.add("relationship-id", relNodeCtrl.getRelationship().getName());
			xmlAttrs.add("relationship-type", InterviewXmlUtils.getRelationshipTypeString(relNodeCtrl.getRelationship().getRelationshipType()));
			xmlAttrs.add("source-entity-id", ctrl.getContext().getEntityId());
			xmlAttrs.add("source-instance-id", ctrl.getContext().getInstanceName());
			xmlAttrs.add("target-entity-id", relNodeCtrl.getRelationship().getTargetEntity().getName()); 
			// Uncertain is checked first, so an uncertain relationship is reported as "uncertain"
			// even if isKnown would also be true. Otherwise the state is "known" or "unknown".
			String state;
			if(relNodeCtrl.isUncertain())
				state = "uncertain";
			else 
				state = (relNodeCtrl.isKnown() ? "known" : "unknown");
			xmlAttrs.add("relationship-state", state);
			ruleTags = relNodeCtrl.getRuleTags();
		} else {
			throw new DeterminationsServerSerializationException("Can't write node: " + ctrl.getClass().getName());
		}
		
		// Entity nodes carry neither flag; only attribute and relationship nodes report user-set
		// and base-level status.
		if(ctrl instanceof AttributeExplanationNodeInterviewControl || ctrl instanceof RelationshipExplanationNodeInterviewControl) {
			xmlAttrs.add("is-user-set", ctrl.isUserSet());
			xmlAttrs.add("is-base-level", ctrl.isBaseLevel());
		}
		
		xw.openElement(nodeElName, xmlAttrs);
		writeRuleTags(xw, ruleTags);
		
		// The time zone is looked up for every node, but only attribute nodes use it below.
		TimeZone tz = ctrl.getScreen().getInterviewSession().getRulebase().getRulebase().getTimeZone();
		
		if(ctrl instanceof AttributeExplanationNodeInterviewControl) {
			AttributeValueXmlUtils.writeAttributeValue(((AttributeExplanationNodeInterviewControl)ctrl).getValue(), ((AttributeExplanationNodeInterviewControl)ctrl).getAttribute().getValueType(), xw, tz);	
		}
		
		// A node that has already been proven writes a reference to the node that holds the proof,
		// by that node's id, instead of recursing into its children. Leaf nodes write neither a
		// reference nor children.
		if(ctrl.isAlreadyProven()) {
			xw.writeElement("already-proven-node", new String[] { "id" }, new String[] { ctrl.getReferenceNode().getId() }, "");
		} else if(!ctrl.isLeaf()) {
			// Add control children
			for(InterviewControl node : ctrl.getControls()) {
				writeExplanationNode(xw, (ExplanationNodeInterviewControl)node);
			}
		}
		
		xw.closeElement(nodeElName);
	}
	
	/**
	 * Writes nothing when the list is null or empty, so no empty reference-tags wrapper appears.
	 * Otherwise it writes one reference-tag per tag, in list order.
	 */
	public static void writeRuleTags(XMLStringBufferWriter xw, List<RuleTag> ruleTags) {
		if(ruleTags != null && !ruleTags.isEmpty()) {
			xw.openElement("reference-tags");
			for(RuleTag ruleTag : ruleTags) {
				xw.writeElement("reference-tag", ruleTag.getTag());
			}
			xw.closeElement("reference-tags");
		}
	}
	
	/**
	 * Writes a containment relationship and the instances under it. show-add-remove-controls is
	 * always written; the two button captions are added only when that flag is true.
	 */
	private static void writeEntityCollectControl(XMLStringBufferWriter xw, EntityCollectInterviewControl ctrl, TransactionResultData resultData) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		xmlAttrs.add("relationship-id", ctrl.getRelationship().getName());
		xmlAttrs.add("source-entity-id", ctrl.getContext().getEntityId());
		xmlAttrs.add("source-instance-id", ctrl.getContext().getInstanceName());
		xmlAttrs.add("target-entity-id", ctrl.getRelationship().getTargetEntity().getName()); 
		xmlAttrs.add("relationship-type", InterviewXmlUtils.getRelationshipTypeString(ctrl.getRelationship().getRelationshipType()));
		
		xmlAttrs.add("display-style", InterviewXmlUtils.getContainerDisplayType(ctrl.getDisplayStyle()));

		xmlAttrs.add("show-add-remove-controls", ctrl.showAddRemoveButtons());
		if(ctrl.showAddRemoveButtons()) {
			xmlAttrs.add("add-instance-caption", ctrl.getAddInstanceButtonText());
			xmlAttrs.add("remove-instance-caption", ctrl.getRemoveInstanceButtonText());
		}

		xw.openElement("containment-relationship-control", xmlAttrs);
		
		writeCustomProperties(xw, ctrl.getProperties());
		
		writeControlStateRule(xw, ctrl);
		
		writeErrorsWarnings(xw, ctrl.getId(), resultData);
		
		// Add new instance possibilities
		ctrl.generateDefaultBlankInstances();
		// Called after generateDefaultBlankInstances and before writeControls, so anything these
		// two calls add to the control is in place when its child controls are written.
		ctrl.addNewInstance("--BLANK--");
		
		writeControls(xw, ctrl, resultData);
		
		xw.closeElement("containment-relationship-control");
	}
	
	/**
	 * Writes only identity attributes and the child controls. No properties, state rule, errors or
	 * warnings are written for this control itself.
	 */
	private static void writeEntityInstanceControl(XMLStringBufferWriter xw, EntityInstanceInterviewControl ctrl, TransactionResultData data) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
		xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());
		xw.openElement("entity-instance-control", xmlAttrs);
		
		writeControls(xw, ctrl, data);
		
		xw.closeElement("entity-instance-control");
	}
	
	/**
	 * Builds the attribute set for an input control from the template, the attribute and the input
	 * style. It then writes the current value, the optional default value, any checked-button
	 * images and at most one list of options. The element name comes from the control's value
	 * type.
	 */
	public static void writeInputControl(final XMLStringBufferWriter xw, final InputInterviewControl ctrl, final TransactionResultData resultData) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		
		AttributeControlTemplate templ = (AttributeControlTemplate)ctrl.getControlTemplate();
		// A template caption takes precedence. Without one, the entity group caption replaces the
		// base caption either when the context instance can't be found in the session or when the
		// nearest entity group or entity collect ancestor is shown "tabular".
		if (templ.getCaption() == null) {
			boolean useGroupCaption = ctrl.getContext().findEntityInstance(ctrl.getInterviewSession()) == null;
			if (!useGroupCaption) {
				InterviewControlContainer container = ctrl.getParent();
				// Walks up through group ancestors only, so the search stops at the first parent
				// that is not a GroupInterviewControl. Example: a parent
				// EntityCollectInterviewControl with style "tabular" sets useGroupCaption to true
				// and ends the walk; with style "list" it sets it to false.
				while (container instanceof GroupInterviewControl) {
					if (container instanceof EntityGroupInterviewControl) {
						useGroupCaption = ((EntityGroupInterviewControl)container).getDisplayStyle().equals("tabular");
						break;
					}
					if (container instanceof EntityCollectInterviewControl) {
						useGroupCaption = ((EntityCollectInterviewControl)container).getDisplayStyle().equals("tabular");
						break;
					}
					container = ((GroupInterviewControl)container).getParent();
				}
			}
			if (useGroupCaption) {
				String caption = templ.getEntityGroupCaption();
				// Sets the caption attribute already added by getBaseAttrs.
				xmlAttrs.setValue("caption", caption);
			}
		}

		Attribute attr = ctrl.getAttribute();
		// The time zone is reached through the attribute's entity and rulebase. It is used for min
		// and max values, the current and default values, and option values.
		TimeZone rbTimeZone = attr.getEntity().getRulebase().getTimeZone();
		
		xmlAttrs.add("attribute-id", attr.getName());
		xmlAttrs.add("attribute-type", AssessXmlUtils.getTypeString(attr.getValueType()));
		xmlAttrs.add("input-control-type", getInputType(ctrl.getInputType()));
		
		// The first chain adds attributes tied to presentation. Orientation applies to radio
		// buttons and the three button groups. Slider captions are written only for non-enumerated
		// attributes and only when non-null. The masked and checkedbutton styles cast the control
		// to their concrete subtype.
		if(ctrl.getInputType().equals("Radiobutton") ||
				ctrl.getInputType().equals("text-button-group") ||
				ctrl.getInputType().equals("image-button-group") ||
				ctrl.getInputType().equals("text-image-button-group")) {
			xmlAttrs.add("control-orientation", (ctrl.getButtonLayoutHorizontal() ? "horizontal" : "vertical"));
		} else if(ctrl.getInputType().equals("slider") && !ctrl.getAttribute().hasEnumeration()) {
			if( ctrl.getLeftCaption() != null ) {
				xmlAttrs.add("slider-left-caption", ctrl.getLeftCaption());
			}
			if( ctrl.getRightCaption() != null ) {
				xmlAttrs.add("slider-right-caption", ctrl.getRightCaption());
			}
		} else if (ctrl.getInputType().equals("masked")) {
			xmlAttrs.add("mask", ((TextInputInterviewControl)ctrl).getInputMask());
		} else if (ctrl.getInputType().equals("checkedbutton")) {
			xmlAttrs.add("hide-caption", ((BooleanInputInterviewControl)ctrl).hideCaption());
		}
		// The second chain handles hints. dmy-inputs uses the control's own day, month and year
		// hints plus the year range. Most other styles use the single hint text. dmyhms-inputs,
		// hms-inputs and a Calendar on a date-time control fall to the last branch.
		if (ctrl.getInputType().equals("dmy-inputs")) {
			DateInputInterviewControl dateCtrl = (DateInputInterviewControl)ctrl;
			if (dateCtrl.getDayHintText().length() > 0) xmlAttrs.add("day-hint-text", dateCtrl.getDayHintText());
			if (dateCtrl.getMonthHintText().length() > 0) xmlAttrs.add("month-hint-text", dateCtrl.getMonthHintText());
			if (dateCtrl.getYearHintText().length() > 0) xmlAttrs.add("year-hint-text", dateCtrl.getYearHintText());
			xmlAttrs.add("year-start", dateCtrl.getYearStart());
			xmlAttrs.add("year-end", dateCtrl.getYearEnd());
		} else if (!ctrl.getInputType().equals("dmyhms-inputs") && 
			       !ctrl.getInputType().equals("hms-inputs") && 
			       !(ctrl.getInputType().equals("Calendar") && ctrl instanceof DateTimeInputInterviewControl)) {
			if (ctrl.getHintText().length() > 0) {
				xmlAttrs.add("hint-text", ctrl.getHintText());
			}
		} else {
			JSONObject json;
			InterviewRulebase rb = ctrl.getInterviewSession().getRulebase();
			// These defaults come from the rulebase's per-locale JSON messages file, whose name is
			// built from the session locale. Each hint is added only when its string is non-empty.
			json = rb.getJsonConfig("messages." + ctrl.getInterviewSession().getLocale() + ".json");
			if (json.getString("default-hour-hint").length() > 0) xmlAttrs.add("hour-hint-text", json.getString("default-hour-hint"));
			if (json.getString("default-minute-hint").length() > 0) xmlAttrs.add("minute-hint-text", json.getString("default-minute-hint"));
			if (json.getString("default-second-hint").length() > 0) xmlAttrs.add("second-hint-text", json.getString("default-second-hint"));
			if (json.getString("default-meridiem-hint").length() > 0) xmlAttrs.add("meridiem-hint-text", json.getString("default-meridiem-hint"));
			// A DateTimeInputInterviewControl supplies the increments; every other control
			// reaching this branch is cast to TimeOfDayInputInterviewControl.
			xmlAttrs.add("minute-increment", ctrl instanceof DateTimeInputInterviewControl ?
			                                 ((DateTimeInputInterviewControl)ctrl).getMinuteIncrement() :
							                 ((TimeOfDayInputInterviewControl)ctrl).getMinuteIncrement());
			xmlAttrs.add("second-increment", ctrl instanceof DateTimeInputInterviewControl ?
			                                 ((DateTimeInputInterviewControl)ctrl).getSecondIncrement() :
							                 ((TimeOfDayInputInterviewControl)ctrl).getSecondIncrement());
			// Only dmyhms-inputs adds date hints and a year range here. Example: hms-inputs on a
			// time-of-day control gets hour, minute, second and meridiem hints and both
			// increments, but no year attributes; a Calendar on a date-time control gets the same
			// set.
			if (ctrl.getInputType().equals("dmyhms-inputs")) {
				if (json.getString("default-day-hint").length() > 0) xmlAttrs.add("day-hint-text", json.getString("default-day-hint"));
				if (json.getString("default-month-hint").length() > 0) xmlAttrs.add("month-hint-text", json.getString("default-month-hint"));
				if (json.getString("default-year-hint").length() > 0) xmlAttrs.add("year-hint-text", json.getString("default-year-hint"));
				xmlAttrs.add("year-start", ((DateTimeInputInterviewControl)ctrl).getYearStart());
				xmlAttrs.add("year-end", ((DateTimeInputInterviewControl)ctrl).getYearEnd());
			}
		}
		
		byte attrType = attr.getValueType();
		// 2 = text
		if (attrType == AttributeType.TEXT && attr.getRegExp() != null) {
			// The regular expression is written only for text attributes that define one.
			xmlAttrs.add("input-regex", attr.getRegExp());
		}
		// boolean (1) and text (2) attributes have no value range
		if (attrType != AttributeType.BOOLEAN && attrType != AttributeType.TEXT) {
			if (attr.getMaxValue() != null) {
				// Bounds are converted to text with the attribute's type and the rulebase time
				// zone, so a date bound is formatted like the dates in the values.
				xmlAttrs.add("max-value", AttributeValueXmlUtils.toXmlString(attr.getMaxValue(), attrType, rbTimeZone));
			}
			if (attr.getMinValue() != null) {
				xmlAttrs.add("min-value", AttributeValueXmlUtils.toXmlString(attr.getMinValue(), attrType, rbTimeZone));
			}
		}
		
		// number (4) or currency (8)
		if ((attrType & AttributeType.NUMBER_OR_CURRENCY) != 0) {
			if (attr.isIntegerOnly()) {
				// The attribute is added only when integer-only is true; its absence means
				// fractional input is allowed.
				xmlAttrs.add("integer-input-only", true);
			}
		}
		
		String elName = getElementForInput(ctrl);
		xw.openElement(elName, xmlAttrs);
		
		writeCustomProperties(xw, ctrl.getProperties());
		writeControlStateRule(xw, ctrl);
		
		writeErrorsWarnings(xw, ctrl.getId(), resultData);
		
		// current-value is always written, even if the control's value is unknown. default-value
		// below appears only when a default exists.
		xw.openElement("current-value");
		AttributeValueXmlUtils.writeAttributeValue(ctrl.getValue(), attrType, xw, rbTimeZone);
		xw.closeElement("current-value");
		
		if(ctrl.getDefaultValue() != null) {
			xw.openElement("default-value");
			AttributeValueXmlUtils.writeAttributeValue(ctrl.getDefaultValue(), attrType, xw, rbTimeZone);
			xw.closeElement("default-value");
		}
		
		if (ctrl.getInputType().equals("checkedbutton")) {
			BooleanInputInterviewControl boolCtrl = (BooleanInputInterviewControl)ctrl;
			
			InterviewRulebase rb = ctrl.getInterviewSession().getRulebase();
			// Each image is looked up as a rulebase resource under the images/ folder. If it is
			// found, it is embedded as Base64 with its MIME type; if not, the configured URL is
			// written instead. The checked and unchecked images are resolved independently, so one
			// can be inlined while the other is a URL.
			BufferedResource resource = rb.getResourceFile("images/" + boolCtrl.getCheckedImageFile());
			if (resource != null) {
				xw.writeElement("checked-image", new String[] {"mime-type"}, new String[] {resource.getMimeType()},
					                            Base64.encodeToString(resource.getContentAsBuffer()));
			} else {
				xw.writeElement("checked-image-url", boolCtrl.getCheckedImageURL());
			}
			
			resource = rb.getResourceFile("images/" + boolCtrl.getUncheckedImageFile());
			if (resource != null) {
				xw.writeElement("unchecked-image", new String[] {"mime-type"}, new String[] {resource.getMimeType()},
						                           Base64.encodeToString(resource.getContentAsBuffer()));
			} else {
				xw.writeElement("unchecked-image-url", boolCtrl.getUncheckedImageURL());
			}
		}
		
		// At most one options list is written. A filter takes precedence over the attribute's own
		// enumeration, and that enumeration takes precedence over dynamic list options. A control
		// with none of these writes no list.
		if(ctrl.getOptionFilter() != null) {
			ListOptionFilter filter = ctrl.getOptionFilter();
			
			if(filter.isDynamic()) {
				// Dynamic - may have different filtered list options depending on the current
				// state of the parent control.
				xw.openElement("list-options-filter", new String[] { "parent-control-id" }, new String[] { filter.getParentControl().getId() });
				
				AttributeEnumeration parentEnum = filter.getParentEnum();
				// Writes one parent-control-value per value of the parent enumeration, each
				// holding that value and the child values allowed for it.
				for(EnumValue ev : parentEnum.getValues()) {
					xw.openElement("parent-control-value");
					
					AttributeValueXmlUtils.writeAttributeValue(ev.getValue(), parentEnum.getValueType(), xw, rbTimeZone);
					
					WriteEnumList(xw, ctrl, ev.getChildValues());
					xw.closeElement("parent-control-value");
				}
				
				xw.closeElement("list-options-filter");
			} else {
				// Static parent. Can't just reuse the filtered enumeration due to mismatch in type
				List<EnumValue> vals = new ArrayList<EnumValue>(ctrl.getCurrentListOptions().size());
				AttributeEnumeration attrEnum = filter.getChildEnum();
				for(ListOption opt : ctrl.getCurrentListOptions()) {
					vals.add(attrEnum.getValue(opt.getValue()));
				}
				WriteEnumList(xw, ctrl, vals);
			}
		} else if(ctrl.getAttribute().hasEnumeration()) {
			// The enumeration is fetched for the session locale, so the display names are
			// localised.
			WriteEnumList(xw, ctrl, ctrl.getAttribute().getEnumeration(ctrl.getInterviewSession().getLocale()).getValues());
		} else if(ctrl.getCurrentListOptions() != null) {
			// Dynamic list options
			xw.openElement("list-options");
			for(ListOption opt : ctrl.getCurrentListOptions()) {
				// Dynamic options write their display text as given, without the substitution that
				// WriteEnumList applies to enumeration names.
				xw.openElement("list-option", new String[] { "display-text" }, new String[] { opt.getDisplayText() });
				AttributeValueXmlUtils.writeAttributeValue(opt.getValue(), attrType, xw, rbTimeZone);
				xw.closeElement("list-option");
			}
			xw.closeElement("list-options");
		}
		
		xw.closeElement(elName);
	}
	
	/**
	 * Writes a list-options element with one list-option per value, in list order. Display names
	 * go through substitution against the control's substitution context, and values are formatted
	 * with the control's value type and the rulebase time zone.
	 */
	public static void WriteEnumList(XMLStringBufferWriter xw, InputInterviewControl ctrl, List<EnumValue> values) {
		EntityInstance subCtx = RuleSessionUtils.getSubstitutionContext(ctrl);
		InterviewRulebase rb = ctrl.getInterviewSession().getRulebase();
		
		xw.openElement("list-options");
		for(EnumValue ev : values) {
			xw.openElement("list-option", new String[] { "display-text" }, new String[] { SubstitutionUtils.getSubstitutedText(ev.getDisplayName(), subCtx) });
			AttributeValueXmlUtils.writeAttributeValue(ev.getValue(), ctrl.getValueType(), xw, rb.getTimeZone());
			// Only the two image button styles need images per option. The embedding falls back to
			// a URL, as for checked-button controls.
			if (ctrl.getInputType().equals("image-button-group") ||
					ctrl.getInputType().equals("text-image-button-group")) {
				BufferedResource resource = rb.getResourceFile("images/" + ev.getCheckedFile());
				if (resource != null) {
					xw.writeElement("checked-image", new String[] {"mime-type"}, new String[] {resource.getMimeType()},
							                            Base64.encodeToString(resource.getContentAsBuffer()));
				} else {
					xw.writeElement("checked-image-url", ev.getCheckedUrl());
				}
				resource = rb.getResourceFile("images/" + ev.getUncheckedFile());
				if (resource != null) {
					xw.writeElement("unchecked-image", new String[] {"mime-type"}, new String[] {resource.getMimeType()},
							                            Base64.encodeToString(resource.getContentAsBuffer()));
				} else {
					xw.writeElement("unchecked-image-url", ev.getUncheckedUrl());
				}
			}
			xw.closeElement("list-option");
		}
		xw.closeElement("list-options");
	}
	
	/**
	 * Uses the short form under the same rule as writeDocumentControl. The text style is added as
	 * an attribute.
	 */
	public static void writeLabelControl(XMLStringBufferWriter xw, LabelInterviewControl ctrl) {
		XMLAttributes attrs = getBaseAttrs(ctrl);
		attrs.add("style", ctrl.getTextStyle());
		
		if(ctrl.getProperties().size() == 0 && !ctrl.getControlStateRule().canEvaluateClientSide()) {
			xw.writeElement("label-control", attrs, "");
		} else {
			xw.openElement("label-control", attrs);
			
			writeCustomProperties(xw, ctrl.getProperties());
			writeControlStateRule(xw, ctrl);
			
			xw.closeElement("label-control");
		}
	}
	
	/**
	 * A URL image writes the URL as an attribute. Otherwise the image file is read from the
	 * rulebase and written as Base64 inside an image element, so the embedded case always uses the
	 * open and close form.
	 */
	public static void writeImageControl(XMLStringBufferWriter xw, ImageInterviewControl ctrl) {
		XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
		xmlAttrs.add("horizontal-align", ctrl.getHorizontalAlign().toString());
		xmlAttrs.add("height", ctrl.getControlHeight());
		
		if(ctrl.getImageUrl() != null) {
			xmlAttrs.add("url", ctrl.getImageUrl());
			
			// With a URL and no properties, the short form is used and the state rule is not
			// written.
			if(ctrl.getProperties().size() == 0) {
				xw.writeElement("image-control", xmlAttrs, "");
			} else {
				xw.openElement("image-control", xmlAttrs);
				
				writeCustomProperties(xw, ctrl.getProperties());
				
				writeControlStateRule(xw, ctrl);
				
				xw.closeElement("image-control");
			}
		} else {
			// Embedded image file
			ByteBuffer encodedImg;
			// The image is read before the element is opened, so a failure leaves no half-written
			// element in the buffer. Any exception from the lookup or the read, including one from
			// a null resource, is rethrown with the file name.
			try {
				InterviewRulebase rb = ctrl.getScreen().getInterviewSession().getRulebase();
				BufferedResource resource = rb.getImageFile(ctrl.getImageFileName());
				
				encodedImg = resource.getContentAsBuffer();
			} catch(Exception ex) {
				throw new DeterminationsServerSerializationException("Could not retrieve image: " + ctrl.getImageFileName(), ex);
			}
			
			xw.openElement("image-control", xmlAttrs);
			
			writeCustomProperties(xw, ctrl.getProperties());
			
			writeControlStateRule(xw, ctrl);
			
			xw.openElement("image");
			xw.writeBase64Buffer(encodedImg);
			xw.closeElement("image");
			
			xw.closeElement("image-control");
		}
	}
	
	/**
	 * Writes nothing unless the rule can be evaluated on the client. The hide premise is always
	 * written. Reference relationship controls add read-only. Input, attachment and signature
	 * controls add read-only and optional. All other controls write only hide.
	 */
	public static void writeControlStateRule(XMLStringBufferWriter xw, InterviewControl ctrl) {
		ControlStateRule rule = ctrl.getControlStateRule();
		
		if(rule.canEvaluateClientSide()) {
			// The default state is converted with the control as context, in the same way as the
			// control-state attribute in getBaseAttrs.
			xw.openElement("control-state-rule", new String[]{"default-state"}, new String[]{ InterviewXmlUtils.getControlStateXml(rule.getDefaultState(), ctrl) });
			writePremise(xw, "hide", rule.getHideIfExpression());
			if(ctrl instanceof ReferenceRelationshipInterviewControl) {
				writePremise(xw, "read-only", rule.getReadOnlyIfExpression());
			} else if(ctrl instanceof InputInterviewControl || ctrl instanceof AttachmentInterviewControl || ctrl instanceof SignatureInterviewControl) {
				writePremise(xw, "read-only", rule.getReadOnlyIfExpression());
				writePremise(xw, "optional", rule.getOptionalIfExpression());
			}
			xw.closeElement("control-state-rule");
		}
	}
	
	/**
	 * Maps an input style name to its XML name. Most lower-case styles pass through unchanged; the
	 * others are renamed, for example "Dropdown" to "drop-down", "checkedbutton" to
	 * "image-button", "Calendar" to "calendar" and "TextBox" to "text". Names match
	 * case-sensitively, so "dropdown" throws IllegalArgumentException.
	 */
	public static String getInputType(String type) {
		if(type.equals("checkbox") || 
		   type.equals("dmy-inputs") || 
		   type.equals("searching-combo") || 
		   type.equals("text-area") ||
		   type.equals("custom") ||
		   type.equals("masked") ||
		   type.equals("hms-inputs") ||
		   type.equals("dmyhms-inputs") ||
		   type.equals("text-button-group") ||
		   type.equals("image-button-group") ||
		   type.equals("text-image-button-group") ||
		   type.equals("slider") ||
		   type.equals("switch") ||
		   type.equals("password"))
			return type;
		else if(type.equals("checkedbutton"))
			return "image-button";
		else if(type.equals("Dropdown"))
			return "drop-down";
		else if(type.equals("Radiobutton"))
			return "radio-button";
		else if(type.equals("Calendar") || type.equals("Listbox"))
			return type.toLowerCase();
		else if(type.equals("TextBox"))
			return "text";
		else
			throw new IllegalArgumentException("Unrecognised input style: " + type);
	}
	
	/**
	 * Writes one premise element named elName. Server-side and relevance expressions produce no
	 * element at all, not even an empty one, because the client cannot evaluate them.
	 */
	public static void writePremise(XMLStringBufferWriter xw, String elName, StateExpression expr) {
		if(expr instanceof ServerEvalExpression || expr instanceof RelevanceEvalExpression)
			return;
		
		xw.openElement(elName);
		
		if(expr instanceof ConstantExpression) {
			// A constant premise writes only its evaluated result as "true" or "false".
			xw.writeElement("constant-expression", new String[] { "result" }, new String[] { (expr.evaluate() ? "true" : "false" )});
		} else {
			// Any expression that is not of the types handled above is cast here, so an unexpected
			// type throws ClassCastException.
			ClientEvalExpression boolExpr = (ClientEvalExpression)expr;
			
			Attribute exprAttr = boolExpr.getExpression().getAttribute();
			// The element name follows the tested attribute's type: the number-or-currency bit
			// selects number-expression, text selects text-expression, and every other type, dates
			// included, falls back to boolean-expression.
			String exprElName;
			// number (4) or currency (8)
			if((exprAttr.getValueType() & AttributeType.NUMBER_OR_CURRENCY) > 0)
				exprElName = "number-expression";
			else if(exprAttr.getValueType() == AttributeType.TEXT)
				exprElName = "text-expression";
			else
				exprElName = "boolean-expression";
			
			XMLAttributes elAttrs = new XMLAttributes();
			elAttrs.add("expression-type", getExpressionTypeString(boolExpr.getExpression().getExprType()));
			elAttrs.add("control-id", boolExpr.getAttributeInputControl().getId());
			elAttrs.add("attribute-id", exprAttr.getName());
			elAttrs.add("attribute-type", AssessXmlUtils.getTypeString(exprAttr.getValueType()));
			elAttrs.add("entity-id", exprAttr.getEntity().getName());
			elAttrs.add("instance-id", boolExpr.getAttributeInputControl().getContext().getInstanceName());
			elAttrs.add("expression-operator", getExpressionOpString(boolExpr.getExpression().getOp()));
			
			xw.openElement(exprElName, elAttrs);
			
			// Each comparison value is written in list order. null becomes unknown-val, the
			// Uncertain singleton (matched by identity) becomes uncertain-val, and anything else
			// is formatted with the attribute's type and the rulebase time zone.
			for(Object val : boolExpr.getExpression().getValues()) {
				if(val == null) {
					xw.writeElement("unknown-val");
				} else if(val == Uncertain.INSTANCE) {
					xw.writeElement("uncertain-val");
				} else {
					xw.writeElement("value", 
							AttributeValueXmlUtils.toXmlString(val, exprAttr.getValueType(), exprAttr.getEntity().getRulebase().getTimeZone()));
				}
			}
			
			xw.closeElement(exprElName);
		}
		
		xw.closeElement(elName);
	}
	
	/**
	 * Writes nothing for an empty map. Otherwise each entry becomes a property element keyed by
	 * its map key, in the map's iteration order.
	 */
	private static void writeCustomProperties(XMLStringBufferWriter xw, Map<String, String> props) {
		if(props.size() > 0) {
			xw.openElement("properties");

			for(Map.Entry<String, String> entry : props.entrySet()) {
				xw.writeElement("property", new String[] { "key" }, new String[] { entry.getKey() }, entry.getValue());
			}
			
			xw.closeElement("properties");
		}
	}
	
	/**
	 * Builds a fresh attribute set holding id, caption, control state and width, which callers
	 * then extend with their own attributes. customRenderURL is included only when set.
	 */
	private static XMLAttributes getBaseAttrs(InterviewControl ctrl) {
		XMLAttributes attrs = new XMLAttributes();
		attrs.add("id", ctrl.getId());
		attrs.add("caption", ctrl.getText());
		attrs.add("control-state", InterviewXmlUtils.getControlStateXml(ctrl.getControlState(), ctrl));
		attrs.add("width", ctrl.getControlWidth());
		if (ctrl.getCustomRenderURL() != null) {
			attrs.add("customRenderURL", ctrl.getCustomRenderURL());			
		}
		
		return attrs;
	}
	
	/**
	 * Reaches the time zone through the control's screen, session and rulebase, so the control
	 * must be attached to a screen.
	 */
	private static TimeZone getRbTimeZone(InterviewControl ctrl) {
		return ctrl.getScreen().getInterviewSession().getRulebase().getRulebase().getTimeZone();
	}
	
	/**
	 * Chooses the element from the control's own value type, not from the attribute's type that
	 * writeInputControl reads.
	 */
	private static String getElementForInput(InputInterviewControl ctrl) {
		// Switches on the byte value-type code. Any code without a case
		// throws IllegalArgumentException.
		switch(ctrl.getValueType()) {
		case AttributeType.TEXT:
			return "text-control";
		case AttributeType.BOOLEAN:
			return "boolean-control";
		case AttributeType.CURRENCY:
			return "currency-control";
		case AttributeType.NUMBER:
			return "number-control";
		case AttributeType.DATE:
			return "date-control";
		case AttributeType.DATETIME:
			return "datetime-control";
		case AttributeType.TIME_OF_DAY:
			return "time-of-day-control";
		default:
			throw new IllegalArgumentException("Unsupported control type: " + ctrl.getClass().getName());
		}
	}
	
	/**
	 * A null resultData writes nothing. A null control id selects the screen-level lists; any
	 * other id selects that control's lists. Errors are always written before warnings.
	 */
	private static void writeErrorsWarnings(XMLStringBufferWriter xw, String ctrlId, TransactionResultData resultData) {
		if(resultData == null)
			return;
		
		List<LocalisedError> errors = (ctrlId == null ? resultData.getNonControlErrors() : resultData.getControlErrors(ctrlId));
		List<LocalisedWarning> warnings = (ctrlId == null ? resultData.getNonControlWarnings() : resultData.getControlWarnings(ctrlId));
		
		writeErrorList(xw, errors);
		writeWarningList(xw, warnings);
	}

	/**
	 * Omitted when the list is null or empty. Each warning puts its code in an attribute and its
	 * message in the element text.
	 */
	private static void writeWarningList(XMLStringBufferWriter xw, List<LocalisedWarning> warnings) {
		if(warnings != null && warnings.size() > 0) {
			xw.openElement("warning-list");
			for(LocalisedWarning w : warnings) {
				xw.writeElement("warning", new String[] { "code" }, new String[] { w.getCode() }, w.getMessage());
			}
			xw.closeElement("warning-list");
		}
	}
	
	/**
	 * Follows the same rules as writeWarningList, using the error-list and error element names.
	 */
	private static void writeErrorList(XMLStringBufferWriter xw, List<LocalisedError> errors) {
		if(errors != null && errors.size() > 0) {
			xw.openElement("error-list");
			for(LocalisedError e : errors) {
				xw.writeElement("error", new String[] { "code" }, new String[] { e.getCode() }, e.getMessage());
			}
			xw.closeElement("error-list");
		}
	}

	/**
	 * Only IF and UNLESS are mapped, to "if" and "unless". Any other value, including null, throws
	 * IllegalArgumentException.
	 */
	public static String getExpressionTypeString(ExpressionType type) {
		if (type == ExpressionType.IF)
			return "if";
		else if (type == ExpressionType.UNLESS)
			return "unless";
		else
			throw new IllegalArgumentException("Can't describe expression type: " + type);
	}

	/**
	 * Maps the four operators to their hyphenated names, for example NOT_IN to "not-in". Any other
	 * value, including null, throws IllegalArgumentException.
	 */
	public static String getExpressionOpString(ExpressionOperator op) {
		if (op == ExpressionOperator.EQUALS)
			return "equals";
		else if (op == ExpressionOperator.NOT_EQUALS)
			return "not-equals";
		else if (op == ExpressionOperator.IN)
			return "in";
		else if (op == ExpressionOperator.NOT_IN)
			return "not-in";
		else
			throw new IllegalArgumentException("Can't describe op: " + op);
	}
}
