/*
 * Builds the SOAP batch request that saves interview data to the CRM and records the type of every
 * message it writes, grouped by batch request item, so the response parser can walk the reply in
 * step. The main writeSoap opens the Batch element, then doWriteSoap writes the identity and
 * output objects, the load-after-submit queries and destroys for loaded instances not processed,
 * and closes the last open item before the Batch is closed. addSentMessageAndOpen holds the shared
 * state that decides when a new BatchRequestItem starts. Contact email addresses gathered through
 * addContactEmailAddress feed writeEmailDuplicationCheck, which reuses and clears the same buffer,
 * so the save request string must be taken first.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.model.QueryField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SoapWriter
{
    // Maximum number of messages written into a single batch request item.
    private static final int MAX_BATCH_LIST_SIZE = 1000;

    /**
     * One inner list per BatchRequestItem in write order, each holding the message types written
     * into that item; SoapParser reads this same list.
     */
    private final List<List<BatchMessageType>> m_SentBatchMessages;

    private ConnectorContext m_Context;
    private AdapterMapping m_IdentityOutputMapping;
    private AdapterMapping m_OutputMapping;
    private Set<String> m_ProcessedEntityInstances;
    private StringBuffer m_Buffer;
    private XMLStringBufferWriter m_Writer;
    
    private HashMap<String,String> m_opaAttrToAlias;
    
    //These vars are used to keep track of last batch item written. The following members are used for batch writing
    private List<BatchMessageType> m_LastBatchMessageList = null;  //Tracks aggregate sets of batch messages
    /**
     * Type of the currently open batch item; null until the first item opens, and used to close
     * that item with the right message element.
     */
    private BatchMessageType m_LastBatchMessageType = null;

    public enum AddressType {
        Primary,
        Alternate1,
        Alternate2,
        None
    }

    public enum BatchMessageType
    {
        CREATE,
        UPDATE,
        DESTROY,
        LOAD_AFTER_SUBMIT
    }
    
    
    /**
     * Every non-empty address seen in this save, used to reject duplicates within it; a non-null
     * value is what hasEmailMapped reports.
     */
    private HashSet<String> m_AllContactEmailAddresses = null;
    /**
     * Addresses of contacts without a database id; created on the first such call even if the
     * address is empty.
     */
    private HashSet<String> m_NewContactEmailAddresses = null;
    /**
     * Keyed by contact id, collecting the primary and alternate addresses being set on existing
     * contacts.
     */
    private HashMap<String, EmailUpdateSet> m_UpdatedContactEmailsMap = null;
    
    /**
     * The update sets that got statements in the duplication query, in query order, so the parser
     * can read their tables in step.
     */
    private List<EmailUpdateSet> m_QueriedEmailSets;

    class EmailUpdateSet {
        String primaryEmail;
        String altEmail1;
        String altEmail2;

        /**
         * True when at least one of the three addresses is non-null and non-empty; sets failing
         * this get no duplication statements.
         */
        boolean containsEmails() {
            return ((primaryEmail != null && !primaryEmail.equals("")) || (altEmail1 != null && !altEmail1.equals("")) || (altEmail2 != null && !altEmail2.equals("")));
        }
    }

    /**
     * The batch request that saves the model, recording its messages in sentMessages.
     */
    public static String writeSoap(ConnectorContext context, SaveModel model, SentMessages sentMessages)
    {
        // Records the model's messages before returning its request, so a parser built from
        // sentMessages matches this request.
        sentMessages.sent(model);
        return model.getBatchRequest();
    }

    /**
     * Writes the batch request items that save the model into an open batch, recording their
     * messages in sentMessages.
     */
    public static void writeBatchItems(ConnectorContext context, SaveModel model, SentMessages sentMessages, XMLStringBufferWriter writer)
    {
        sentMessages.sent(model);
        String request = model.getBatchRequest();
        // Takes the text after the first "<Batch...>" opening tag up to the last "</Batch>", so
        // "<Batch xmlns=...><BatchRequestItem>..</BatchRequestItem></Batch>" yields only the items
        // to embed in another batch.
        int start = request.indexOf('>', request.indexOf("<Batch")) + 1;
        int end = request.lastIndexOf("</Batch>");
        writer.rawWrite(request.substring(start, end));
    }

    /**
     * The batch requests that destroy the model's deletable records, none when it has none.
     */
    public static List<String> writeDeleteRowsSoapRequests(ConnectorContext context, SaveModel model, SentMessages sentMessages)
    {
        return new ArrayList<String>();
    }

    public SoapWriter(ConnectorContext context, HashMap<String, String> opaAttrToAlias)
    {
        m_Context = context;
        m_IdentityOutputMapping = m_Context.getConnectorMapping().getIdentityOutputMapping();
        m_OutputMapping = m_Context.getConnectorMapping().getOutputMapping();
        m_ProcessedEntityInstances = new HashSet<String>();
        this.m_opaAttrToAlias = opaAttrToAlias;
        m_SentBatchMessages = new ArrayList<List<BatchMessageType>>();
        m_Buffer = new StringBuffer();
        // All XML written through m_Writer lands in m_Buffer, which every method returning a
        // string reads.
        m_Writer = new XMLStringBufferWriter(m_Buffer, false);
    }

    public List<List<BatchMessageType>> getSentMessages() {
        return m_SentBatchMessages;
    }

    public Set<String> getProcessedEntityInstances()
    {
        return m_ProcessedEntityInstances;
    }

    public void addProcessedEntityInstance(String entityInstanceName)
    {
        m_ProcessedEntityInstances.add(entityInstanceName);
    }
    
    public ConnectorContext getContext()
    {
        return m_Context;
    }
    
    public boolean hasEmailMapped() {
        return m_AllContactEmailAddresses != null;
    }
    
    public boolean hasNewContactEmails() {
        return m_NewContactEmailAddresses != null;
    }

    public List<EmailUpdateSet> getQueriedEmailsSets() {
        return m_QueriedEmailSets;
    }

    /**
     * A null address is ignored; an empty one is never added to the sets, so several empty
     * addresses never conflict.
     */
    public void addContactEmailAddress(String contactId, AddressType type, String address) {

        if (address == null) {
            return;
        }

        if (m_AllContactEmailAddresses == null) {
            m_AllContactEmailAddresses = new HashSet<String>(3);
        }

        // An address given twice in one save, on any contact or type, fails immediately.
        if (m_AllContactEmailAddresses.contains(address)) {
            throw new ContactSaveError("An email address supplied is already in use.");
        }

        if (!address.equals("")) {
            m_AllContactEmailAddresses.add(address);
        }

        if (contactId == null) {
            if (m_NewContactEmailAddresses == null) {
                m_NewContactEmailAddresses = new HashSet<String>(3);
            }

            if (!address.equals("")) {
                m_NewContactEmailAddresses.add(address);
            }
        }
        else {
            if (m_UpdatedContactEmailsMap == null) {
                m_UpdatedContactEmailsMap = new HashMap<String, EmailUpdateSet>(1);
            }

            EmailUpdateSet updateSet;
            if ((updateSet = m_UpdatedContactEmailsMap.get(contactId)) == null) {
                m_UpdatedContactEmailsMap.put(contactId, updateSet = new EmailUpdateSet());
            }

            if (type == AddressType.Primary) {
                updateSet.primaryEmail = address;
            }
            else if (type == AddressType.Alternate1) {
                updateSet.altEmail1 = address;
            }
            else if (type == AddressType.Alternate2) {
                updateSet.altEmail2 = address;
            }
        }
    }

    public String writeSoap(InterviewUserData userData, Rulebase rulebase, List<InterviewAttachment> files) throws IOException {
        // The Batch element must open before any batch item and close after doWriteSoap has closed
        // the last one.
        openSoapBatch();
        doWriteSoap(userData, rulebase, files);
        closeSoapBatch();
        return m_Buffer.toString();
    }
    
    public String doWriteSoap(InterviewUserData userData, Rulebase rulebase, List<InterviewAttachment> files) throws IOException {
        InterviewEntityInstance globalInstance = userData.getGlobalInstance();
        // A known identity id means the identity object is updated; without one it is created.
        String identityDatabaseId = m_Context.getIdentityDatabaseId() == null ? null : m_Context.getIdentityDatabaseId().toString();
        // An output id is used only when the output save type is UPDATE; every other type leaves
        // it null so the output object is created.
        String outputDatabaseId = m_Context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.UPDATE ? m_Context.getPreseedId().toString() : null;

        RNObject identityRootObj = null;
        RNObject outputRootObj = null;

        //Build SOAP objects to write
        if (m_Context.getSaveTypeForIdentity() != ConnectorContext.SaveType.NONE)
        {
            identityRootObj = new RNObject(this, m_IdentityOutputMapping, rulebase.getGlobalEntity(), globalInstance, m_IdentityOutputMapping.getGlobalEntityMapping(), identityDatabaseId==null?BatchMessageType.CREATE:BatchMessageType.UPDATE, identityDatabaseId, true, null, null, files);
        }

        if (m_Context.getSaveTypeForGlobalOutput() != ConnectorContext.SaveType.NONE)
        {

            //If the output relationship is not NONE and if we are creating the output object, make sure an attribute for the relationship exists
            HubRelationship relToIdentity = m_Context.getGlobalOutputRelationship();
            boolean writeOutput = true;

            // When a new output object would need a foreign key to the identity, output is skipped
            // if the target table has no such field.
            if ((m_Context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.CREATE) && (relToIdentity != null))
            {
                String foreignKeyName = relToIdentity.getForeignKeyField();
                HubTable target = m_Context.getConnectorMapping().getHubTable(relToIdentity.getTargetTable());

                if (target.getField(foreignKeyName)==null)
                {
                    writeOutput = false;
                }
            }

            if (writeOutput)
            {
                //Only write the relationship if an identity object is saved, or for agent connections
                //and contact connections in a contact context interview.
                boolean writeForeignKey = (relToIdentity!=null) && (
                        (m_Context.getSaveTypeForIdentity()!=ConnectorContext.SaveType.NONE) ||
                              m_Context.isAgentConnection()
                            || (m_Context.isContactConnection() && m_Context.getConnectorMapping().isContactContextInterview())
                    );

                if (!writeForeignKey)
                {
                    relToIdentity = null;
                }

                // The identity object is passed as parent only when the relationship is kept, so
                // the foreign key can refer to it.
                outputRootObj = new RNObject(this, m_OutputMapping, rulebase.getGlobalEntity(), globalInstance, m_OutputMapping.getGlobalEntityMapping(), outputDatabaseId==null?BatchMessageType.CREATE:BatchMessageType.UPDATE, outputDatabaseId, true, relToIdentity, relToIdentity==null?null:identityRootObj, files);
            }

        }

        //Write the objects
        if (identityRootObj != null)
        {
            // Identity is written before output so a newly created identity exists earlier in the
            // batch than the output that refers to it.
            identityRootObj.write(m_Context, m_Writer);
        }

        if (outputRootObj != null)
        {
            // When the identity is being created in this batch, the output takes its id from the
            // identity's chaining variable instead of a database id.
            if (identityDatabaseId==null && identityRootObj!=null)
            {
                outputRootObj.setIdentityChainedIdAttributes(identityRootObj.getChainingVariableName());
            }

            outputRootObj.write(m_Context, m_Writer);
        }

        if (identityRootObj != null)
        {
            // Load-after-submit queries come after all saves so they read the values stored by
            // them.
            writeLoadAfterSubmit(userData, true);
        }
        if (outputRootObj != null)
        {
            writeLoadAfterSubmit(userData, false);
        }
        
        // Destroys are written last, after every save has marked its instances as processed.
        writeDeletedEntityInst();
        
        // Closes whichever item is still open; items before it were closed when the next one
        // opened.
        closeBatchRequestItem(m_Writer, m_LastBatchMessageType);
        
        return m_Buffer.toString();
    }
    
    public String writeSoap(InterviewSession sessionData, List<InterviewAttachment> files) throws IOException {
        Rulebase rulebase = sessionData.getRulebase().getRulebase();
        InterviewUserData userData = InterviewUserData.cloneDataIncludingInferred(sessionData);
        return writeSoap(userData, rulebase, files);
    }
    
    /*
     * Writes out the load after submit block 
     */
    private void writeLoadAfterSubmit(InterviewUserData userData, boolean writeForIdentity) throws IOException {
        InterviewInstanceIdentifier globalId = userData.getGlobalInstance().getIdentifier();
        String globalID;
        
        if (writeForIdentity) {
            // A created object has no id yet, so the query refers to it by its chaining variable,
            // e.g. entity "g" with instance "i1" gives "@g_i1_identity"; otherwise the stored
            // database id is used.
            globalID = m_Context.isCreateForIdentity() ? String.format("@%s_%s_identity", globalId.getEntityId(), globalId.getInstanceName()) : m_Context.getIdentityDatabaseId().toString();
        } else {
            globalID = m_Context.isCreateForOutput() ? String.format("@%s_%s_output", globalId.getEntityId(), globalId.getInstanceName()) : m_Context.getPreseedId().toString();
        }
        
        EntityMapping mapping = (writeForIdentity ? m_IdentityOutputMapping : m_OutputMapping).getGlobalEntityMapping();
        HubTable table = MappingUtilities.getHubTableforOpaEntity(m_Context.getConnectorMapping(), mapping); 
        
        if (mapping.hasLoadAfterSubmitAttributes()) {
            
            // Always starts its own batch item, so the parser sees one query response per item.
            addSentMessageAndOpen(BatchMessageType.LOAD_AFTER_SUBMIT);
            m_Writer.openElement("Query");
            StringBuilder query = new StringBuilder(60);
            query.append("SELECT ");
            boolean queryElementExists = false;
            
            for (final AttributeMapping attrMapping : mapping.getLoadAfterSubmitAttributes()) {
                HubField flatField;
                String aliasName;
                
                // Each flattened field gets its own single-column SELECT that filters on its
                // flattened type, which is why the parser tries one-column tables as flattened
                // values.
                if ((flatField = table.getField(attrMapping.getHubId())).isFlattened()) {
                    aliasName = QueryField.getAttributeAlias(flatField.getFlattenedType() + "." + flatField.getName());
                    m_Writer.writeString(String.format("SELECT %s.%s AS %s FROM %s WHERE %s=%s AND %s.%s=%s;", flatField.getFlattenedReln(), flatField.getFlattenedValueField(),
                            aliasName, table.getTypeName(), table.getPrimaryKey().getName(), globalID, 
                            flatField.getFlattenedReln(),flatField.getFlattenedType(), flatField.getFlattenedValue()));
                } else {
                    // Ordinary fields are gathered into one SELECT, e.g. Name and Age on Contact
                    // with key ID and id 42 give "SELECT Name AS a1, Age AS a2 FROM Contact WHERE
                    // ID=42;".
                    aliasName = QueryField.getAttributeAlias(attrMapping.getHubId());
                    if (queryElementExists) {
                        query.append(", ");
                    }
                    query.append(attrMapping.getHubId());
                    query.append(" AS ");
                    query.append(aliasName);
                    queryElementExists = true;
                }
                // The shared alias map is how the parser links returned columns back to OPA
                // attributes.
                m_opaAttrToAlias.put(attrMapping.getOPAId(), aliasName);
            }
            
            // The combined SELECT is written only when at least one ordinary field was added,
            // after any flattened statements.
            if (queryElementExists) {
                query.append(String.format(" FROM %1$s WHERE %2$s=%3$s;", table.getTypeName(), table.getPrimaryKey().getName(), globalID));
                m_Writer.writeString(query.toString());
            }
            // Only the Query element closes here; the batch item stays open until the next item or
            // the final close.
            m_Writer.closeElement("Query");
        }
    }
    
 
    /*
     * Writes out deleteable entity instances.
     * 1. Parse the param cache for entity name #instance name prefixes.
     * 2. Get the hub id of the table associated with the entity, and the value
     * 3. Check that the table is not virtual and the entity was not already processed by the SoapWriter.
     * 4. Destroy
     */
    private void writeDeletedEntityInst() {
        String loadedInstName;
        EntityMapping mapping;

        for (Iterator<String> instNames = m_Context.getParamCache().keySet().iterator(); instNames.hasNext();) {
            final String prefix = "__#RNINST#__";
            loadedInstName = instNames.next();
            // Keys look like "__#RNINST#__child#c1": the search starts after the prefix, so this
            // finds the hash ending the entity name, giving "child".
            final int hashIndex = loadedInstName.indexOf("#", prefix.length());
            
            if (hashIndex > 0) {
                String entityName = loadedInstName.substring(prefix.length(), hashIndex);
                
                mapping = null;
                if (m_IdentityOutputMapping != null) {
                    // The identity output mapping is checked first, and the output mapping only
                    // when the identity mapping does not know the entity.
                    mapping = m_IdentityOutputMapping.getEntityByOpaId(entityName);
                }
                if (mapping == null && m_OutputMapping != null) {
                    mapping = m_OutputMapping.getEntityByOpaId(entityName);
                }

                if (mapping != null) {
                    final HubTable hubTable = m_Context.getConnectorMapping().getHubTable(mapping.getHubId());
                
                    // Virtual tables have no rows to destroy, and instances written during this
                    // save are still present in the interview, so only loaded, unprocessed ones
                    // are deleted.
                    if (!hubTable.isVirtual() && !m_ProcessedEntityInstances.contains(loadedInstName)) {
                        final String idToDelete = m_Context.getParamCache().get(loadedInstName);
                        RNObject deletableObject = new RNObject(this, mapping, idToDelete, true);
                        deletableObject.write(m_Context, m_Writer);
                    }
                }
            }
        }
    }
    
    private void openSoapBatch()
    {
        SoapUtilities.openSoapBody(m_Context, m_Writer);
        // Clearing the prefix lets the Batch element carry its own default namespace through the
        // xmlns attribute below.
        m_Writer.setCurrentPrefix(null);
        
        String[] attributeNames = new String[] { "xmlns" };
        String[] attributeValues = new String[] { m_Context.xmlNsMessages() };
        m_Writer.openElement("Batch", attributeNames, attributeValues);
    }

    private void closeSoapBatch()
    {
        m_Writer.closeElement("Batch");

        SoapUtilities.closeSoapBody(m_Writer);
    }

    public static void closeBatchRequestItem(XMLStringBufferWriter writer, BatchMessageType lastBatchMessageType) {
        // Closes the message element opened by addSentMessageAndOpen for the same type.
        writer.closeElement(RNObject.getMessageForBatchType(lastBatchMessageType));

        // Destroy items ask to commit after them.
        if (lastBatchMessageType==BatchMessageType.DESTROY)
        {
            writer.writeElement("CommitAfter", "true");
        }

        writer.closeElement("BatchRequestItem");
    }

    public void addSentMessageAndOpen(BatchMessageType saveType) {
        //destroy and load after submit messages always start a new batch item
        if (m_LastBatchMessageType==null 
                || m_LastBatchMessageList.size() == MAX_BATCH_LIST_SIZE
                || saveType==SoapWriter.BatchMessageType.DESTROY
                || saveType==SoapWriter.BatchMessageType.LOAD_AFTER_SUBMIT
                || m_LastBatchMessageType!=saveType) 
        { //write out the last batch element and restart the batch
            
            // The new list is added before the old item is closed; the recorded lists and the XML
            // are independent, so this order is harmless.
            m_SentBatchMessages.add(m_LastBatchMessageList = new ArrayList<SoapWriter.BatchMessageType>());
                
            if (m_LastBatchMessageType != null) {
                //something in the batch item yet...
                closeBatchRequestItem(m_Writer, m_LastBatchMessageType);
            }
            m_LastBatchMessageType = saveType; //for next time.
            m_Writer.openElement("BatchRequestItem");
            m_Writer.openElement(RNObject.getMessageForBatchType(saveType));                
        }
        m_LastBatchMessageList.add(saveType);
    }

    public String writeEmailDuplicationCheck() {

        //If there are no emails, don't write a query.
        if (m_AllContactEmailAddresses == null) {
            return null;
        }

        // Clears the buffer that held the save request, so that string must already have been
        // taken.
        m_Buffer.setLength(0);

        // The SQL below is appended straight to the buffer between the query's open and close
        // writes.
        SoapUtilities.openSoapQuery(m_Context, m_Writer);

        final String emailEquals = "Contact.Emails.Address='";
        final String or = " OR ";        
        
        if (m_NewContactEmailAddresses != null && m_NewContactEmailAddresses.size() > 0) {
            
            m_Buffer.append("SELECT Contact.Emails.Address FROM Contact WHERE (");
            
            for (final String newEmail : m_NewContactEmailAddresses) {
                m_Buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(newEmail)).append("'").append(or);
            }    
            // Drops the trailing " OR ", so addresses a and b give "(Contact.Emails.Address='a' OR
            // Contact.Emails.Address='b');".
            m_Buffer.setLength(m_Buffer.length()-or.length());

            m_Buffer.append(");");
        }

        //For each update, check it again that everything they want to set, is available.
        if (m_UpdatedContactEmailsMap != null && m_UpdatedContactEmailsMap.size() > 0) {
            
            // Statements and m_QueriedEmailSets are filled in the same loop so their orders match
            // for the parser.
            for (Map.Entry<String, EmailUpdateSet> entry : m_UpdatedContactEmailsMap.entrySet()) {
                String contactId = entry.getKey();
                EmailUpdateSet updateSet = entry.getValue();
                
                if (!updateSet.containsEmails()) {
                    continue;
                }

                if (m_QueriedEmailSets == null) {
                    m_QueriedEmailSets = new ArrayList<EmailUpdateSet>(m_UpdatedContactEmailsMap.size());
                }
                m_QueriedEmailSets.add(updateSet);

                m_Buffer.append("SELECT Contact.Emails.Address FROM Contact WHERE (");
                
                if (updateSet.primaryEmail != null && !updateSet.primaryEmail.equals("")) {
                    m_Buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(updateSet.primaryEmail)).append("'").append(or);
                }
                
                if (updateSet.altEmail1 != null && !updateSet.altEmail1.equals("")) {
                    m_Buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(updateSet.altEmail1)).append("'").append(or);
                }
                
                if (updateSet.altEmail2 != null && !updateSet.altEmail2.equals("")) {
                    m_Buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(updateSet.altEmail2)).append("'").append(or);
                }
                m_Buffer.setLength(m_Buffer.length()-or.length());
                
                // Excludes the contact itself, so its own current addresses are not reported as
                // duplicates.
                m_Buffer.append(") AND ID != ").append(contactId).append(";");

                // These two statements read the contact's stored alternate addresses by type
                // ordinal, 1 for Alternate1 and 2 for Alternate2, for the parser's alternate
                // checks.
                m_Buffer.append("SELECT Emails.EmailList.Address AS AlternateEmail1 FROM Contact WHERE ID=").append(contactId).append(" AND Emails.EmailList.AddressType=").append(AddressType.Alternate1.ordinal()).append(";")
                        .append("SELECT Emails.EmailList.Address AS AlternateEmail2 FROM Contact WHERE ID=").append(contactId).append(" AND Emails.EmailList.AddressType=").append(AddressType.Alternate2.ordinal()).append(";");
            }
        }    
        
        SoapUtilities.closeSoapQuery(m_Writer);
        return m_Buffer.toString();
    }    
}
