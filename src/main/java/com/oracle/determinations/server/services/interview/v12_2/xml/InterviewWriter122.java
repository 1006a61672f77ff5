/*
 * Serializes an interview screen and its controls as XML into an XMLStringBufferWriter, reusing
 * the 12.1 writer for most control kinds and writing attachment, container, entity group, entity
 * collect and entity instance controls itself. writeScreen writes the screen attributes, progress
 * stages, custom properties and screen-level errors, then hands the screen to writeControls, which
 * picks a writer for each control by its runtime type. The container-like controls call
 * writeControls again on themselves, so nested controls go through the same dispatch and each
 * element closes after its children. A control type with no matching branch raises
 * IllegalArgumentException out of the whole write.
 */
package com.oracle.determinations.server.services.interview.v12_2.xml;

import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.ProgressStage;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewWriter121;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Holds only static methods and no fields, so all context travels through the writer and the
 * arguments.
 */
public final class InterviewWriter122 {

    /**
     * Writes the goal as one goal-state element built from goal.getGoalState(), with no
     * attributes.
     */
    public static void writeGoal(XMLStringBufferWriter xw, InterviewGoal goal) {
        xw.writeElement("goal-state", goal.getGoalState());
    }

    public static void writeScreen(XMLStringBufferWriter xw, InterviewScreen screen, NavigationData navigationData,
        TransactionResultData resultData) {

        final XMLAttributes xmlAttrs = new XMLAttributes(5);
        xmlAttrs.add("id", screen.getId());
        xmlAttrs.add("context-entity-id", screen.getContext().getEntityId());
        xmlAttrs.add("context-instance-id", screen.getContext().getInstanceName());
        xmlAttrs.add("title", screen.getTitle());
        xmlAttrs.add("is-automatic", screen.isAutomatic());
        // The action is written as whatever its toString returns, lowercased; for example, a value
        // that prints as SUBMIT is written as submit.
        xmlAttrs.add("screen-action", screen.getScreenAction().toString().toLowerCase());
        // Each of the three navigation attributes is added only when its value is non-null, so a
        // missing button text or previous goal state leaves that attribute out of the screen
        // element.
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

        // progress
        xw.openElement("progress");
        // Stages are written in the order navigationData returns them, each by the 12.1 writer;
        // with no stages an empty progress element is still written.
        for (final ProgressStage stage : navigationData.getStages()) {
            InterviewWriter121.writeProgressStage(xw, stage);
        }
        xw.closeElement("progress");

        // custom properties
        InterviewWriter121.writeCustomProperties(xw, screen.getProperties());

        // Called with a null id here, whereas the control writers pass their own ctrl.getId().
        // Because it runs before writeControls, this block comes before all controls in the
        // output.
        InterviewWriter121.writeErrorsWarnings(xw, null, resultData);

        // The screen itself serves as the control container, so top-level controls go through the
        // same dispatch as nested ones.
        writeControls(xw, screen, resultData);

        xw.closeElement("screen");
    }

    /**
     * Dispatches each control with instanceof checks in a fixed order, and the first matching
     * branch wins. A control that is an instance of more than one of these types is therefore
     * written by the earliest branch. Controls are written in the order getControls returns them.
     */
    public static void writeControls(XMLStringBufferWriter xw, InterviewControlContainer ctrlContainer,
        TransactionResultData resultData) {

        for (final Object ctrl : ctrlContainer.getControls()) {
            if (ctrl instanceof InputInterviewControl) {
                InterviewWriter121.writeInputControl(xw, (InputInterviewControl) ctrl, resultData);
            } else if (ctrl instanceof LabelInterviewControl) {
                InterviewWriter121.writeLabelControl(xw, (LabelInterviewControl) ctrl);
            } else if (ctrl instanceof EntityCollectInterviewControl) {
                writeEntityCollectControl(xw, (EntityCollectInterviewControl) ctrl, resultData);
            } else if (ctrl instanceof ExplanationInterviewControl) {
                InterviewWriter121.writeExplanationControl(xw, (ExplanationInterviewControl) ctrl);
            } else if (ctrl instanceof ImageInterviewControl) {
                InterviewWriter121.writeImageControl(xw, (ImageInterviewControl) ctrl);
            } else if (ctrl instanceof CaptchaInterviewControl) {
                InterviewWriter121.writeCaptchaControl(xw, (CaptchaInterviewControl) ctrl);
            } else if (ctrl instanceof ReferenceRelationshipInterviewControl) {
                InterviewWriter121.writeRefRelControl(xw, (ReferenceRelationshipInterviewControl) ctrl, resultData);
            } else if (ctrl instanceof EntityGroupInterviewControl) {
                writeEntGroupControl(xw, (EntityGroupInterviewControl) ctrl, resultData);
            } else if (ctrl instanceof EntityInstanceInterviewControl) {
                writeEntityInstanceControl(xw, (EntityInstanceInterviewControl) ctrl, resultData);
            } else if (ctrl instanceof ContainerInterviewControl) {
                writeContainerControl(xw, (ContainerInterviewControl) ctrl, resultData);
            } else if (ctrl instanceof DocumentInterviewControl) {
                InterviewWriter121.writeDocumentControl(xw, (DocumentInterviewControl) ctrl);
            } else if (ctrl instanceof AttachmentInterviewControl) {
                writeAttachmentControl(xw, (AttachmentInterviewControl) ctrl, resultData);
            } else {
                // An unmatched type stops the whole write, and the message includes the control's
                // toString.
                throw new IllegalArgumentException("Can't write control " + ctrl);
            }
        }
    }

    /**
     * Writes the base attributes, properties, state rule and errors, then a files-to-upload
     * element and the list of files already attached.
     */
    private static void writeAttachmentControl(XMLStringBufferWriter xw, AttachmentInterviewControl ctrl,
        TransactionResultData resultData) {

        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xw.openElement("attachment-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        InterviewWriter121.writeControlStateRule(xw, ctrl);
        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);

        // Written with no content whatever the control holds; only the existing files are taken
        // from the control.
        xw.writeElement("files-to-upload");

        // With no existing attachments a single empty existing-files element is written instead of
        // an open and close pair, so the element is present in both cases.
        if (ctrl.getExistingAttachments().size() == 0) {
            xw.writeElement("existing-files");
        } else {
            xw.openElement("existing-files");
            for (final UploadFile f : ctrl.getExistingAttachments()) {
                // Each file becomes one element. The names array and values array are matched by
                // position, and the id becomes text by string concatenation, so id 42 gives
                // attachment-id="42".
                xw.writeElement("file", new String[] { "attachment-id", "file-name" }, new String[] {
                    f.getId() + "", f.getFileName() });
            }
            xw.closeElement("existing-files");
        }

        xw.closeElement("attachment-control");

    }

    private static void writeContainerControl(XMLStringBufferWriter xw, ContainerInterviewControl ctrl,
        TransactionResultData resultData) {

        XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        // The layout flag maps to one of two literal strings, unlike the entity group and collect
        // controls, which use the 12.1 display-type mapping.
        xmlAttrs.add("display-style", ctrl.isHorizontalLayout() ? "horizontal" : "vertical");
        xw.openElement("container-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        InterviewWriter121.writeControlStateRule(xw, ctrl);

        // Recurses into the shared dispatch; unlike the entity group writer, no errors or warnings
        // block is written for a container.
        writeControls(xw, ctrl, resultData);

        xw.closeElement("container-control");
    }

    private static void writeEntGroupControl(XMLStringBufferWriter xw, EntityGroupInterviewControl ctrl,
        TransactionResultData resultData) {

        final XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        // The entity-id attribute carries the entity's name.
        xmlAttrs.add("entity-id", ctrl.getEntity().getName());
        xmlAttrs.add("display-style", InterviewXmlUtils121.getContainerDisplayType(ctrl.getDisplayStyle()));
        xw.openElement("entity-group-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        InterviewWriter121.writeControlStateRule(xw, ctrl);

        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);

        writeControls(xw, ctrl, resultData);

        xw.closeElement("entity-group-control");
    }

    private static void writeEntityCollectControl(XMLStringBufferWriter xw, EntityCollectInterviewControl ctrl,
        TransactionResultData resultData) {

        final XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        // The source entity and instance come from the control's context and the target entity
        // from the relationship. The relationship type is turned into its string form by the 12.1
        // utilities.
        xmlAttrs.add("relationship-id", ctrl.getRelationship().getName());
        xmlAttrs.add("source-entity-id", ctrl.getContext().getEntityId());
        xmlAttrs.add("source-instance-id", ctrl.getContext().getInstanceName());
        xmlAttrs.add("target-entity-id", ctrl.getRelationship().getTargetEntity().getName());
        xmlAttrs.add("relationship-type", InterviewXmlUtils121.getRelationshipTypeString(ctrl.getRelationship()
            .getRelationshipType()));
        xmlAttrs.add("display-style", InterviewXmlUtils121.getContainerDisplayType(ctrl.getDisplayStyle()));
        // The flag is written in both cases, but the two caption attributes are added only when
        // the buttons are shown.
        xmlAttrs.add("show-add-remove-controls", ctrl.showAddRemoveButtons());
        if (ctrl.showAddRemoveButtons()) {
            xmlAttrs.add("add-instance-caption", ctrl.getAddInstanceButtonText());
            xmlAttrs.add("remove-instance-caption", ctrl.getRemoveInstanceButtonText());
        }

        xw.openElement("containment-relationship-control", xmlAttrs);

        InterviewWriter121.writeCustomProperties(xw, ctrl.getProperties());
        InterviewWriter121.writeControlStateRule(xw, ctrl);
        InterviewWriter121.writeErrorsWarnings(xw, ctrl.getId(), resultData);

        // These two calls change the control's children before they are written, so the output
        // includes the default blank instances plus one more instance named --BLANK--. They must
        // stay before writeControls, or those instances would be missing from the XML.
        ctrl.generateDefaultBlankInstances();
        ctrl.addNewInstance("--BLANK--");

        writeControls(xw, ctrl, resultData);

        xw.closeElement("containment-relationship-control");
    }

    private static void writeEntityInstanceControl(XMLStringBufferWriter xw, EntityInstanceInterviewControl ctrl,
        TransactionResultData data) {

        // Only base and context attributes are written here; an instance gets no custom
        // properties, state rule or errors, just its child controls.
        final XMLAttributes xmlAttrs = InterviewWriter121.getBaseAttrs(ctrl);
        xmlAttrs.add("context-entity-id", ctrl.getContext().getEntityId());
        xmlAttrs.add("context-instance-id", ctrl.getContext().getInstanceName());

        xw.openElement("entity-instance-control", xmlAttrs);
        writeControls(xw, ctrl, data);
        xw.closeElement("entity-instance-control");
    }
}
