/*
 * Binds a boolean interview attribute to a web control that shows one of three states (true,
 * false, uncertain) and maps submitted form values back to the engine. The three state tests
 * prefer the stored value and use the default only when no value is set and the control is
 * editable. The checkbox selection style takes its own path in both mapValues and populateValue:
 * any submitted text other than "true", including none, means false. Other styles go through the
 * superclass parsing. Both constructors fetch the session's formatter plugin, so the screen's
 * session context must already exist.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;
import com.oracle.determinations.web.platform.plugins.formatting.WebDeterminationsFormatterPlugin;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents a boolean interview control that holds information about its raw
 * context (entity and attribute) as well and its (formatted) data value and its
 * child controls (i18n of enum values).
 */
public class BooleanInputControl extends LocalAbstractAttributeInputControl {

    //~ Fields -----------------------------------------------------------------

    WebDeterminationsFormatterPlugin webFormatter;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new BooleanInputControl object.
     */
    public BooleanInputControl(
            boolean visible,
            String rawId,
            InterviewEntityInstanceIdentifier ctx,
            String rawAttrId,
            String rawLabel,
            Object defaultVal,
            Object val,
            boolean readOnly,
            boolean mandatory,
            String textStyle,
            String selectionStyle,
            List listOptions, Map properties,
            ControlContainer parent,
            NativeScreen screen) {

        // The fixed false and two empty strings are the same values the other hand-built controls
        // pass in these positions.
        super(
                visible,
                rawId,
                rawLabel,
                ctx,
                rawAttrId,
                defaultVal,
                val,
                readOnly,
                mandatory,
                textStyle,
                false,
                "",
                "",
                selectionStyle,
                listOptions,
                properties,
                parent,
                screen);

        webFormatter = screen.getSessionContext().getFormatter();
    }

    /**
     * Creates a new BooleanInputControl object.
     */
    public BooleanInputControl(
            InterviewControl ctrl,
            ControlContainer parent,
            NativeScreen screen) {

        super(
                ctrl,
                parent,
                screen);

        webFormatter = screen.getSessionContext().getFormatter();
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Gets the current value of the boolean control.
     *
     * @return  Indicates whether the control has state true
     */
    public boolean isTrue() {
        // A set value wins; otherwise the default applies only to editable controls. Example: val
        // null, editable, defaultVal TRUE gives true; the same control made read-only gives false.
        boolean result = false;

        if (val != null) {
            result = Boolean.TRUE.equals(val);
        } else if (!isReadOnly() && defaultVal != null) {
            result = Boolean.TRUE.equals(defaultVal);
        }

        return result;

    }

    /**
     * Gets the current value of the boolean control.
     *
     * @return  Indicates whether the control has state false
     */
    public boolean isFalse() {
        // Mirrors isTrue with Boolean.FALSE; because equals is used, a value that is not a
        // Boolean, such as the uncertain marker, makes both isTrue and isFalse return false.
        boolean result = false;
        if (val != null) {
            result = Boolean.FALSE.equals(val);
        } else if (!readOnly && defaultVal != null) {
            result = Boolean.FALSE.equals(defaultVal);
        }

        return result;

    }

    /**
     * Gets the current value of the boolean control.
     *
     * @return  Indicates whether the control has state uncertain
     */
    public boolean isUncertain() {
        // Uncertain is matched by identity with the shared Uncertain.INSTANCE. With no value and
        // no default, an editable optional control counts as uncertain; a mandatory one does not,
        // so all three tests return false. A read-only control with no value also fails all three.
        boolean result = false;

        if (val != null) {
            result = (val == Uncertain.INSTANCE);
        } else if (!isReadOnly()) {
            if (defaultVal != null) {
                result = (defaultVal == Uncertain.INSTANCE);
            } else {
                result = !isMandatory();
            }
        }

        return result;
    }

           /**
            * Radiobutton and checkbox styles, in any letter case, are not treated as selection
            * input; a null or any other style defers to the superclass.
            */
           @Override protected boolean isSelectionInput() {
                       if((selectionStyle != null) && ((selectionStyle.equalsIgnoreCase("Radiobutton")) || (selectionStyle.equalsIgnoreCase("checkbox")))) return false;
                  return super.isSelectionInput();
        }

          @Override
    public void mapValues(InterviewScreen iScreen, Map inputParams) {
        // Expects a non-null selection style, since equalsIgnoreCase is called on it directly.
        if (selectionStyle.equalsIgnoreCase("checkbox")) {
            // Hidden or read-only checkboxes leave the engine control untouched; an editable
            // visible one is looked up by raw id and given Boolean.TRUE or FALSE.
            if (visible && !readOnly) {
                InputInterviewControl ctrlInst = (InputInterviewControl) iScreen.findControl(rawId);
                if (ctrlInst == null) {
                    // A visible, editable control with no engine counterpart on the interview
                    // screen is a hard error.
                    throw new WebDeterminationsException("Could not find matching control instance for control: " + getRawId());
                } else {
                    ctrlInst.setValue(extractCheckboxValue(inputParams));
                }
            }
        } else {
            super.mapValues(iScreen, inputParams);
        }

    }

  /**
   * An unchecked box sends no parameter, so only the exact string "true" yields TRUE: {rawId:
   * "true"} gives TRUE, while {} or {rawId: "on"} gives FALSE. Hidden or read-only controls give
   * null.
   */
  private Boolean extractCheckboxValue(Map inputParams) {

            if (visible && !readOnly) {
            final String inputVal = (String) inputParams.get(getRawId());
            return ((inputVal != null) && inputVal.equals("true")) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                return null;
            }
        }

    @Override
    public void populateValue(Map inputParams) {
        try {
            if (selectionStyle.equalsIgnoreCase("checkbox")) {
            val = extractCheckboxValue(inputParams);
            // The formatted text is derived from the extracted Boolean rather than taken from the
            // request.
            formattedVal = formatter.getFormattedValue((byte) 1, val);
        } else {
            // The submitted text is stored before parsing, so if toObjectValue throws,
            // formattedVal keeps what the user typed and val keeps its previous value.
            formattedVal = (String) inputParams.get(getRawId());
            val = toObjectValue(formattedVal);
            }

        } catch (RuntimeException ex) {
            // Parse failures are only logged at debug level; of the runtime exceptions, only
            // interview engine Error instances are rethrown so they reach the user.
            Logger.getLogger(getClass()).debug("Couldn't parse value submitted for boolean: ", ex);

            // Errors that must be reported to the user are passed on

            if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error) {
                throw ex;
            }
        } catch (Exception ex) {
            // Checked exceptions are logged and swallowed in the same way.
            Logger.getLogger(getClass()).debug("Couldn't parse value submitted for boolean: ", ex);
        }

    }

}
