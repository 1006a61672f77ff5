package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * InterviewDefinition holds the JSON definition of an interview, with its rows, goals and the controls within the
 * rows, and applies change, insert and delete transactions to it. Every object is indexed by its uid.
 */
public class InterviewDefinition {

    JSONObject definition;

    /**
     * table of all objects defined in this document indexed by UID
     */
    private Map<String, JSONObject> uidLookup = new HashMap<>();

    public InterviewDefinition(JSONObject definition) {
        this.definition = definition;

        // Throws if any indexed object lacks a uid or if two of them share a uid.
        reindex();
    }

    /**
     * Rebuild index of all objects defined within the master document
     */
    private void reindex() {

        // Clearing first is required, because otherwise every uid already in the table would be
        // reported as a duplicate.
        this.uidLookup.clear();

        JSONArray rows = this.definition.getJSONArray("rows");
        JSONArray goals = this.definition.getJSONArray("goals");

        // (Re)insert all objects
        indexObject(this.definition);
        // Only the document, its rows, its goals and the controls of each row are indexed. Objects
        // nested elsewhere cannot be the target of a transaction.
        indexCollection(rows);
        indexCollection(goals);

        for (int idx = 0; idx < rows.length(); idx++) {
            JSONObject row = rows.getJSONObject(idx);
            indexCollection(row.getJSONArray("controls"));
        }
    }

    /**
     * Insert an object in the uid/object table; object must provide a uid property
     *
     * @param obj object to index
     */
    private void indexObject(JSONObject obj) {

        String uid = obj.getString("uid");

        if (has(uid)) {
            throw new IllegalArgumentException("Duplicate uid");
        }

        this.uidLookup.put(obj.getString("uid"), obj);
    }

    /**
     * Insert collection of objects in the uid/object table, each of which provide a uid property
     *
     * @param collection objects to index
     */
    private void indexCollection(JSONArray collection) {

        for (int idx = 0; idx < collection.length(); idx++) {
            indexObject(collection.getJSONObject(idx));
        }
    }

    /**
     * Lookup object by uid, throw exception if nothing found
     *
     * @param uid uid of the object
     * @return the object with that uid
     */
    JSONObject lookup(String uid) {

        JSONObject obj = this.uidLookup.get(uid);

        if (obj == null) {
            throw new IllegalArgumentException("Unknown object uid");
        }

        return obj;
    }

    boolean has(String uid) {

        return this.uidLookup.containsKey(uid);
    }

    /**
     * Optional value version of lookup, return null if uid is null
     *
     * @param uid uid of the object, or null
     * @return the object with that uid, or null
     */
    private JSONObject optLookup(String uid) {

        if (uid == null) {
            return null;
        }

        return lookup(uid);
    }

    /**
     * Apply property modifications to the supplied object
     *
     * @param item           target of the operation
     * @param properties JSONObject whose items map property names onto values
     */
    private void applyChange(JSONObject item, JSONObject properties) {

        for (String key : properties.keySet()) {
            // A shallow merge. Keys not named in properties keep their values, and each named key
            // is overwritten with the new value.
            item.put(key, properties.get(key));
        }
    }

    /**
     * Insert the specified object into a collection owned by a specific parent object; if referencePosition
     * identifies an object in that array, the supplied item is inserted immediately before it, otherwise it is
     * appended.
     *
     * @param container              object who owns the collection into which item is being inserted
     * @param field              key identifying the collection within container
     * @param item               value to be inserted
     * @param referencePosition determines where in a JSONArray the insertion is to be made
     */
    private void applyInsert(JSONObject container, String field, JSONObject item, JSONObject referencePosition) {

        JSONArray collection = container.getJSONArray(field);

        if (referencePosition != null) {

            // insert
            int index = collection.indexOf(referencePosition);

            if (index < 0) {
                throw new IllegalArgumentException("Invalid insertion position");
            }

            // Insert item in the collection at the position of the reference object
            collection.splice(index, 0, item);
        } else {

            // append
            collection.put(item);
        }

        // Index newly inserted items; if that fails, take the item out again and restore the index
        try {
            this.reindex();
        } catch (RuntimeException e) {
            collection.splice(collection.indexOf(item), 1);
            this.reindex();
            throw e;
        }
    }

    /**
     * Remove an item from the specified collection. The collection must contain the item, otherwise an exception is
     * thrown.
     *
     * @param container object which owns the collection
     * @param field     key which identifies collection within container
     * @param item      object which is to be deleted
     */
    private void applyDelete(JSONObject container, String field, JSONObject item) {

        JSONArray collection = container.getJSONArray(field);

        int index = collection.indexOf(item);

        if (index < 0) {
            throw new IllegalArgumentException("Object not a member of collection");
        }

        // delete item in place
        collection.splice(index, 1);

        // Reindex remaining items
        this.reindex();
    }

    /**
     * Expected shapes are "change" with uid and properties, "insert" with container, field, item
     * and an optional "before" uid, and "delete" with container, field and uid. Any other action
     * throws.
     */
    public void applyTransaction(JSONObject transaction, String user) {

        switch (transaction.getString("action")) {

            case "change":
                applyChange(lookup(transaction.getString("uid")), transaction.getJSONObject("properties"));
                break;

            case "insert":
                applyInsert(lookup(transaction.getString("container")),
                            transaction.getString("field"),
                            transaction.getJSONObject("item"),
                            optLookup(transaction.optString("before", null)));
                break;


            case "delete":
                applyDelete(lookup(transaction.getString("container")),
                            transaction.getString("field"),
                            lookup(transaction.getString("uid")));
                break;

            default:
                throw new IllegalArgumentException("Unknown transaction type");
        }
    }
}
