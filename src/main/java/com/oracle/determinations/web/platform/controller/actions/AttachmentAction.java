/*
 * Serves one uploaded file from the interview session as a binary response. The request URI must
 * carry four extra parameters: the two parts of the entity instance identifier, the upload group
 * name and the file id. Each is resolved against the session in turn, and a failure at any step
 * throws an error that Action turns into an error response. Submitting is refused, the session is
 * not written back, and CORS headers are always sent.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidActionError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.v2_0.controller.responses.CacheControl;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.util.List;

public class AttachmentAction extends Action {

	public static final String NAME = "attachment";

	AttachmentAction(SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request) {
		super(contextCache, servletCtx, request);
	}

	@Override
	public Response doGetResource() {

		final URI uri = request.getInterviewRequestURI();
		
		// Exactly four parameters are required; three or five both give a 404.
		if (uri.getAdditionalParams() == null || uri.getAdditionalParams().length != 4)
			throw new FourOhFourError("Invalid URL.");
		
		final InterviewSession session = context.getInterviewSession();
		
		final InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(uri.getAdditionalParameter(0), uri.getAdditionalParameter(1));
		
		// Looks up the entity instance in the current session from the first two parameters.
		final EntityInstance inst = ident.findEntityInstance(session);
		
		if (inst == null)
			throw new InvalidRequestError("Entity instance", ident.toString());
		
		final UploadGroup group = inst.getEntity().getUploadGroup(uri.getAdditionalParameter(2));
		
		if (group == null)
			throw new InvalidRequestError("Upload group", uri.getAdditionalParameter(2));
		
		final String id = uri.getAdditionalParameter(3);
		
		final List<UploadFile> files = inst.getUploads(group);
		
		// A group with no uploads, or with no file whose id matches, falls through to the
		// InvalidRequestError below; the first match is returned with caching disabled.
		if (files != null)
			for (UploadFile f : files)
				if (f.getId().equals(id))
					return new DisplayBinaryResourceResponse(new BufferedResource(f.getData(), f.getFileName()), CacheControl.NO_CACHE_NO_STORE);
		
		throw new InvalidRequestError("attachment id", id);
	}

	@Override
	public Response doSubmit() {
		throw new InvalidActionError("attachment", "can not submit to attachment action.");
	}

	@Override
	public boolean mutatesSession() {
		return false;
	}

	@Override
	public boolean sendCORSHeaders() { return true; }
}
