package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.engine.Rulebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The messages of the batch requests sent for a save, in order (one list per batch request item),
 * so the response items can be matched to them.
 */
public class SentMessages
{
    private final List<List<SoapWriter.BatchMessageType>> messages = new ArrayList<List<SoapWriter.BatchMessageType>>();
    private SaveModel model;

    /** Records the messages of the model's batch request. */
    void sent(SaveModel model)
    {
        this.model = model;
        messages.clear();
        messages.addAll(model.getWriter().getSentMessages());
    }

    public List<List<SoapWriter.BatchMessageType>> getMessages()
    {
        return messages;
    }

    SaveModel getModel()
    {
        return model;
    }

    Rulebase getRulebase()
    {
        return model.getRulebase();
    }

    HashMap<String, String> getOpaAttrToAlias()
    {
        return model.getOpaAttrToAlias();
    }
}
