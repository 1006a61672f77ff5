package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.DocumentControlTemplate;

/**
 * An element on an Interview Screen that initiates document creation.
 *
 */
public final class DocumentInterviewControl extends LocalAbstractActionInterviewControl {

	private String documentId;
	private boolean generateXml;

	/**
	 * Runs the base initialisation first, then copies the document settings from the template.
	 * Until this runs, the getters return null and false.
	 */
	void doAdditionalInitialisation() {
		super.doAdditionalInitialisation();
		// The cast requires this control to be built from a DocumentControlTemplate; any other
		// template type throws ClassCastException.
		DocumentControlTemplate ctrl = (DocumentControlTemplate)super.getControlTemplate();
		documentId = ctrl.getDocumentId();
		generateXml = ctrl.getGenerateXml();
	}

	/**
	 * Retrieves the associated document ID.
	 * @return the id of the document to be generated using this control
	 */
	public String getDocumentId() { return documentId; }

	/**
	 * Returns whether an XML result should also be generated for this Document.
	 * @return true if XML result should be generated
	 */
	public boolean getGenerateXml() { return generateXml; }

	/** The output type (control property "document-type", default "pdf"). */
	public String getDocumentType() { return (String) controlTemplate.getControlProperty("document-type", "pdf"); }

	/** How the document is delivered (control property "document-disposition", default "attachment"). */
	public String getDocumentDisposition() { return (String) controlTemplate.getControlProperty("document-disposition", "attachment"); }

	/** The file name of the document (control property "document-file-name"), or null. */
	public String getDocumentFileName() { return (String) controlTemplate.getControlProperty("document-file-name", null); }
}
