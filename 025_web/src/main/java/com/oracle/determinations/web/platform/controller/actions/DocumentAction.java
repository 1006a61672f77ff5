/*
 * Serves a document generated by the interview session as a binary response, either downloaded or
 * shown inline. getResource reads a document ID and a generate-XML flag from the first two
 * additional URI parameters and asks the session to generate the document. It turns engine
 * template and server exceptions into web errors, then picks a content-disposition header from the
 * flag and the result's MIME type. constructResourceURI writes the two parameters in the same
 * order, so a URI it builds can be read back by getResource.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationServerException;
import com.oracle.determinations.interview.engine.exceptions.MissingTemplateException;
import com.oracle.determinations.interview.engine.exceptions.NullTemplateException;
import com.oracle.determinations.interview.engine.screens.template.DocumentTemplate;
import com.oracle.determinations.interview.util.TypedInputStream;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;
import com.oracle.determinations.web.platform.exceptions.error.DocumentGenerationServerError;
import com.oracle.determinations.web.platform.exceptions.error.InvalidActionError;
import com.oracle.determinations.web.platform.exceptions.error.MissingTemplateError;
import com.oracle.determinations.web.platform.exceptions.error.NullTemplateError;
import com.oracle.determinations.web.platform.resources.BinaryResource;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

public final class DocumentAction extends Action
{                
	public static final String NAME = "document";
	
	/**
	 * Package-private, so instances come from code in this package, such as ActionRegistry, which
	 * maps the name "document" here.
	 */
	DocumentAction() {
            super();
        }
	
	/**
	 * @see com.oracle.determinations.web.platform.controller.actions.Action#getResource(SessionContext, URI)
	 */
	public Response getResource( SessionContext ctx, URI requestURI ) {
            Response response = null;
            ctx.getInterviewSession();
            // Both parameters are checked before any lookup, so a URI like .../document/letter1
            // with no flag fails here rather than later.
            if (!requestURI.hasAdditionalParameter(0) ) { 
                throw new WebDeterminationsException("Invalid documentControl generation URI missing documentControl ID."); }
            
            if (!requestURI.hasAdditionalParameter(1) ) { 
                throw new WebDeterminationsException("Invalid documentControl generation URI missing generateXml boolean."); }

            String documentID = requestURI.getAdditionalParameter(0);
            DocumentTemplate documentTemplate =ctx.getInterviewSession().getRulebase().getDocumentRegistry(ctx.getInterviewSession().getLocale()).getDocumentById(documentID);
            // Boolean.parseBoolean yields true only for "true" in any case, so "TRUE" gives true,
            // while "yes" or "1" gives false.
            boolean generateXml = Boolean.parseBoolean(requestURI.getAdditionalParameter(1)) ;

            TypedInputStream document;
            try {
                document = ctx.getInterviewSession().generateDocument(documentID, generateXml);
            } catch (NullTemplateException ex) {
                throw new NullTemplateError(ex.getDocumentName());
            } catch (DocumentGenerationServerException ex) {
                throw new DocumentGenerationServerError(ex.getServerUrl());
            } catch (MissingTemplateException ex) {
                throw new MissingTemplateError(ex.getDocumentName(), ex.getLocale());
            }
            DisplayBinaryResourceResponse resp = new DisplayBinaryResourceResponse(new BinaryResource(document.getMimeType(), document.getContent()));
            // XML output is always an attachment named after the template with ".xml" added; for
            // example, a template named Letter gives "attachment; filename=Letter.xml".
            if(generateXml){
                resp.setHeader("content-disposition", "attachment; filename="+documentTemplate.getName()+".xml");
            }
            else {
                // This is an exact match ignoring case, so a MIME type carrying parameters such as
                // a charset falls through to the attachment branch.
                if(document.getMimeType().equalsIgnoreCase("text/html")){
                    resp.setHeader("content-disposition", "inline; filename="+documentTemplate.getName()+".htm");
                } else {
                    // The configured extension is appended to the template name with no separator
                    // added, so any leading dot must come from the configuration.
                    String extension = ctx.getServletConfiguration().getExtensionType(document.getMimeType());
                    resp.setHeader("content-disposition", "attachment; filename="+documentTemplate.getName()+extension);
                }
            }
            return resp;
	}
	
	/**
	 * @see com.oracle.determinations.web.platform.controller.actions.Action#submit(SessionContext, URI, Map)
	 */
	public Response submit( SessionContext ctx, URI requestURI, Map parameterMap ) {
		// GET is the only supported use here; every submit throws InvalidActionError.
		throw new InvalidActionError(NAME,"can not submit to document action.");
	}
	
	/**
	 * @return Whether an active session as required. 
	 */
	public boolean requiresSession() 
	{
		return true;
	}

	/**
	 * Construct the URI path to this action.
	 * @param ctx The HaleyWebContext object for the current session.
	 * @return The URI path to this action.
	 */
	public static URI constructResourceURI( SessionContext ctx, String documentID, boolean generateXml )
	{
		// generateXml+"" becomes "true" or "false", the exact text parseBoolean reads back in
		// getResource; the document ID is additional parameter 0 and the flag is parameter 1.
		return new URI
		(
			NAME,
			ctx.getInterviewSession().getRulebase().getIdentifier(),
			ctx.getInterviewSession().getLocale(),
			ctx.getSecurityToken().getIdentifier(),
		    ctx.getCaseID(),
		    new String[] {documentID, generateXml+""}
		);
	}

}
