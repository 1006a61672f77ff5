package com.oracle.determinations.connector.plugin.webservice.service.v12_2_9;

import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_5.ActionWriter1225;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;

import java.util.List;
import java.util.Map;

/**
 * Save requests of service version 12.2.9: 12.2.9 added queries, and its save request keeps the
 * 12.2.5 form (tables, session attachments, audit reports) in the 12.2.9 namespaces.
 */
public final class ActionWriter1229 {

  private ActionWriter1229() {}

  public static String writeSaveRequest(AdapterContext context, InterviewSession session,
                                        List<InterviewAttachment> additionalSubmitFiles, Map<String, String> nsMap) {
    return ActionWriter1225.writeSaveRequest(context, session, additionalSubmitFiles, nsMap);
  }
}
