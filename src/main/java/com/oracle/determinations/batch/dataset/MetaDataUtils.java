package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.Rulebase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility library supporting Metadata Builders.
 *
 */
public class MetaDataUtils {

    /**
     * Protected rather than private, so subclasses can still extend this static-only class.
     */
    protected MetaDataUtils() { }

    /**
     * Identify all the many-to-many relationship entities in the configuration.
     *
     * We do this by checking for documents in the collection which do not exist as entities in the rulebase and which are
     * named to match the name of a relationship in the rulebase for which the relationship type is MANY_TO_MANY.
     *
     * @param rulebase the rulebase used to determine many-to-many relationships
     * @param documentSet a set of document names found in the mapping file
     *
     * @return the list of many-to-many relationships in the rulebase
     */
    public static List<Relationship> findManyToManyRelationships(Rulebase rulebase, Set<String> documentSet) {
        List<Relationship> foundManyToManyRelationships = new ArrayList<Relationship>();

        // Entity names take precedence. A document named like both an entity and a many-to-many
        // relationship is not treated as a link. Every matching relationship is added, so equal
        // names in the rulebase produce several entries.
        for (String name : documentSet) { // consider each document in turn
            Entity entity = rulebase.getEntity(name);

            // only a document that is not an entity could be a many-to-many link
            if (entity == null) {
                for (Iterator iter = rulebase.getRelationships().iterator(); iter.hasNext();) {
                    Relationship rel = (Relationship) iter.next();
                    if ((rel.getRelationshipType() == RelationshipType.MANY_TO_MANY) && rel.getName().equals(name)) {
                        foundManyToManyRelationships.add(rel);
                    }
                }
            }
        }

        return foundManyToManyRelationships;
    }

    /**
     * For a given relationship, returns true if the mapping has defined a foreign key for it. Foreign keys can be provided
     * using the name of a relationship on the model or the class name of the contained entity in a containment
     * relationship.
     *
     * @param rel the relationship to check for definition as a foreign key with a proposed field name in the input data set.
     * @param field the proposed name of the foreign key.
     * @return true if it is a relationship match for the columns field
     */
    public static boolean isRelationshipMatchForColField(Relationship rel, String field) {
        boolean matched = false;

        // A field matches the target entity name only for containment relationships. It matches
        // the relationship name for any relationship. Both comparisons are exact and
        // case-sensitive.
        if (rel.isContainmentRelationship()) {
            if (rel.getTargetEntity().getName().equals(field)) {
                matched = true;
            }
        }

        if (rel.getName().equals(field)) {
            matched = true;
        }

        return matched;
    }

    /**
     * removes the output delimiter from the string, assuming the string starts
     * and ends with the delimiter.
     */
    public static String removeOutputDelimiter(String outputField) {
        // The first and last characters are dropped without checking them: "(total)" gives
        // "total". Strings shorter than two characters throw StringIndexOutOfBoundsException.
        return outputField.substring(1, outputField.length() - 1);
    }

    /**
     * checks whether or not the passed column field string is enclosed in the output field delimiters.
     */
    public static boolean isOutputField(String outputField) {
        boolean isOutputField = false;

        // "()" also qualifies, giving an empty name once the delimiters are removed.
        if (outputField.startsWith("(") && outputField.endsWith(")")) {
            isOutputField = true;
        }

        return isOutputField;
    }
    
}
