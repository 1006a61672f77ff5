/*
 * Maps interview engine control types to native screen control classes and builds the matching
 * native control for each interview control. A custom provider plugin, when set, is asked first,
 * and any non-null answer it gives is used. Otherwise the control's exact runtime class is looked
 * up, then any registered supertype. The chosen class is constructed reflectively with the
 * (interview control, parent, screen) signature. Visible input controls holding a temporal value
 * are refused with a RenderScreenError. Render errors and engine errors reach the caller as
 * themselves; all other failures are wrapped.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.local.temporal.TemporalValue;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.CurrencyInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DataReviewInterviewControl;
import com.oracle.determinations.interview.engine.screens.DataReviewScreenInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DecisionReportInterviewControl;
import com.oracle.determinations.interview.engine.screens.DecisionReportNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.FolderInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewGoalInterviewControl;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.LocalAbstractInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.LocalAutomaticGoalInterviewControl;
import com.oracle.determinations.interview.engine.screens.NumberInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.StatementInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.TextInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.TimeOfDayInputInterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;
import com.oracle.determinations.web.platform.exceptions.error.RenderScreenError;
import com.oracle.determinations.web.platform.plugins.datamodel.CustomControlProviderPlugin;
import com.oracle.determinations.util.reflection.ClassWrapper;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Produces the native screen controls (containers) that can be bound to interview
 * controls.
 */
public final class ControlFactory {

    //~ Fields -----------------------------------------------------------------

    private HashMap nativeControls = new HashMap();

    /**
     * Null means no plugin, and every control then comes from the built-in table.
     */
    private CustomControlProviderPlugin customControlProvider = null;

    //~ Constructors -----------------------------------------------------------

    public ControlFactory(final CustomControlProviderPlugin ccPlugin) {
        customControlProvider = ccPlugin;

        // Keys are interview control classes and values wrap the native class to build; each
        // registered native class needs a constructor taking (InterviewControl, ControlContainer,
        // NativeScreen), because createInstance is called with exactly those types.
        this.nativeControls.put (
                StatementInputInterviewControl.class,
                new ClassWrapper (BooleanInputControl.class));
        this.nativeControls.put (
                CurrencyInputInterviewControl.class,
                new ClassWrapper (CurrencyInputControl.class));
        this.nativeControls.put (
                DateInputInterviewControl.class,
                new ClassWrapper (DateInputControl.class));
        this.nativeControls.put (
                DateTimeInputInterviewControl.class,
                new ClassWrapper (DateTimeInputControl.class));
        this.nativeControls.put (
                TimeOfDayInputInterviewControl.class,
                new ClassWrapper (TimeOfDayInputControl.class));
        this.nativeControls.put (
                LabelInterviewControl.class,
                new ClassWrapper (LabelControl.class));
        this.nativeControls.put (
                InterviewGoalInterviewControl.class,
                new ClassWrapper (GoalControl.class));
        // Both goal control kinds produce the same native GoalControl.
        this.nativeControls.put(LocalAutomaticGoalInterviewControl.class,
                new ClassWrapper(GoalControl.class));
        this.nativeControls.put(TextInputInterviewControl.class,
                new ClassWrapper(TextInputControl.class));
        this.nativeControls.put(NumberInputInterviewControl.class,
                new ClassWrapper(NumberInputControl.class));
        this.nativeControls.put(ContainmentRelationshipInterviewControl.class,
                new ClassWrapper(ContainmentRelationshipControl.class));
        this.nativeControls.put(ButtonGroup.class,
                new ClassWrapper(ButtonGroup.class));
        this.nativeControls.put(EntityInstanceInterviewControl.class,
                new ClassWrapper (EntityInstanceCollectGroup.class));
        this.nativeControls.put(DocumentInterviewControl.class,
                new ClassWrapper(DocumentControl.class));
        this.nativeControls.put(DecisionReportInterviewControl.class,
                new ClassWrapper(DecisionReportControl.class));
        this.nativeControls.put(ReferenceRelationshipInterviewControl.class,
                new ClassWrapper(ReferenceRelationshipControl.class));
        this.nativeControls.put(DataReviewInterviewControl.class,
                new ClassWrapper(DataReviewControl.class));
        this.nativeControls.put(DataReviewScreenInterviewControl.class,
                new ClassWrapper(DataReviewScreenNode.class));
        this.nativeControls.put(FolderInterviewControl.class,
                new ClassWrapper(Folder.class));
        this.nativeControls.put(DecisionReportNodeInterviewControl.class,
                new ClassWrapper(DecisionReportNodeControl.class));
        this.nativeControls.put(RelationshipGroupInterviewControl.class,
                new ClassWrapper(RelationshipGroupControl.class));

        
    }

    /**
     * This constructor registers no custom provider.
     */
    public ControlFactory() {
        this(null);
    }


    //~ Methods ----------------------------------------------------------------

    /**
     * Creates the control instance (container control).
     *
     * @param   iCtrl       The interview control to bind
     * @param   parent      The parent container
     * @param   screen      The screen the control belongs to
     *
     * @return  The created control
     */
    public Control getControl (
                                InterviewControl iCtrl,
                                ControlContainer parent,
                                NativeScreen screen) {
        ClassWrapper cls = null;
        Control result = null;

        // Because the plugin is asked before the table, it can override any built-in mapping; a
        // null answer falls through to the table.
        if (customControlProvider != null) {
            final CustomControl providedControl = customControlProvider.getControl(iCtrl, parent, screen);
            if (providedControl != null) {
                return providedControl;
            }
        }
        // The exact-class lookup comes first; a miss yields null.
        cls = (ClassWrapper) this.nativeControls.get (iCtrl.getClass ());

        if (cls == null) {
            // The fallback takes the first registered key that is a supertype or interface of the
            // control's class. HashMap iteration order is unspecified, so a control that matches
            // several keys is best registered under its exact class.
            for (final Iterator iter = this.nativeControls.keySet().iterator(); iter.hasNext();) {

                final Object val = iter.next();

                if (((Class) val).isAssignableFrom (iCtrl.getClass())) {
                    cls = (ClassWrapper) this.nativeControls.get (val);
                    break;
                }
            }

            // A control with no exact or inherited match is a hard error naming its class.
            if (cls == null) {
                throw new WebDeterminationsException ("Can not find control handler for control instance " +
                                                      iCtrl.getClass ().toString ());
            }
        }


        try {
            /**
             * Throw error if question page is being presented if the question relates
             * to a temporal attribute.
             */
            if(iCtrl instanceof LocalAbstractInputInterviewControl) {
                // Only visible input controls are checked; a hidden one with a temporal value is
                // still built.
                final LocalAbstractInputInterviewControl localIntCtrl = (LocalAbstractInputInterviewControl) iCtrl;
                if(localIntCtrl.isVisible() && (localIntCtrl.getValue() instanceof TemporalValue)) {
                        throw new RenderScreenError("Question screen contains temporal attribute.");
                }
            }

            // The argument array and the type array must line up position by position with the
            // target constructor.
            result = (Control) cls.createInstance (new Object[] { iCtrl, parent, screen },
                                                   new Class[] { InterviewControl.class, ControlContainer.class, NativeScreen.class });
        } catch (RenderScreenError error) {
            // This is caught ahead of the general handlers so that it propagates unwrapped.
            throw error;
        } catch (RuntimeException ex) {
            // Check to see if the cause of the runtime exception is a RenderScreenError.
            Throwable cause=ex.getCause();
            // A RenderScreenError raised inside a constructor can arrive wrapped, so the cause
            // chain is walked and the first one found is thrown in place of the wrapper.
            while (cause!=null) {
                if (cause instanceof RenderScreenError) {
                    throw (RenderScreenError)cause;
                } else {
                    cause=cause.getCause();
                }
            }

            // Errors that must be reported to the user are passed on

            if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error) {
                // Interview engine errors meant for the user pass through unwrapped.
                throw ex;
            }

            // Any other runtime failure is wrapped with the name of the class that could not be
            // built.
            throw new WebDeterminationsException ("Could not create instance of control: " + cls.toString (),
                                                  ex);
        } catch (Exception ex) {
            // Checked exceptions are wrapped in the same way.
            throw new WebDeterminationsException ("Could not create instance of control: " + cls.toString (),
                                                  ex);
        }

        return result;
    }
}
