package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * What one submit saves to service cloud: the batch of create, update and load-after-submit
 * messages built from the session's data (inferred values included) and its files, the contact
 * e-mail addresses among them, and the aliases under which the loaded-back values are queried.
 */
public class SaveModel
{
    private final ConnectorContext context;
    private final Rulebase rulebase;
    private final HashMap<String, String> opaAttrToAlias = new HashMap<String, String>();
    private final SoapWriter writer;
    private final String batchRequest;

    public SaveModel(ConnectorContext context, InterviewSession session, List<InterviewAttachment> fileAttachments)
    {
        this.context = context;
        this.rulebase = session.getRulebase().getRulebase();
        this.writer = new SoapWriter(context, opaAttrToAlias);
        try
        {
            this.batchRequest = writer.writeSoap(session, fileAttachments);
        }
        catch (IOException ex)
        {
            throw new ServiceCloudConnectorError(ServiceCloudConnectorError.INTERNAL_ERROR, "Can not write the save request: " + ex.getMessage(), ex);
        }
    }

    public ConnectorContext getContext()
    {
        return context;
    }

    Rulebase getRulebase()
    {
        return rulebase;
    }

    HashMap<String, String> getOpaAttrToAlias()
    {
        return opaAttrToAlias;
    }

    SoapWriter getWriter()
    {
        return writer;
    }

    String getBatchRequest()
    {
        return batchRequest;
    }

    /** Whether the data saves contact e-mail addresses, which must not be in use by other contacts. */
    public boolean hasEmailMapped()
    {
        return writer.hasEmailMapped();
    }

    /**
     * The records to destroy after the save; this model deletes no records, so null.
     */
    public List<Object> getDeletableObjects()
    {
        return null;
    }
}
