/*
 * Exposes one stored audit entry as a REST resource that can only be read with GET and has ten
 * read-only properties. The static block builds a single shared descriptor that names each
 * property and its type. getPropertyValue supplies each value and hideProperty decides whether to
 * leave it out. Both switch on the property name and read the AuditEntry held since construction.
 * The resource has no sub-resources, so no path below it resolves.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.AuditEntry;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.EnumSet;

/**
 * Read-only view of one AuditEntry. Both the property values and their visibility come from that
 * entry.
 */
public class AuditEntryV12_2_12 extends SingularResource
{

    // Constants

    private static final String AUDIT_ENTRY = "audit-entry";
    // Constants for property names. 
    static final String AUDIT_ID = "auditId";
    /**
     * These names are matched by the switch statements in both getPropertyValue and hideProperty,
     * so renaming one means changing it in the descriptor and in both switches.
     */
    static final String AUDIT_DATE = "auditDateTime";
    static final String AUDIT_AUTH_ID = "authenticationId";
    static final String AUDIT_AUTH_NAME = "authenticationName";
    static final String AUDIT_DESCRIPTION = "description";
    static final String AUDIT_OBJECT_TYPE = "objectType";
    static final String AUDIT_OBJECT_ID = "objectId";
    static final String AUDIT_OPERATION = "operation";
    static final String AUDIT_OUTCOME = "outcome";
    static final String AUDIT_DETAILS = "details";

    /**
     * The field is final but assigned in the static block, so it holds all ten properties before
     * any instance can return it from getResourceDescriptor.
     */
    public static final SingularResourceDescriptor DESCRIPTOR;

    /**
     * Every property name added here needs a case in getPropertyValue, or reading it throws
     * RESTInternalServerException.
     */
    static
    {
        // Passes "audit-entry" as both names, auditId as the identifying property and GET as the
        // only allowed method.
        DESCRIPTOR = new SingularResourceDescriptor(
                AUDIT_ENTRY,
                AUDIT_ENTRY,
                "A read-only audit entry",
                AUDIT_ID,
                EnumSet.of(RESTRequest.Method.GET)
        );
        DESCRIPTOR.addBasicProperty(
            AUDIT_ID,
            Property.Type.INTEGER,
            "The value that uniquely identifies an audit entry.",
            Property.PropertyAttribute.ReadOnly
        );
        DESCRIPTOR.addBasicProperty(
            AUDIT_DATE,
            Property.Type.DATETIME,
            "The date and time when the event or operation was performed and audited.",
            Property.PropertyAttribute.ReadOnly
        );
        DESCRIPTOR.addBasicProperty(
            AUDIT_AUTH_ID,
            Property.Type.INTEGER,
            "The ID of the user or API client who performed the operation.",
            Property.PropertyAttribute.ReadOnly
        );
        DESCRIPTOR.addBasicProperty(
            AUDIT_AUTH_NAME,
            Property.Type.STRING,
            "The name of the user or API client who performed the operation.",
            Property.PropertyAttribute.ReadOnly
        );
        DESCRIPTOR.addBasicProperty(
            AUDIT_DESCRIPTION,
            Property.Type.STRING,
            "The description of the event or operation that occurred.",
            Property.PropertyAttribute.ReadOnly
        );
        DESCRIPTOR.addBasicProperty(
            AUDIT_OBJECT_TYPE,
            Property.Type.STRING,
            "The type of the object that was operated.",
            Property.PropertyAttribute.ReadOnly
        );
        DESCRIPTOR.addBasicProperty(
            AUDIT_OBJECT_ID,
            Property.Type.INTEGER,
            "The value that identifies the object that was operated.",
            Property.PropertyAttribute.ReadOnly
        );
        DESCRIPTOR.addBasicProperty(
            AUDIT_OPERATION,
            Property.Type.STRING,
            "The operation performed on the object.",
            Property.PropertyAttribute.ReadOnly
        );
        DESCRIPTOR.addBasicProperty(
            AUDIT_OUTCOME,
            Property.Type.BOOLEAN,
            "The value is true if the operation was successful, otherwise, false.",
            Property.PropertyAttribute.ReadOnly
        );
        // The details value is the entry's extension text, passed through as a string without
        // parsing.
        DESCRIPTOR.addBasicProperty(
            AUDIT_DETAILS,
            Property.Type.STRING,
            "The value contains additional information about the object that was operated in JSON format.",
            Property.PropertyAttribute.ReadOnly
        );
    }

    // Instance state

    private AuditEntry mainEntry;

    // Constructor

    public AuditEntryV12_2_12(String name, Resource parent, AuditEntry entry)
    {
        super(name, parent);
        // The entry must not be null, because both property lookups call its getters without a
        // check. A null entry fails only when a property is first read or tested for hiding.
        mainEntry = entry;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    protected Resource getSubResourceInstance(String name, RESTRequest req)
    {
        // Returns null for every name, so no child path under an audit entry resolves.
        return null;
    }

    // Properties

    @Override
    protected Object getPropertyValue(Property p, RESTRequest req)
    {
        // The entry is the one given at construction and is never replaced.
        return getPropertyValue(mainEntry, p);
    }

    private Object getPropertyValue(AuditEntry entry, Property p)
    {
        switch (p.getName())
        {
            case AUDIT_ID:
                // The ID is returned as stored, even when it is zero or below. In that case
                // hideProperty hides it, so the value is computed but not shown.
                return entry.getID();
            case AUDIT_DATE:
                // Dates are sent as ISO text in GMT rather than as the raw value.
                return DateTimeFormatter.formatISOGMT(entry.getDateTime());
            case AUDIT_AUTH_ID:
                return entry.getAuthID();
            case AUDIT_AUTH_NAME:
                return entry.getAuthName();
            case AUDIT_DESCRIPTION:
                return entry.getDescription();
            case AUDIT_OBJECT_TYPE:
                return entry.getObjectType();
            case AUDIT_OBJECT_ID:
                return entry.getObjectID();
            case AUDIT_OPERATION:
                return entry.getOperation();
            case AUDIT_OUTCOME:
                // Outcome is the entry's result, declared BOOLEAN in the descriptor.
                return entry.getResult();
            case AUDIT_DETAILS:
                return entry.getExtension();
            default:
                // Reached only when the descriptor lists a name that has no case here.
                throw new RESTInternalServerException(p.getName() + " isn't coded for!");
        }
    }

    @Override
    protected boolean hideProperty(Property p)
    {
        // Visibility follows the entry's values. For example, an entry whose authName is null or
        // empty hides authenticationName, while auditDateTime is never hidden.
        return hideProperty(mainEntry, p);
    }

    /**
     * IDs at zero or below are hidden, as is empty or null text. The date, the outcome and any
     * unlisted name are always shown.
     */
    private static boolean hideProperty(AuditEntry entry, Property p)
    {
        switch (p.getName())
        {
            case AUDIT_ID:
                return hideID(entry.getID());
            case AUDIT_AUTH_ID:
                return hideID(entry.getAuthID());
            case AUDIT_OBJECT_ID:
                return hideID(entry.getObjectID());

            // The date is never hidden, even when getDateTime returns null.
            case AUDIT_DATE:
                return false;

            case AUDIT_AUTH_NAME:
                return hideText(entry.getAuthName());
            case AUDIT_DESCRIPTION:
                return hideText(entry.getDescription());
            case AUDIT_OBJECT_TYPE:
                return hideText(entry.getObjectType());
            case AUDIT_OPERATION:
                return hideText(entry.getOperation());
            case AUDIT_DETAILS:
                return hideText(entry.getExtension());

            case AUDIT_OUTCOME:
                return false;

            default:
                return false;
        }
    }

    /**
     * Example: ID 0 or -1 is hidden, ID 1 is shown.
     */
    private static boolean hideID(int ID)
    {
        if (ID <= 0)
            return true;
        else
            return false;
    }

    /**
     * Both null and the empty string count as absent.
     */
    private static boolean hideText(String text)
    {
        // The || short-circuits, so length() is called only on a non-null string. For example, ""
        // is hidden, while " " has length 1 and is shown.
        if (text == null || text.length() == 0)
            return true;
        else
            return false;
    }
}
