/*
 * Reads the SOAP response to a save batch request and turns it into interview data plus a list of
 * error strings. The constructors take the list of sent message types from the SoapWriter that
 * built the request, and parse walks one BatchResponseItem per sent list in the same order. Each
 * item is handled by the kind of element it holds: create results are stepped over, query results
 * are copied onto the global instance, and faults are added to the inherited errors list unless
 * ignorable. parseEmailDuplicationResponse separately reads the writer's email duplication query
 * and throws ContactSaveError when an address is already taken.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.CSVParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryCSVResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.EmailUpdateSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Parser for save operations to the CRM.  The ids returned for created objects are not needed, so they are ignored.
 * Errors reported in the response are collected for the save service to handle.
 */
public class SoapParser extends ResponseParser {

    /**
     * The same list object the writer filled, one inner list per BatchRequestItem, so the response
     * must contain exactly as many items as there are inner lists, in the same order.
     */
    private final List<List<BatchMessageType>> m_SentMessages;
    protected ConnectorContext m_Context;
    /**
     * Filled by the writer with OPA attribute names and the column aliases it used in
     * load-after-submit queries, so returned CSV columns can be mapped back to attributes.
     */
    private HashMap<String, String> m_opaAttrToAlias;
    private SoapWriter m_Writer;
    private Rulebase m_Rulebase;

    /**
     * Constructor, storing the context, the alias map and the messages sent by the writer
     * @param context the connector context
     * @param opaAttrToAlias map of OPA attribute names to query aliases
     * @param rulebase the rulebase of the interview
     * @param writer the writer that produced the request
     */
    public SoapParser(ConnectorContext context, HashMap<String, String> opaAttrToAlias, Rulebase rulebase, SoapWriter writer) {
        m_Context = context;
        // Starts each parser with an empty error list, which the save service reads after parse
        // returns.
        super.errors = new ArrayList<>();
        m_opaAttrToAlias = opaAttrToAlias;
        m_Rulebase = rulebase;
        m_Writer = writer;
        // Holding the writer, not only its messages, lets parseEmailDuplicationResponse ask which
        // email tables to expect.
        m_SentMessages = writer.getSentMessages();

    }

    /**
     * A parser for the response to the batch request that SoapWriter.writeSoap recorded in the
     * sent messages.
     */
    public SoapParser(ConnectorContext context, SentMessages sentMessages) {
        // Uses the writer held by the saved model, so the messages walked are the writer's own
        // list rather than the copy held by sentMessages.
        this(context, sentMessages.getOpaAttrToAlias(), sentMessages.getRulebase(), sentMessages.getModel().getWriter());
    }

    /**
     * Sets the first flattened load-after-submit attribute that has a value in the returned row.
     * @return true if a flattened attribute value was found and set
     */
    public static boolean setFlattenedAttributeValue(InterviewEntityInstance entityInst, Entity entity,
            HashMap<String, String> namesToValues, ConnectorMapping connectorMapping, AdapterMapping adapterMapping,
            HashMap<String, String> opaAttrToAlias) {

        boolean found = false;
        // The load-after-submit attributes are taken from the entity mapping for this entity's
        // name, in their mapping order.
        EntityMapping entMap = adapterMapping.getEntityByOpaId(entity.getName());
        Iterator<AttributeMapping> itr = entMap.getLoadAfterSubmitAttributes().iterator();
        while (itr.hasNext()) {
            AttributeMapping attrMap = itr.next();
            Attribute attr = entity.getAttribute(attrMap.getOPAId());
            HubField rnField = connectorMapping.getHubTable(entMap.getHubId())
                    .getField(attrMap.getHubId());

            // Only flattened fields are matched here; ordinary fields are set by the load parser's
            // setAttributeValues instead.
            if (!rnField.isFlattened()) {
                continue;
            }

            // The column is found by the alias the writer recorded for this attribute, for example
            // attribute "x" aliased to "A1" reads namesToValues.get("A1").
            String value = namesToValues.get(opaAttrToAlias.get(attr.getName()));
            if (value != null) {

                Object parsedValue = DataTypeConverter.rnToOPA(rnField, value, attr);
                entityInst.setAttribute(attr.getName(), parsedValue);
                found = true;
                // Stops at the first match, because each flattened query returns a single column
                // and so carries at most one value.
                break;
            }
        }
        return found;
    }

    /**
     * Parses the response to the save action
     * @param inStream The http input stream containing the response
     * @return the new data from the save operation as an {@link InterviewUserData} structure
     */
    public InterviewUserData parse(InputStream inStream) {

        InterviewUserData data = new InterviewUserData();

        XMLWalker walker = null;
        try {

            walker = new XMLWalker(inStream);

            // Positions the walker inside BatchResponse so the loop below starts at the first
            // BatchResponseItem.
            enterBatchResponse(walker);

            parseBatchResponseItems(walker, data);
        }
        finally {
            // Close failures are swallowed so they cannot hide the parse result or an exception
            // already thrown.
            try { if (walker != null) { walker.close(); } } catch (Exception ignore) {}
        }

        return data;
    }

    /**
     * Parse all batch items
     */
    private void parseBatchResponseItems(XMLWalker walker, InterviewUserData data) {

        String messageElement = null;
        // Each pass consumes one BatchResponseItem; the inner list tells how many messages that
        // item carried, e.g. [[CREATE, CREATE], [LOAD_AFTER_SUBMIT]] reads two items, the first
        // with two RNObjects.
        for (List<BatchMessageType> list : m_SentMessages) {

            walker.enterRequiredElement("BatchResponseItem");
            // The first child names the kind of response for the whole item, so one name governs
            // every message in the list.
            messageElement = walker.enterElement();
            if (messageElement.equals("CreateResponseMsg")) {
                // Create results sit one level deeper, which is why the matching extra
                // leaveElement runs after the loop.
                walker.enterRequiredElement("RNObjectsResult");
            }

            for (BatchMessageType msg : list) {
                // Determine what message we are handling
                switch (messageElement) {
                case "CreateResponseMsg":
                    // Do not need any of this info
                    walker.enterRequiredElement("RNObjects");
                    walker.enterRequiredElement("ID");
                    walker.leaveElement();
                    walker.skip();
                    walker.leaveElement();
                    break;
                case "UpdateResponseMsg":
                    // Do not need any of this info
                    break;
                case "DestroyResponseMsg":
                    // Do not need any of this info
                    break;
                case "QueryCSVResponseMsg":
                    // A load-after-submit message always opens its own batch item, so this runs
                    // once for that item.
                    parseCSVResponse(walker, data);
                    break;
                case "RequestErrorFault":
                    // The sent message type is passed so a destroy of an already missing record
                    // can be excused.
                    parseRequestErrorFault(walker, msg);
                    break;
                default:
                    errors.add(String.format("Unexpected element '%s' encountered.", messageElement));
                    break;
                }

                // A fault replaces the whole item's results, so the remaining messages of the list
                // have no elements to read.
                if (messageElement.equals("RequestErrorFault")) break;
            }

            if (messageElement.equals("CreateResponseMsg")) walker.leaveElement();
            walker.leaveElement();
            walker.leaveElement();
        }
    }

    private void parseCSVResponse(XMLWalker walker, InterviewUserData data) {

        // Expected table type names are null when the identity or output mapping is absent, so
        // only configured mappings can match.
        String expIdentityName = (m_Context.getConnectorMapping().getIdentityOutputMapping() == null)
                ? null
                : MappingUtilities.getHubTableforOpaEntity(
                        m_Context.getConnectorMapping(),
                        m_Context.getConnectorMapping().getIdentityOutputMapping().getGlobalEntityMapping()).getTypeName();

        String expOutputName = (m_Context.getConnectorMapping().getOutputMapping() == null)
                ? null
                : MappingUtilities.getHubTableforOpaEntity(
                        m_Context.getConnectorMapping(),
                        m_Context.getConnectorMapping().getOutputMapping().getGlobalEntityMapping()).getTypeName();

        String actualName = null;

        walker.enterRequiredElement("CSVTableSet");
        walker.enterRequiredElement("CSVTables");

        // Each CSVTable is the result of one SELECT statement in the load-after-submit query.
        while (walker.enterElement("CSVTable")) {

            walker.enterRequiredElement("Name");
            // The first table's name is remembered and every later table must repeat it, since all
            // statements in one query select from the same table.
            if (actualName == null) {
                actualName = walker.getString();
            }
            else if (!actualName.equals(walker.getString())) {
                throw new ServiceCloudConnectorError("OPA-RN-108", "Different global table data requests made within the same query. This shouldn't happen");
            }

            // For example, with identity expected as "Contact", no output mapping and "Incident"
            // returned, the message reads "SOAP response returned Incident but expected Contact".
            if (!actualName.equals(expIdentityName) && !actualName.equals(expOutputName)) {
                throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response returned "+actualName+" but expected " +
                        ((expIdentityName == null) ? "" : expIdentityName)
                        + ((expIdentityName == null || expOutputName == null)  ? "" : " or ")
                        + ((expOutputName == null) ? "" : expOutputName));
            }
            walker.leaveElement();

            walker.enterRequiredElement("Columns");
            String columns = walker.getString();
            walker.leaveElement();

            walker.enterRequiredElement("Rows");
            walker.enterRequiredElement("Row");
            String rows = walker.getString();

            HashMap<String, String> namesToValues = new HashMap<>();
            // Fills namesToValues from the header and the single row; false means the row brought
            // no data, which is treated as a failed reload.
            boolean dataExists = CSVParser.parseRowColumnData(columns, rows, namesToValues);

            if (!dataExists) {
                throw new ServiceCloudConnectorError("OPA-RN-1", "No data for global returned after Save");
            }

            // A name equal to the identity table picks the identity output mapping; otherwise the
            // output mapping is used.
            boolean identityOutputCSV = actualName.equals(expIdentityName);

            AdapterMapping mapping = identityOutputCSV
                    ? m_Context.getConnectorMapping().getIdentityOutputMapping()
                            : m_Context.getConnectorMapping().getOutputMapping();


            // A one-column table is first tried as a flattened value; only when that sets nothing,
            // or there are several columns, are the regular attributes loaded.
            if ((namesToValues.size() != 1
                    || !setFlattenedAttributeValue(
                            data.getGlobalInstance(),
                            m_Rulebase.getGlobalEntity(),
                            namesToValues,
                            m_Context.getConnectorMapping(),
                            mapping,
                            m_opaAttrToAlias))) {
                com.oracle.determinations.connector.core.servicecloud.webservice.load.SoapParser.setAttributeValues(
                        data.getGlobalInstance(),
                        m_Rulebase.getGlobalEntity(),
                        namesToValues,
                        m_Context.getConnectorMapping(),
                        mapping,
                        m_opaAttrToAlias,
                        true, //load inheritable attributes only
                        false);
            }

            // Leaves Row, Rows and CSVTable, in that order.
            walker.leaveElement();
            walker.leaveElement();
            walker.leaveElement();
        }

        // Leaves CSVTables and CSVTableSet, so the caller can close the response item.
        walker.leaveElement();
        walker.leaveElement();
    }

    private void parseRequestErrorFault(XMLWalker walker, BatchMessageType sentMessage) {
        String exceptionCode = null;
        String exceptionMessage = null;

        walker.enterRequiredElement("exceptionCode");
        exceptionCode = walker.getString();
        walker.leaveElement();

        walker.enterRequiredElement("exceptionMessage");
        exceptionMessage = walker.getString();
        walker.leaveElement();

        // Kept faults are stored as "code message" for the save service to report.
        if (!ignoreError(exceptionCode, exceptionMessage, sentMessage)) {
            errors.add(exceptionCode+" "+exceptionMessage);
        }
    }

    /**
     * A fault for destroying a record that does not exist can be ignored.
     * @return true if the fault should not be reported
     */
    private boolean ignoreError(String code, String message, BatchMessageType sentMessage) {

        // Only a destroy can be excused, and only for the BAD_ID code whose message says the
        // record does not exist, so deleting an already deleted row does not fail the save.
        if (sentMessage == BatchMessageType.DESTROY
                && code.equals("BAD_ID")
                && message.contains("does not exist")) {
            return true;
        }

        return false;
    }

    private void enterBatchResponse(XMLWalker walker) {
        walker.enterRequiredElement("Envelope");
        walker.enterRequiredElement("Header");
        // Header contents are not used and are stepped over whole.
        walker.skip();
        walker.leaveElement();
        walker.enterRequiredElement("Body");
        walker.enterRequiredElement("BatchResponse");
    }

    public void parseEmailDuplicationResponse(InputStream inStream) {

        XMLWalker walker = null;
        try {

            walker = new XMLWalker(inStream);
            // Tables must be read in the order writeEmailDuplicationCheck wrote its statements:
            // new contact emails first, then three tables per updated contact.
            QueryCSVResponseParser.enterCSVTables(walker);

            // Any row in the new-address table means one of the new contacts' addresses already
            // belongs to a contact.
            if (m_Writer.hasNewContactEmails()) {

                QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
                if (walker.enterElement("Row")) {
                    throw new ContactSaveError(SaveService.EMAIL_ALREADY_IN_USE);
                }
                QueryCSVResponseParser.leaveTable(walker);
            }

            // Null means no updated contact had an email to check, so no further tables were
            // requested.
            if (m_Writer.getQueriedEmailsSets() == null) return;

            // The list was built in the same loop that wrote the per-contact statements, so its
            // order matches the tables.
            Iterator<EmailUpdateSet> itr = m_Writer.getQueriedEmailsSets().iterator();
            while (itr.hasNext()) {

                EmailUpdateSet set = itr.next();

                /**
                 * Check primary email
                 */
                QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
                if (walker.enterElement("Row")) {
                    throw new ContactSaveError(SaveService.EMAIL_ALREADY_IN_USE);
                }
                QueryCSVResponseParser.leaveTable(walker);

                /**
                 * Check Alt1. When no alt1 email is set, a returned alt1 equal to the primary email is a duplicate
                 */
                QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
                // The contact keeps its stored alternate 1 address when none is being set, so a
                // stored alternate equal to the new primary would duplicate it.
                if (set.altEmail1 == null) {
                    if (walker.enterElement("Row")) {
                        String altEmail1 = walker.getString();
                        if (altEmail1.equals(set.primaryEmail)) {
                            throw new ContactSaveError(SaveService.EMAIL_ALREADY_IN_USE);
                        } else {
                            // A differing stored address is accepted; the row is left and the
                            // table closed below.
                            walker.leaveElement();
                        }
                    }
                } else {
                    /**
                     * Alt1 is set. Simply skip the row
                     */
                    walker.skip();
                }
                QueryCSVResponseParser.leaveTable(walker);

                /**
                 * Check Alt2. When no alt2 email is set, a returned alt2 equal to the primary email is a duplicate
                 */
                QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
                // Same check as for alternate 1, against the contact's stored alternate 2 address.
                if (set.altEmail2 == null) {
                    if (walker.enterElement("Row")) {
                        String altEmail2 = walker.getString();
                        if (altEmail2.equals(set.primaryEmail)) {
                            throw new ContactSaveError(SaveService.EMAIL_ALREADY_IN_USE);
                        } else {
                            walker.leaveElement();
                        }
                    }
                } else {
                    /**
                     * Alt2 is set. Simply skip the row
                     */
                    walker.skip();
                }
                QueryCSVResponseParser.leaveTable(walker);
            }
        }
        finally {
            try { if (walker != null) { walker.close(); } } catch (Exception ignore) {}
        }
    }
}
