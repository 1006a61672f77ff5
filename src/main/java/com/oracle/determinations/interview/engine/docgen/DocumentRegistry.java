package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.interview.engine.InterviewRulebase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Container for all documents inside an InterviewRulebase.
 */
public final class DocumentRegistry {

  private String locale;
  /**
   * Keyed by DocumentTemplate.getId(); an id maps to at most one template.
   */
  private HashMap<String, DocumentTemplate> documentsById = new HashMap<String, DocumentTemplate>();

  /**
   * Creates a DocumentRegistry for the specified rulebase.
   *
   * @param rb The rulebase to which this document registry belongs
   */
  DocumentRegistry(InterviewRulebase rb, String locale) {
    this.locale = locale;
  }

  /**
   * Returns the base locale of this DocumentRegistry.
   *
   * @return The base locale of this DocumentRegistry
   */
  String getLocale() {
    return locale;
  }

  /**
   * Returns the DocumentTemplate object with the specified ID, or null if the
   * specified ID does not exist in this DocumentRegistry.
   *
   * @param id The ID to search for
   * @return DocumentTemplate object with the specified ID, or null
   */
  public DocumentTemplate getDocumentById(String id) {
    // Returns null for an unknown id.
    return documentsById.get(id);
  }

  /**
   * Returns true if the specified document ID appears in this document
   * registry; return false otherwise.
   *
   * @param id Potential document ID
   * @return True if this document registry contains the specified ID
   */
  public boolean hasDocument(String id) {
    return documentsById.containsKey(id);
  }

  /**
   * Returns an unmodifiable collection of the IDs of all document templates in this DocumentRegistry.
   *
   * @return Collection of document template IDs
   */
  public Collection<String> getAllDocumentIds() {
    // The returned views are read-only but not copies, so they reflect documents added later.
    return Collections.unmodifiableCollection(documentsById.keySet());
  }

  /**
   * Returns an unmodifiable collection of all document templates in this DocumentRegistry.
   * @return Collection of document templates
   */
  public Collection<DocumentTemplate> getAllDocuments() {
    return Collections.unmodifiableCollection(documentsById.values());
  }

  /**
   * Adds the provided DocumentTemplate object to this document registry. If
   * an existing DocumentTemplate in this registry has the same ID as the
   * provided DocumentTemplate, then the previous component will be
   * overwritten.
   *
   * @param document DocumentTemplate object to add to this registry
   */
  public void addDocument(DocumentTemplate document) {
    // A duplicate id replaces the earlier template and logs a warning instead of failing.
    if (documentsById.containsKey(document.getId())) {
      logger.warn("A document with id '" + document.getId() + "' already exists but has been overwritten.");
    }
    documentsById.put(document.getId(), document);
  }

  private static final Logger logger = LogManager.getLogger(DocumentRegistry.class);
}
