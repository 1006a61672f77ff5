package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import java.io.Serializable;

/**
 * A file uploaded for an attachment or signature control, not yet stored in the session.
 */
public class WebInterviewFileUpload implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String fileName;
    private final byte[] data;
    private final String id;

    public WebInterviewFileUpload(String fileName, byte[] data, String id)
    {
        this.fileName = fileName;
        this.data = data;
        this.id = id;
    }

    public String getFileName()
    {
        return fileName;
    }

    public byte[] getData()
    {
        return data;
    }

    public String getId()
    {
        return id;
    }
}
