/*
 * Keeps document templates by id for a rulebase and locale given at construction. addDocument
 * stores a template under its id; if that id is already present, it logs a warning and replaces
 * the earlier template. getDocumentById returns null for an id that was never added.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.interview.engine.InterviewRulebase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.apache.log4j.Logger;

public final class DocumentRegistry {

    private InterviewRulebase rb;
    private HashMap documentsById = new HashMap(); //document id --> DocumentTemplate
    private String locale;

    private static final Logger logger = Logger.getLogger(DocumentRegistry.class);

    DocumentRegistry(InterviewRulebase rb, String locale) {
        this.locale = locale;
        this.rb = rb;
    }

    String getLocale() {
        return locale;
    }

    public DocumentTemplate getDocumentById(String id) {
        return (DocumentTemplate) documentsById.get(id);
    }

    /**
     * A read-only view over the stored templates, so it reflects documents added later. Iteration
     * order follows the HashMap and is not insertion order.
     */
    public Collection getAllDocuments() {
        return Collections.unmodifiableCollection(documentsById.values());
    }
    
    void addDocument(DocumentTemplate document) {
        if (documentsById.containsKey(document.getId())) {
            logger.warn("A document with id '" + document.getId() + "' already exists but has been overwritten.");
        }
        documentsById.put(document.getId(), document);
    }
}
