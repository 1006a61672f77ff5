/*
 * Generates a document from the interview session and returns it as a binary response with a
 * content-disposition header. The request URI supplies the document id, type, disposition and file
 * name as required parameters, plus an optional entity instance name. The session's
 * generateDocument builds the content, and the header's file name is the requested name plus the
 * extension of the generated file. Submitting is refused.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.web.common.exceptions.error.DocumentGenerationError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidActionError;
import com.oracle.determinations.interview.web.v2_0.controller.responses.CacheControl;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;
import com.w3c.encoding.URLUTF8Encoder;

public final class DocumentAction extends Action {
	
	public static final String NAME = "document";

	public DocumentAction(SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request) {
		super(contextCache, servletCtx, request);
	}

	@Override
	public Response doGetResource() {
		final URI uri = request.getInterviewRequestURI();

		// The first four parameters are checked in order, so the error names the first one
		// missing; the fifth, the entity instance name, is not checked.
		if (!uri.hasAdditionalParameter(0))
			throw new WebInterviewException("Invalid documentControl generation URI missing documentControl ID.");

		if (!uri.hasAdditionalParameter(1))
			throw new WebInterviewException("Invalid documentControl generation URI missing document type.");

		if (!uri.hasAdditionalParameter(2))
			throw new WebInterviewException("Invalid documentControl generation URI missing document disposition.");

		if (!uri.hasAdditionalParameter(3))
			throw new WebInterviewException("Invalid documentControl generation URI missing document filename.");

		final String documentID = uri.getAdditionalParameter(0);
		final String documentType = uri.getAdditionalParameter(1);
		final String documentDisposition = uri.getAdditionalParameter(2);
		final String documentFileName = uri.getAdditionalParameter(3);
		final String entityInstanceName = uri.getAdditionalParameter(4);

		final BufferedResource document;

		try {
			document = context.getInterviewSession().generateDocument(
					documentID,
					documentType,
					DocGenUtils.toEntityInstance(entityInstanceName, context.getInterviewSession()));
		} catch (DocumentGenerationException ex) {
			// Generation failures are rethrown as DocumentGenerationError carrying the document
			// id, which Action renders as an error response.
			throw new DocumentGenerationError(documentID, ex.getMessage(), ex);
		}

		final DisplayBinaryResourceResponse resp = new DisplayBinaryResourceResponse(document, CacheControl.NO_CACHE_NO_STORE);
		
		final String docName = document.getFileName();
		// The extension starts at the last dot of the generated file's name, so report.pdf gives
		// .pdf and archive.tar.gz gives .gz.
		final String extension = docName.substring(docName.lastIndexOf('.'));
		
		// Only "Download", in any letter case, marks the file as an attachment to save; every
		// other value shows it inline.
		final String dispositionType = documentDisposition.equalsIgnoreCase("Download") ?
				"attachment" : "inline";
		
		// The name is sent in the UTF-8 filename* form, with any "+" in the encoded result
		// rewritten as %20. For example, disposition Download, requested name annual and generated
		// file x.pdf give attachment; filename*=UTF-8''annual.pdf.
		resp.setHeader("content-disposition", 
				dispositionType+"; filename*=UTF-8''"+URLUTF8Encoder.encode(documentFileName+extension).replace("+", "%20"));
		return resp;
	}

	@Override
	public Response doSubmit() {
		throw new InvalidActionError(DocumentAction.NAME, "can not submit to document action.");
	}
}
