package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The attachment control of the HTML form interview. Its files are uploaded in the form field named
 * after the control; a stored file is removed with the field DELETE_&lt;control id&gt;_&lt;file id&gt;.
 */
public final class AttachmentControl
{
    public static final String DELETE_PREFIX = "DELETE_";

    private AttachmentControl()
    {
    }

    /**
     * Collects the files uploaded for the control into newFiles and the ids of the stored files to
     * remove into deleteIds.
     */
    public static void getAttachmentUpdates(AttachmentInterviewControl ctrl, Map<String, String> parameterMap,
                                            Map<String, List<WebInterviewFileUpload>> uploads,
                                            List<WebInterviewFileUpload> newFiles, Set<String> deleteIds)
    {
        List<WebInterviewFileUpload> files = uploads.get(ctrl.getId());
        if (files != null)
        {
            for (WebInterviewFileUpload f : files)
            {
                // an empty file field is posted with no name and no data
                if (f.getData() != null && (f.getData().length > 0 || f.getFileName().length() > 0))
                    newFiles.add(f);
            }
        }
        String prefix = DELETE_PREFIX + ctrl.getId() + "_";
        for (Map.Entry<String, String> entry : parameterMap.entrySet())
        {
            if (entry.getKey().startsWith(prefix) && !"false".equals(entry.getValue()))
                deleteIds.add(entry.getKey().substring(prefix.length()));
        }
    }
}
