/*
 * Returns the bytes of the attachments and generated forms a request asks for, each encoded as
 * Base64 in the response. First it indexes every upload in the session by id, scanning each
 * entity's upload groups across all of that entity's instances. Then it walks the request's
 * attachment and form children in order, looking attachments up in that index and generating forms
 * on demand. Two parallel lists keep ids aligned with their files, so the response follows the
 * request order. An unknown child element or attachment id rejects the whole request before
 * anything is written.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetFilesAction1225 extends AbstractInterviewAction
{
    public static final String NAME = "GetFiles";

    public GetFilesAction1225(final NativeService service)
    {
        super(service, NAME, getAction(service), "get-files");
    }

    public static String getAction(final NativeService parent)
    {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }
    
    @Override
    protected XMLStringBufferWriter doProcessRequest(final SOAPServiceRequest request)
    {
        XMLWalker xr = request.getPayload();
        xr.enterRequiredElement(getRequestElement());
        InterviewSession session = context.getInterviewSession();
        // The index is rebuilt on every call. If two uploads share an id, the one scanned later
        // replaces the earlier one.
        HashMap<String, UploadFile> attachmentsById = new HashMap<String, UploadFile>();
        for (Entity ent: session.getRulebase().getRulebase().getEntities())
        {
            for (UploadGroup group: ent.getUploadGroups())
            {
                for (EntityInstance inst: ent.getEntityInstances(session.getRuleSession()))
                {
                    List<UploadFile> files = inst.getUploads(group);
                    // A null upload list for an instance is skipped.
                    if (files != null)
                    {
                        for (UploadFile f: files)
                            attachmentsById.put(f.getId(), f);
                    }
                }
            }
        }
        
        // Index i in both lists refers to the same requested item. fileOrResource holds either an
        // UploadFile or a BufferedResource.
        ArrayList<String> fileIds = new ArrayList<String>();
        ArrayList<Object> fileOrResource = new ArrayList<Object>();
        String el;
        while ((el = xr.enterElement()) != null)
        {
            if (el.equals("attachment"))
            {
                String id = xr.getAttribute("id");
                try
                {
                    UploadFile f = attachmentsById.get(id);
                    // An id that is not in the index fails the request.
                    if (f == null)
                        throw new InvalidRequestException("Attachment does not exist in the session: " + id);
                    fileIds.add(id);
                    fileOrResource.add(f);
                }
                catch (NumberFormatException ex)
                {
                    throw new InvalidRequestException("Invalid attachment id: " + id);
                }
            }
            else if (el.equals("form"))
            {
                String id = xr.getAttribute("id");
                String type = xr.getAttribute("form-type");
                // Forms are generated against the global entity instance from the requested id and
                // form type. The id is echoed back in the response.
                BufferedResource doc = session.generateDocument(id, type, session.getRuleSession().getGlobalEntityInstance());
                fileIds.add(id);
                fileOrResource.add(doc);
            }
            else
                throw new InvalidRequestException("Invalid element: " + el);

            // Each child is left before the next enterElement call, so the walker stays at the
            // level of the siblings.
            xr.leaveElement();
        }
        xr.leaveElement();
        
        XMLStringBufferWriter xw = service.createResponseWriter();
        xw.openElement(this.getResponseElement());
        for (int i = 0; i < fileIds.size(); i++)
        {
            String id = fileIds.get(i);
            Object file = fileOrResource.get(i);
            // Only UploadFile and BufferedResource are ever added to the list, so anything that is
            // not an upload can be cast to a resource. Both become elements with id and file-name
            // attributes, and their content is written as Base64.
            if (file instanceof UploadFile)
            {
                UploadFile attachment = (UploadFile)file;
                xw.openElement("attachment", new String[] {"id", "file-name"}, new String[] {id, attachment.getFileName()});
                xw.writeBase64Buffer(ByteBuffer.wrap(attachment.getData()));
                xw.closeElement("attachment");
            }
            else
            {
                BufferedResource doc = (BufferedResource)file;
                xw.openElement("form", new String[] {"id", "file-name"}, new String[] {id, doc.getFileName()});
                xw.writeBase64Buffer(doc.getContentAsBuffer());
                xw.closeElement("form");
            }
        }
        xw.closeElement(this.getResponseElement());
        return xw;
    }

    /**
     * A context is required because the session is read both for uploads and for document
     * generation.
     */
    @Override
    protected boolean requiresContext()
    {
        return true;
    }

    @Override
    protected boolean updatesSession()
    {
        return false;
    }

}
