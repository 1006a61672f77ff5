/*
 * Static helpers that turn engine enums and style strings into the tokens written into interview
 * XML, plus a builder for a transaction-error fault body. Each mapping method either returns a
 * fixed token or throws IllegalArgumentException for an input it does not recognise, so callers
 * never get a default value. The fault builder writes into a new writer and returns that writer to
 * the caller.
 */
package com.oracle.determinations.server.services.interview;

import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.List;

public final class InterviewXmlUtils
{
    /**
     * An ENABLED state depends on the control kind: input and signature controls report mandatory,
     * and any other control reports visible. For example, an enabled label gives visible and an
     * enabled input gives mandatory. A null state matches no branch and reaches the throw.
     */
    public static String getControlStateXml(final ControlState state, final InterviewControl ctrl)
    {
        String stateStr;
        if (state == ControlState.ENABLED)
        {
            if (ctrl instanceof InputInterviewControl || ctrl instanceof SignatureInterviewControl)
                stateStr = "mandatory";
            else
                stateStr = "visible";            
        }
        else if (state == ControlState.HIDDEN)
            stateStr = "hidden";
        else if (state == ControlState.READ_ONLY)
            stateStr = "read-only";
        else if (state == ControlState.OPTIONAL)
            stateStr = "optional";
        else
            throw new IllegalArgumentException("Unrecognised state: " + state);
        return stateStr;
    }
    
    /**
     * Maps each of the four relationship kinds to its camel-case name. Any other value throws.
     */
    public static String getRelationshipTypeString(final RelationshipType type)
    {
        String typeString;
        if (type == RelationshipType.MANY_TO_MANY)
            typeString = "ManyToMany";
        else if (type == RelationshipType.MANY_TO_ONE)
            typeString = "ManyToOne";
        else if (type == RelationshipType.ONE_TO_MANY)
            typeString = "OneToMany";
        else if (type == RelationshipType.ONE_TO_ONE)
            typeString = "OneToOne";
        else
            throw new IllegalArgumentException("Unrecognised type: " + type.toString());
        return typeString;
    }
    
    /**
     * Style names arrive in two casings. Lowercase hyphenated names pass through unchanged, while
     * capitalised names are rewritten: Dropdown becomes drop-down, and Calendar becomes calendar
     * through toLowerCase. Matching is exact and case-sensitive, so dropdown throws.
     */
    public static String getInputType(final String type)
    {
        String inputTypeString;
        if (type.equals("checkbox") || type.equals("dmy-inputs") || type.equals("searching-combo") || type.equals("text-area") || type.equals("custom"))
            inputTypeString = type;
        else if (type.equals("Dropdown"))
            inputTypeString = "drop-down";
        else if (type.equals("Radiobutton"))
            inputTypeString = "radio-button";
        else if (type.equals("Calendar") || type.equals("Listbox"))
            inputTypeString = type.toLowerCase();
        else if (type.equals("TextBox"))
            inputTypeString = "text";
        else
            throw new IllegalArgumentException("Unrecognised input style: " + type);
        return inputTypeString;
    }

    /**
     * Only tabular and portrait are accepted, and each is returned as given. The method therefore
     * acts as a check and throws on any other value, including a different casing.
     */
    public static String getContainerDisplayType(final String displayType)
    {
        String displayTypeString;
        if (displayType.equals("tabular"))
            displayTypeString = "tabular";
        else if (displayType.equals("portrait"))
            displayTypeString = "portrait";
        else
            throw new IllegalArgumentException("Unrecognised display style: " + displayType);
        return displayTypeString;
    }
    
    /**
     * Builds an error-response with a fixed code and the given message. It adds one error child
     * per transaction error; the child's code attribute is the error's simple class name and its
     * text is the error's message. An empty list yields an empty transaction-errors element.
     */
    public static XMLStringBufferWriter getTransactionFaultDetail(final String message, final String nsPrefix, List<Error> transactionErrors)
    {
        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        // The prefix is set before any element is opened, so the elements below are written under
        // the caller's prefix.
        xw.setCurrentPrefix(nsPrefix);
        xw.openElement("error-response");
        xw.writeElement("code", "com.oracle.determinations.server.TransactionError");
        xw.writeElement("message", message);
        xw.openElement("transaction-errors");
        for (Error error: transactionErrors)
            xw.writeElement("error", new String[] {"code"}, new String[] {error.getClass().getSimpleName()}, error.getMessage());
        xw.closeElement("transaction-errors");
        xw.closeElement("error-response");

        return xw;
    }

}
