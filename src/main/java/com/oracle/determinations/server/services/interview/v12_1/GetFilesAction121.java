/*
 * Returns the binary content of requested session attachments and generated forms, base64-encoded,
 * in one SOAP response. It first indexes every uploaded file of each entity instance in the
 * interview session by id. It then reads attachment and form child elements in order, resolving
 * attachments from that index and asking the session to generate each form. The response is
 * written only after the whole request has been read, so an unknown id or element fails the
 * request before any output is produced.
 */
package com.oracle.determinations.server.services.interview.v12_1;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetFilesAction121 extends AbstractInterviewAction {

  public static final String NAME = "GetFiles";

  public GetFilesAction121(NativeService service) {
    super(service, NAME, getAction(service), "get-files");
  }

  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }

  protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
    XMLWalker xr = request.getPayload();
    xr.enterRequiredElement(getRequestElement());
    InterviewSession session = context.getInterviewSession();
    // make a map of UploadFiles in the session, keyed by id
    HashMap<String, UploadFile> attachmentsById = new HashMap<String, UploadFile>();
    // Walks each entity, each of its upload groups and each instance of that entity in the current
    // rule session. If two files share an id, the later one replaces the earlier in the map.
    for (Entity ent : session.getRulebase().getRulebase().getEntities()) {
      for (UploadGroup group : ent.getUploadGroups()) {
        for (EntityInstance inst : ent.getEntityInstances(session.getRuleSession())) {
          List<UploadFile> files = inst.getUploads(group);
          // An instance with no uploads for a group yields null, which is skipped.
          if (files != null) {
            for (UploadFile f : files) {
              attachmentsById.put(f.getId(), f);
            }
          }
        }
      }
    }
    // Two parallel lists hold ids and resolved objects at the same index, keeping request order.
    // An id repeated in the request is kept and emitted twice.
    ArrayList<String> fileIds = new ArrayList<String>();
    ArrayList<Object> fileOrResource = new ArrayList<Object>();
    String el;
    // The loop ends when no further child element exists. Each pass leaves the element it entered
    // so that the walker stays at the right depth.
    while ((el = xr.enterElement()) != null) {
      if (el.equals("attachment")) {
        String id = xr.getAttribute("id");
        try {
          UploadFile f = attachmentsById.get(id);
          if (f == null) {
            throw new InvalidRequestException("Attachment does not exist in the session: " + id);
          } else {
            fileIds.add(id);
            fileOrResource.add(f);
          }
        } catch (NumberFormatException ex) {
          throw new InvalidRequestException("Invalid attachment id: " + id);
        }
      }
      else if (el.equals("form")) {
        String id = xr.getAttribute("id");
        String type = xr.getAttribute("form-type");
        // The form id and form-type attributes go straight to the session, which builds the
        // document while the request is still being read.
        BufferedResource doc = session.generateDocument(id, type);
        fileIds.add(id);
        fileOrResource.add(doc);
      }
      else {
        // Any child other than attachment or form rejects the whole request.
        throw new InvalidRequestException("Invalid element: " + el);
      }
      xr.leaveElement();
    }
    xr.leaveElement();
    XMLStringBufferWriter xw = service.createResponseWriter();
    xw.openElement(getResponseElement());
    for (int i = 0; i < fileIds.size(); i++) {
      String id = fileIds.get(i);
      Object file = fileOrResource.get(i);
      // The object type picks the output element. An UploadFile becomes an attachment carrying its
      // raw bytes; anything else came from the form branch, so it is cast to BufferedResource.
      if (file instanceof UploadFile) {
        UploadFile attachment = (UploadFile)file;
        xw.openElement("attachment", new String[] {"id", "file-name"}, new String[] {id, attachment.getFileName()});
        // The attachment bytes are wrapped without copying and written as base64 text.
        xw.writeBase64Buffer(ByteBuffer.wrap(attachment.getData()));
        xw.closeElement("attachment");
      }
      else {
        BufferedResource doc = (BufferedResource)file;
        xw.openElement("form", new String[] {"id", "file-name"}, new String[] {id, doc.getFileName()});
        xw.writeBase64Buffer(doc.getContentAsBuffer());
        xw.closeElement("form");
      }
    }
    xw.closeElement(getResponseElement());
    return xw;
  }

  protected boolean requiresContext() {
    return true;
  }

  protected boolean updatesSession() {
    return false;
  }
}
