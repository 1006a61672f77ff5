/*
 * Copies the values a user submitted on an interview screen into an InterviewUserData model and
 * gathers errors, warnings and events into a TransactionResult. processScreen picks the model
 * instance for the screen's context, which is the model's global instance or one looked up or
 * created by identifier. It then walks the controls through processControls, which sends each
 * control to the handler for relationships, inputs or containment. Contained instances have their
 * own controls processed recursively, with that instance as the context. After the controls, the
 * screen attribute is set true and the screen's onValidate event fires, so its handlers see every
 * control's outcome.
 */
package com.oracle.determinations.interview.engine.data.local;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValueTypeError;
import com.oracle.determinations.interview.engine.data.error.InvalidValueChangeWarning;
import com.oracle.determinations.interview.engine.data.error.MissingValueError;
import com.oracle.determinations.interview.engine.data.model.InstanceStatus;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewRelationshipInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.events.OnValidateControlEvent;
import com.oracle.determinations.interview.engine.events.OnValidateScreenEvent;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.local.LocalInterviewSession;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Holds no state; every method works only on the screen, model and result it is given.
 */
public final class DataMapper
{
    public static void processScreen(InterviewScreen screenInstance,
                                     InterviewUserData screenModel,
                                     TransactionResult result)
    {
        InterviewEntityInstance modelEntInst;
        // The global context uses the model's own global instance instead of a lookup by
        // identifier.
        if (screenInstance.getContext().equals(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER))
            modelEntInst = screenModel.getGlobalInstance();
        else
        {
            modelEntInst = getOrCreateModelInstance(screenInstance.getContext(),
                                                    screenModel);
        }


        // Controls go first so the screen event below fires on a result that already holds every
        // control's errors, warnings and events.
        processControls(screenInstance.getControls(),
                        modelEntInst,
                        screenModel,
                        result);
        // The screen attribute is set true even when controls reported errors, because nothing
        // here checks the result first.
        if (screenInstance.getScreenAttribute() != null)
            modelEntInst.setValue(screenInstance.getScreenAttribute().getName(),
                                  Boolean.TRUE);

        //
        // Fire the onValidate event for the screen once all its controls have been processed.
        //
        OnValidateScreenEvent validateScreenEvent = new OnValidateScreenEvent(screenInstance, result);
        // The cast requires the screen's session to be a LocalInterviewSession; any other session
        // type throws ClassCastException.
        EventUtils.fireEvent((LocalInterviewSession)screenInstance.getInterviewSession(), screenInstance, validateScreenEvent);
    }

    private static void processControls(List controls,
                                        InterviewEntityInstance currentContext,
                                        InterviewUserData model,
                                        TransactionResult result)
    {
        // The list is raw, so each element is cast, and an element that is not an InterviewControl
        // throws ClassCastException.
        for (Object aControl1 : controls)
        {
            InterviewControl ctrl = (InterviewControl) aControl1;
            // The order of tests matters: reference relationship controls, then inputs, then
            // visible containers. Hidden input controls still go to processInputControl, which
            // weighs visibility itself. Hidden containers, and controls matching none of these,
            // are skipped.
            if (ctrl instanceof ReferenceRelationshipInterviewControl)
                processRelationshipControl((ReferenceRelationshipInterviewControl) ctrl,
                                           currentContext, model, result);
            else if (ctrl instanceof InputInterviewControl)
                processInputControl((InputInterviewControl) ctrl,
                                    currentContext, result);
            else if (ctrl instanceof InterviewControlContainer &&
                     ctrl.isVisible())
            {
                // Any other visible container throws, and the model keeps the changes already made
                // by earlier controls.
                if (ctrl instanceof ContainmentRelationshipInterviewControl)
                {
                    processRelationshipCollect(
                            (ContainmentRelationshipInterviewControl) ctrl,
                            currentContext,
                            model,
                            result);
                }
                else
                {
                    throw new InterviewEngineException("Don't know what to do with control: " + ctrl.toString());
                }
            }
        }
    }

    /**
     * First resets the relationship on the model instance of the control's source to an empty
     * list, then adds each changed instance to that same model instance.
     */
    private static void processRelationshipControl(ReferenceRelationshipInterviewControl ctrl,
                                                   InterviewEntityInstance currentContext,
                                                   InterviewUserData model,
                                                   TransactionResult result)
    {
        Relationship rel = ctrl.getRelationship();
        //
        // Even if there are no related instances, we put an empty relationship.
        //
        InterviewEntityInstance modelSrcInst = getOrCreateModelInstance(ctrl.getSource(),
                                                                        model);
        modelSrcInst.setEmptyRelationship(rel);
        for (Object relObject : ctrl.getChangedInstances())
        {
            InterviewRelationshipInstance relInst = (InterviewRelationshipInstance) relObject;
            // The target's model instance is created when missing, so every changed target ends up
            // in the model even though only its name is compared below.
            InterviewEntityInstance modelTargetInst = getOrCreateModelInstance(relInst.getTarget().getIdentifier(),
                                                                               model);
            modelSrcInst.addRelationship(relInst);

            //
            // if this relationship is of single source type, remove the opposite relationship
            //
            Session ruleSession = ctrl.getScreen().getInteractiveSession().getRuleSession();
            // The source entity is looked up in the interview session by the model source's entity
            // id, and its instances are read from the rule session.
            Entity srcEnt = RuleSessionUtils.getEntity(ctrl.getScreen().getInteractiveSession(),
                    modelSrcInst.getEntityId());
            // Only newly added links on a single-source relationship are handled, because there a
            // target may have just one source. For example, if p2 now links c1 while p1 already
            // links c1, p1's model instance gets c1 recorded with DELETE.
            if (relInst.getStatus() == InstanceStatus.ADD &&
                rel.getRelationshipType().isSingleSource())
            {
                boolean found = false;
                for (Object srcObj : srcEnt.getEntityInstances(ruleSession))
                {
                    EntityInstance srcInst = (EntityInstance) srcObj;
                    // The source being edited is skipped by comparing instance names.
                    if (!srcInst.getName().equals(modelSrcInst.getInstanceName()))
                    {
                        // A null target list means this source holds no targets, so it is skipped.
                        List targets = rel.getAllTargets(srcInst);
                        if (targets != null)
                        {
                            for (Object targetObj : targets)
                            {
                                EntityInstance targetInst = (EntityInstance) targetObj;
                                if (targetInst.getName().equals(modelTargetInst.getInstanceName()))
                                {
                                    // The DELETE goes on the model instance of the other source,
                                    // which is created when missing.
                                    InterviewEntityInstance mInst = getOrCreateModelInstance(new InterviewInstanceIdentifier(srcInst),
                                                                                             model);
                                    mInst.addRelationship(rel, modelTargetInst, InstanceStatus.DELETE);
                                    // Setting found ends both loops, so each added target removes
                                    // at most one other source's link.
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (found)
                        break;
                }
            }
        }
    }


    private static void processInputControl(InputInterviewControl ctrl,
                                            InterviewEntityInstance ctx, TransactionResult result)
    {
        // A separate result lets this control's onValidate handlers see only its own findings;
        // they are merged into the shared result at the end.
        TransactionResult ctrlResult = new TransactionResult();
        // Only visible mandatory controls are checked for a missing value: null, Uncertain, or the
        // empty string when the attribute's value type is 2. The null test comes first, so equals
        // is never called on null.
        if (ctrl.isVisible() &&
            ctrl.isMandatory() &&
            (ctrl.getValue() == null ||
              ctrl.getValue() == Uncertain.INSTANCE ||
              (ctrl.getAttribute().getValueType() == 2 &&
               ctrl.getValue().equals(""))))
        {
            // The error takes the context of the control's parent, not the ctx argument.
            ctrlResult.addError(new MissingValueError(ctrl.getAttribute(),
                                                      ctrl.getParent().getContext()));
        }
        else if (!ctrl.isValidValue(ctrl.getValue()))
            ctrlResult.addError(new AttributeValueTypeError(ctrl));

        else if (!ctrl.isReadOnly() && ctrl.isVisible())
        {
            // Only visible, editable controls whose value passed both checks write to the model;
            // after an error the model's value for the attribute is left as it was.
            ctx.setValue(ctrl.getAttribute().getName(),
                         ctrl.getValue());
        }
        else
        {
            //
            // check if value has changed from previously input value
            //
            Object currentVal = null;

            // if instance exist in the RuleSession,
            // retrieve the value from there
            if (ctx.getStatus() != InstanceStatus.ADD)
            {
                // An instance not marked ADD already exists in the rule session, so its current
                // value comes from there; for ADD instances currentVal stays null.
                EntityInstance inst = RuleSessionUtils.getEntityInstance(ctrl.getScreen()
                        .getInteractiveSession(),
                                                                         ctrl.getParent()
                                                                                 .getContext());
                currentVal = ctrl.getAttribute().getValue(inst);
            }
            // A read-only or hidden control may not change a value, so a difference gives a
            // warning, and null against non-null counts as a difference. For example, current 5
            // and submitted 6 warns, while both null does not.
            if ((currentVal == null && ctrl.getValue() != null) ||
                (currentVal != null && !currentVal.equals(ctrl.getValue())))
                ctrlResult.addWarning(new InvalidValueChangeWarning(ctrl));
        }

        //
        // Fire generic onValidate event for this control.
        //
        OnValidateControlEvent validateControlEvent = new OnValidateControlEvent(ctrl, ctrlResult);
        // The event fires after the checks, so handlers can inspect ctrlResult and add their own
        // findings.
        EventUtils.fireEvent((LocalInterviewSession)ctrl.getScreen().getInterviewSession(), ctrl, validateControlEvent);
        // Merging after the event carries anything the handlers added into the shared result.
        result.addError(ctrlResult.getErrors());
        result.addWarning(ctrlResult.getWarnings());
        result.addEvent(ctrlResult.getEvents());
    }


    private static void processRelationshipCollect(ContainmentRelationshipInterviewControl ctrl,
                                                   InterviewEntityInstance ctx,
                                                   InterviewUserData model,
                                                   TransactionResult result)
    {
        if (ctrl instanceof ContainmentRelationshipInterviewControl)
        {
            // Each listed instance gets its status from the control and ctx as its containment
            // parent, then its own controls are processed with it as context, so nested
            // containment recurses.
            for (Object obj : ctrl.getInstances())
            {
                EntityInstanceInterviewControl instCtrl = (EntityInstanceInterviewControl) obj;
                InterviewEntityInstance inst = getOrCreateModelInstance(instCtrl.getContext(),
                                                                        model);
                inst.setStatus(instCtrl.getStatus());
                inst.setContainmentParent(ctx);
                processControls(instCtrl.getControls(),
                                inst,
                                model,
                                result);
            }
            // Deleted instances are only marked DELETE; their controls are never processed.
            for (Object obj : ctrl.getDeletedInstances())
            {
                EntityInstanceInterviewControl instCtrl = (EntityInstanceInterviewControl) obj;
                InterviewEntityInstance inst = getOrCreateModelInstance(instCtrl.getContext(),
                                                                        model);
                inst.setStatus(InstanceStatus.DELETE);
            }
            // Marked complete only after every listed and deleted instance is handled.
            // setContainmentComplete throws IllegalStateException when ctx belongs to no data set.
            ctx.setContainmentComplete(ctrl.getRelationship().getTargetEntity().getName(),
                                       true);
        }
        else
        {
            throw new InterviewEngineException("Please implement me!");
        }
    }


    /**
     * Looks the identifier up in the model first. On a miss it makes a new instance with the
     * default status and adds it to the model, so later calls search among the added instances.
     */
    private static InterviewEntityInstance getOrCreateModelInstance(
            InterviewInstanceIdentifier ident,
            InterviewUserData model)
    {
        InterviewEntityInstance inst = model.findInstance(ident);
        if (inst == null)
        {
            inst = new InterviewEntityInstance(ident);
            model.addInstance(inst);
        }
        return inst;
    }
}
