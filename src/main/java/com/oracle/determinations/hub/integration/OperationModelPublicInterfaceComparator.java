package com.oracle.determinations.hub.integration;

import com.oracle.determinations.connector.core.integration.mapping.OperationAttribute;
import com.oracle.determinations.connector.core.integration.mapping.OperationEntity;
import com.oracle.determinations.connector.core.integration.mapping.OperationModel;
import com.oracle.determinations.connector.core.integration.mapping.OperationProperty;
import com.oracle.determinations.connector.core.integration.mapping.OperationReference;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compares 2 {@link OperationModel}s but only compares a specific part of the operation models.<br/>
 * The only parts of the operation models that are compared are the request/response parts and only the actual parts of
 * the data model are compared.
 *
 */
public class OperationModelPublicInterfaceComparator
implements Comparator<OperationModel>
{
    private static final Logger log = LogManager.getLogger(OperationModelPublicInterfaceComparator.class);

    /**
     * The comparators return only these three values. String differences are reduced to them as
     * well, so callers can test the result against -1, 0 and 1.
     */
    private static final int LEFT_GREATER = 1;
    private static final int LEFT_LESSER = -1;
    private static final int EQUAL = 0;

    public OperationModelPublicInterfaceComparator()
    {
    }

    /**
     * Public interface aware compare of {@link OperationModel}s.<br/>
     * This means that only the request/response portions of the operation models are compared.
     * 
     * @param left the left operation model.
     * @param right the right operation model.
     * @return the result of comparison. If the left is less than the right, a negative number is returned.
     *         If the left is equal to the right then zero (0) is returned. If the left is greater than the
     *         right then a positive number is returned.
     */
    public int compare(OperationModel left, OperationModel right)
    {
        // Both models must be non-null because they are dereferenced right away. The order is:
        // request presence, then request contents, then response presence, then response contents.
        // The first difference found decides the result.
        log.debug("Comparing equality of public elements of operation models");
        // Having a request outranks everything about the response. A model with a request and no
        // response is still greater than one with no request but a response.
        if (left.hasRequest() && !right.hasRequest())
        {
            log.debug("Left side is greater as it has a request entity and the right side does not");
            return LEFT_GREATER;
        }
        if (right.hasRequest() && !left.hasRequest())
        {
            log.debug("Left side is lesser as it does not have a request entity but the right side does");
            return LEFT_LESSER;
        }
        if (left.hasRequest() && right.hasRequest())
        {
            // Response checks only run when both requests are absent, or both are present and
            // compare equal.
            int requestCompare = compare(left.getRequest(), right.getRequest());
            if (requestCompare != 0)
            {
                log.debug("Left and right both have requests, but the requests are not equal");
                return requestCompare;
            }
        }
        if (left.hasResponse() && !right.hasResponse())
        {
            log.debug("Left side is greater as it has a response entity and the right side does not");
            return LEFT_GREATER;
        }
        if (right.hasResponse() && !left.hasResponse())
        {
            log.debug("Left side is lesser as it does not have a response entity but the right side does");
            return LEFT_LESSER;
        }
        if (left.hasResponse() && right.hasResponse())
        {
            int responseCompare = compare(left.getResponse(), right.getResponse());
            if (responseCompare != 0)
            {
                log.debug("Left and right both have responses, but the responses are not equal");
                return responseCompare;
            }
        }
        return EQUAL;
    }

    /**
     * Public interface aware {@link OperationEntity} comparator.<br/>
     * This is recursive. If a property is also an entity then the properties of that entity
     * must also be equal.
     * 
     * @param left the left entity.
     * @param right the right entity.
     * @return the result of comparison.
     */
    public int compare(OperationEntity left, OperationEntity right)
    {
        // Entities are compared by name, then containment relationship name, then properties. The
        // first non-zero result is returned as it stands.
        int nameCompare = compare(left.getName(), right.getName());
        if (nameCompare != EQUAL)
        {
            log.debug("Entity names are not equal");
            return nameCompare;
        }
        int containmentCompare = compare(left.getContainmentRelationshipName(), right.getContainmentRelationshipName());
        if (containmentCompare != EQUAL)
        {
            log.debug("Entity containment names are not equal");
            return containmentCompare;
        }
        // The union of both sides' names is used so that a property present on only one side is
        // still found. HashSet iteration order is unspecified. When several properties differ,
        // which one decides the sign (and is logged) can vary between runs, but whether the result
        // is zero cannot.
        Set<String> propertyNames = new HashSet<String>();
        propertyNames.addAll(left.getPropertyNames());
        propertyNames.addAll(right.getPropertyNames());
        for (String propertyName : propertyNames)
        {
            OperationProperty leftProperty = left.getProperty(propertyName);
            OperationProperty rightProperty = right.getProperty(propertyName);
            if (leftProperty != null && rightProperty == null)
            {
                log.debug("Left entity is greater as it contains a property that the right entity does not: " + propertyName);
                return LEFT_GREATER;
            }
            if (leftProperty == null && rightProperty != null)
            {
                log.debug("Left entity is lesser as it does not contain a property from the right entity: " + propertyName);
                return LEFT_LESSER;
            }
            if (leftProperty != null && rightProperty != null)
            {
                // Properties both exist
                int propertyCompare = EQUAL;
                // When the two properties are of different kinds (for example an attribute against
                // a reference), the result is LEFT_GREATER whichever side holds which kind. There
                // a non-zero result means only that they differ, not an order.
                if (leftProperty instanceof OperationAttribute && rightProperty instanceof OperationAttribute)
                {
                    propertyCompare = compare((OperationAttribute) leftProperty, (OperationAttribute) rightProperty);
                }
                else if (leftProperty instanceof OperationReference && rightProperty instanceof OperationReference)
                {
                    propertyCompare = compare((OperationReference) leftProperty, (OperationReference) rightProperty);
                }
                else if (leftProperty instanceof OperationEntity && rightProperty instanceof OperationEntity)
                {
                    // Nested entities recurse, so the depth of the recursion follows the depth of
                    // entity nesting.
                    propertyCompare = compare((OperationEntity) leftProperty, (OperationEntity) rightProperty);
                }
                else
                {
                    log.debug("Left entity is greater as the properties are incompatible: " + propertyName);
                    propertyCompare = LEFT_GREATER; // Incompatible properties means the left is bigger.
                }
                if (propertyCompare != EQUAL)
                {
                    log.debug("Property is not equal: " + propertyName);
                    return propertyCompare;
                }
            }
        }
        return EQUAL;
    }

    /**
     * Comparator for {@link OperationReference}
     * 
     * @param left the left reference to compare.
     * @param right the right reference to compare.
     * @return the result of comparison.
     */
    public int compare(OperationReference left, OperationReference right)
    {
        // References are equal when name, target entity name and target containment name all
        // match.
        int nameCompare = compare(left.getName(), right.getName());
        if (nameCompare != EQUAL)
        {
            log.debug("Reference names are not equal");
            return nameCompare;
        }
        int entityCompare = compare(left.getTargetEntityName(), right.getTargetEntityName());
        if (entityCompare != EQUAL)
        {
            log.debug("Reference target entity names are not equal");
            return entityCompare;
        }
        int containmentCompare = compare(left.getTargetContainmentName(), right.getTargetContainmentName());
        if (containmentCompare != EQUAL)
        {
            log.debug("Reference target containment names are not equal");
            return containmentCompare;
        }
        return EQUAL;
    }

    /**
     * Comparator for {@link OperationAttribute}
     * 
     * @param left the left attribute to compare.
     * @param right the right attribute to compare.
     * @return the result of comparison.
     */
    public int compare(OperationAttribute left, OperationAttribute right)
    {
        // Attributes are equal when both name and attribute type match. Other attribute details
        // are not part of the comparison.
        int nameCompare = compare(left.getName(), right.getName());
        if (nameCompare != EQUAL)
        {
            log.debug("Attribute names are not equal");
            return nameCompare;
        }

        int typeCompare = compare(left.getAttributeType(), right.getAttributeType());
        if (typeCompare != EQUAL)
        {
            log.debug("Attribute types are not equal");
            return typeCompare;
        }
        return EQUAL;
    }

    /**
     * Compares two potentially null String values.
     * 
     * @param a the left string to compare.
     * @param b the right string to compare.
     * @return greater than 0 (0x1) if the left is greater than the right.
     *         zero (0) if the 2 strings are equal.
     *         less than zero if the left is less than the right.
     */
    public int compare(String a, String b)
    {
        // A null sorts before any non-null value, and two nulls are equal. For example,
        // compare(null, "a") is -1 and compare("a", null) is 1.
        if (a != null && b == null)
        {
            return LEFT_GREATER;
        }
        if (a == null && b != null)
        {
            return LEFT_LESSER;
        }
        if (a != null && b != null)
        {
            // String.compareTo is case-sensitive and works on UTF-16 code units. Its magnitude is
            // clamped: "abc" against "abd" gives -1 here, not the raw code-unit difference.
            int stringCompare = a.compareTo(b);
            if (stringCompare != 0)
            {
                return stringCompare > 0 ? LEFT_GREATER : LEFT_LESSER;
            }
        }
        return EQUAL;
    }
}
