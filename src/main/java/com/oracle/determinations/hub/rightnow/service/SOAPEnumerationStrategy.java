package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.RNEnumRetrivalException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.rightnow.APIVersion;
import com.oracle.determinations.hub.rightnow.MetaDataField;
import com.oracle.determinations.hub.service.SOAPContext;
import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.util.InputStreamUtility;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for requesting enum data using SOAP commands. 
 */
public final class SOAPEnumerationStrategy implements EnumerationStrategy {
    private static final Logger logger = LogManager.getLogger(SOAPEnumerationStrategy.class);
    /**
     * Format arguments in order: API version, which fills every namespace; application ID;
     * username; password; the concatenated batch request items. The template inserts all of them
     * raw, so callers escape the text ones.
     */
    private static final String MAIN_TEMPLATE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><h:ClientInfoHeader xmlns:h=\"urn:messages.ws.rightnow.com/%1$s\" xmlns=\"urn:messages.ws.rightnow.com/%1$s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><h:AppID>%2$s</h:AppID></h:ClientInfoHeader><o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><o:UsernameToken><o:Username>%3$s</o:Username><o:Password>%4$s</o:Password></o:UsernameToken></o:Security></s:Header><s:Body><Batch xmlns=\"urn:messages.ws.rightnow.com/%1$s\">%5$s</Batch></s:Body></s:Envelope>";
    private static final String OPEN_BATCH_ITEM = "<BatchRequestItem>";
    private static final String CLOSE_BATCH_ITEM = "<CommitAfter>true</CommitAfter></BatchRequestItem>";

    /**
     * Left open after the namespace prefix. The caller appends the version string and then the
     * closing quote and bracket.
     */
    private static final String OPEN_NAMED_ID = "<GetValuesForNamedIDMsg xmlns:q1=\"urn:messages.ws.rightnow.com/";
    private static final String CLOSE_NAMED_ID = "</GetValuesForNamedIDMsg>";
    private static final String OPEN_NAMED_ID_HIERARCHY = "<GetValuesForNamedIDHierarchyMsg xmlns:q1=\"urn:messages.ws.rightnow.com/";
    private static final String CLOSE_NAMED_ID_HIERARCHY = "</GetValuesForNamedIDHierarchyMsg>";

    private static final String OPEN_PACKAGE_NAME = "<q1:PackageName>";
    private static final String CLOSE_PACKAGE_NAME = "</q1:PackageName>";
    private static final String OPEN_FIELD_NAME = "<q1:FieldName>";
    private static final String CLOSE_FIELD_NAME = "</q1:FieldName>";

    /**
     * Flat menus are used for all system flat enmus and used defined menus that do not have a parent field.
     */
    private static final Integer FLAT_MENU = 1;
    /**
     * Hierarchical menus are used for fields whose values are requested with the hierarchy message.
     */
    private static final Integer HIERARCHICAL_MENU = 2;
    /**
     * Standard object Named ID fields fall in the unknown menu type until they have been requested and
     * it is determined if they are flat or hierarchical. UNKNOWN_MENU_TYPE is used to request their
     * hierarchy information during the metadata fetch process.
     */
    private static final Integer UNKNOWN_MENU_TYPE = 3;

    /**
     * This is the maximum number of operations that can be submitted in a single batch, always a constant
     */
    @Deprecated
    private static final int MAX_BATCH_ITEMS = 100;

    /**
     * This is our safe value to fall back to when an enum retrieval fails and reruns.
     */
    private static final int MAX_REQUEST_FIELDS_SAFE = 20;
    /**
     * This is only the initial capacity of the result map, which grows past it.
     */
    private static final int TYPICAL_NO_ENUM_FIELDS = 250;
    private final SOAPContext ctx;
    private final ServiceHttpParams httpParams;
    private final String username;
    private final String password;

    /**
     * For building the strategy
     */
    public static final class Builder {
        private SOAPContext ctx;
        private DataService dataService;
        private int readTimeoutSeconds;
        private String url;
        private String username, password;
        private boolean useTrustStore;
        private String privateKey;

        private Builder() {}
        
        public Builder withSOAPContext(SOAPContext ctx) {
            this.ctx = ctx;
            return this;
        }

        public Builder withDataService(DataService ds) {
            this.dataService = ds;
            return this;
        }

        public Builder withReadTimeoutSeconds(int readTimeoutSeconds) {
            this.readTimeoutSeconds = readTimeoutSeconds;
            return this;
        }

        public Builder withURL(String url) {
            this.url = url;
            return this;
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withTrustStore(boolean useTrustStore) {
            this.useTrustStore = useTrustStore;
            return this;
        }

        public Builder withPrivateKeyStore(String privateKey) {
            this.privateKey = privateKey;
            return this;
        }
        
        /**
         * When a data service is given, its HTTP settings are used. The URL, trust store and
         * private key set here are then ignored.
         */
        public EnumerationStrategy build() throws DataServiceAccessException {
            ServiceHttpParams.ServiceHttpBuilder builder = ServiceHttpParams.builder();
            if (dataService != null) {
                builder.fromDataService(dataService);
                // Credentials are read from the data service only when no username was set. An
                // explicit username keeps whatever password was set, even none.
                if (username == null) {
                    try {
                        username = dataService.getServiceUser();
                        password = dataService.getDecodedServicePassword();
                    } catch (HubRuntimeException e) {
                        throw new DataServiceAccessException("Error building data model", e);
                    }
                } 
            } else {
                builder.withURL(url);
                builder.withTrustStore(useTrustStore);
                builder.withPrivateKeyStore(privateKey);
            }
            // The read timeout applies on both paths. If it was never set, it is 0.
            builder.withReadTimeoutSeconds(readTimeoutSeconds);
            ServiceHttpParams httpParams = builder.build();
            return new SOAPEnumerationStrategy(ctx, httpParams, username, password);     
        }
    }

    /**
     * Builds this enumeration strategy
     * @return Builder for building a new instance of this strategy
     */
    public static Builder builder() {
        return new Builder();
    }

    
    private SOAPEnumerationStrategy(SOAPContext ctx, ServiceHttpParams httpParams, String username, String password) {
        this.ctx = ctx;
        this.httpParams = httpParams;
        this.username = username;
        this.password = password;
        
    }
    
    
    /**
     * Given a list of fields to query, this method will do so in batches of 100 until
     * there are no more fields to query. The resulting NamedIDs are put into the map
     * {@code namedIdsByField}, which is returned.
     * @param fieldsToQuery
     * @param knownHierarchyFields
     * @param apiVersionData
     * @param maxEnumListSize
     * @return map containing field to named id values
     */
    @Override
    public Map<MetaDataField, List<EnumerationRetriever.RNNamedIdVal>> fetchNamedIDs(List<MetaDataField> fieldsToQuery,
                                                                List<MetaDataField> knownHierarchyFields, 
                                                                APIVersionData apiVersionData, 
                                                                int maxEnumListSize)
    {
        Map<MetaDataField, List<EnumerationRetriever.RNNamedIdVal>> namedIdsByField = new LinkedHashMap<>(TYPICAL_NO_ENUM_FIELDS);

        LinkedHashMap<MetaDataField, Integer> requestFields = new LinkedHashMap<>(MAX_BATCH_ITEMS);
        StringBuilder requestBuilder = new StringBuilder();
        int maxRequestFields = MAX_BATCH_ITEMS;  //On the first request always try the max batch items supported
        boolean largeEnumsPresent = false;
        int smallRequestsRemaining = 0;  //If large requests are present use this to load this number of requests 1 at a time.  0 when not set
        int currentBatchItemCount = 0;
        int index = 0;
        int successfulQueriedFieldCount = 0;    
        // Fields are gathered until a send condition is met, then sent as one batch. After a
        // failure they are gathered again from the last successful position with a smaller batch
        // size. An empty field list sends nothing and returns an empty map.
        while (successfulQueriedFieldCount < fieldsToQuery.size()) {
            MetaDataField field = fieldsToQuery.get(index++);

            currentBatchItemCount += writeBatchItemsForField(field, apiVersionData, requestFields, requestBuilder);

            // Send when the batch holds maxRequestFields fields, the list is exhausted, or 99
            // items are written. A field adds at most two items, so stopping at 99 keeps a batch
            // within 100: 98 items plus a two-item field gives exactly 100.
            if ((requestFields.size() != maxRequestFields) && (index < fieldsToQuery.size()) && (!(currentBatchItemCount >= MAX_BATCH_ITEMS - 1))){
                continue;  //If we have less than the amount we can request at a time continue to add more - if we have hit our limmit then run what we have
            }
            
            String batchRequest = String.format(MAIN_TEMPLATE, apiVersionData.getVersionString(),
                                                XMLStringUtils.escapeXML("OPA Hub"), XMLStringUtils.escapeXML(username),
                                                XMLStringUtils.escapeXML(password), requestBuilder.toString());

            boolean success = doGetNamedIds(requestFields, batchRequest, namedIdsByField, 
                                            maxEnumListSize, knownHierarchyFields, apiVersionData);
            if (success) {
                // index already points past the last field of this batch, so the next batch starts
                // there.
                successfulQueriedFieldCount = index;
                // In one-at-a-time mode each success counts down the fields of the failed batch.
                // Once all of them have gone through, the size becomes 20, not back to 100.
                if (largeEnumsPresent && (smallRequestsRemaining > 0)) {
                    if ((smallRequestsRemaining -= requestFields.size()) <= 0) {
                        maxRequestFields = MAX_REQUEST_FIELDS_SAFE;
                    }
                }
            } else {  //This result only happens when a large batch has a too large enum list
                // A lone field that still fails is blacklisted and skipped, so the loop always
                // advances instead of retrying the same field forever.
                if (requestFields.size() == 1) {
                    String enumName = getQualifiedFieldName(field);
                    apiVersionData.addToEnumBlackList(enumName); // If we get here to many records are being returned, add to blacklist
                    if(logger.isDebugEnabled()){
                        logger.debug("The menu field '" + enumName + "' had so many values that they could not all be collected. "
                                + "The field is usable as a number type only: display values were not collected.");
                    }
                    successfulQueriedFieldCount++;
                    //reset amounts large request handled
                    smallRequestsRemaining = 0;
                    maxRequestFields = MAX_REQUEST_FIELDS_SAFE;   //reset back to a save number
                    //successfulQueriedFieldCount is incremented to skip the current field.
                } else {
                    // Retry the failed batch one field per request; index is reset below to its
                    // first field. A failed 40-field batch becomes 40 single-field requests, then,
                    // if they all succeed, batches of 20.
                    largeEnumsPresent = true;
                    if (smallRequestsRemaining <= 0) {   //If we have completed our subrequests schedule another run of these
                        maxRequestFields = 1;
                        smallRequestsRemaining = requestFields.size();
                    }
                }
            }
            // Discard the batch. Fields of a failed batch are written again starting from index.
            currentBatchItemCount = 0;
            requestBuilder.setLength(0);
            requestFields = new LinkedHashMap<>(MAX_BATCH_ITEMS);
            index = successfulQueriedFieldCount; //reset the loop counter to the new start position unless a large request has been scheduled
        }
        return namedIdsByField;
    }
    /**
     * Appends one or two BatchRequestItems for the field and records its menu type in
     * requestFields, returning the number of items written. The item order must match the order
     * doGetNamedIds reads responses in.
     */
    private int writeBatchItemsForField(MetaDataField field,
            APIVersionData apiVersionData,
            Map<MetaDataField, Integer> requestFields,
            StringBuilder requestBuilder) {

        int itemsWritten = 1;
        String fieldName = getFieldName(field);
        requestBuilder.append(OPEN_BATCH_ITEM);
        if (field.getDataTypeName().endsWith("NAMED_ID")) {
            //Custom objects CANNOT have a parent ID - only standard objects can
            if (!field.getTable().getIsCustom() && apiVersionData.versionMatches(APIVersion.v1_4) &&
                !apiVersionData.hierarchyBlackListContains(fieldName)) {
                //We don't know if this item is hierarchical or flat yet - set the unknown batch field and we'll determine it later
                requestFields.put(field, UNKNOWN_MENU_TYPE);
                // The flat request follows as a second item, so this field uses two of the batch's
                // items.
                itemsWritten += 1;
                //Request a GetValuesForNamedIDHierarchyMsg
                requestBuilder.append(OPEN_NAMED_ID_HIERARCHY).append(apiVersionData.getVersionString()).append("\">");
                requestBuilder.append(OPEN_FIELD_NAME).append(fieldName).append(CLOSE_FIELD_NAME);
                requestBuilder.append(CLOSE_NAMED_ID_HIERARCHY);
                // Close the hierarchy item and open a second one for the flat request.
                // doGetNamedIds expects the hierarchy response first.
                requestBuilder.append(CLOSE_BATCH_ITEM).append(OPEN_BATCH_ITEM);
            } else {
                requestFields.put(field, FLAT_MENU);
            }
            requestBuilder.append(OPEN_NAMED_ID).append(apiVersionData.getVersionString()).append("\">");
            
            // Custom-object fields are qualified by their table's package namespace.
            if (field.getTable().getIsCustom()) {
                String requestFieldPackageNameXml = XMLStringUtils.escapeXML(field.getTable().getNameSpace());
                requestBuilder.append(OPEN_PACKAGE_NAME). append(requestFieldPackageNameXml).append(CLOSE_PACKAGE_NAME);
            }
            requestBuilder.append(OPEN_FIELD_NAME).append(fieldName).append(CLOSE_FIELD_NAME);
            requestBuilder.append(CLOSE_NAMED_ID);
        } else {
            // Fields whose type is not a named ID are requested only with the hierarchy message.
            requestFields.put(field, HIERARCHICAL_MENU);
            requestBuilder.append(OPEN_NAMED_ID_HIERARCHY).append(apiVersionData.getVersionString()).append("\">");
            requestBuilder.append(OPEN_FIELD_NAME).append(fieldName).append(CLOSE_FIELD_NAME);
            requestBuilder.append(CLOSE_NAMED_ID_HIERARCHY);
        }

        requestBuilder.append(CLOSE_BATCH_ITEM);

        return itemsWritten;
    }


    /**
     * Key used when blacklisting an oversized list and in log messages. For custom tables it is
     * prefixed with the package namespace: namespace "P" gives "P.Table.Field".
     */
    private static String getQualifiedFieldName(MetaDataField field){
        if (field.getTable().getIsCustom()) {
            return XMLStringUtils.escapeXML(field.getTable().getNameSpace()) + "." + getFieldName(field);
        } else {
            return getFieldName(field);
        }
    }

    /**
     * Returns "Table.Field", XML-escaped. It is used inside the request XML and as the hierarchy
     * blacklist key.
     */
    private static String getFieldName(MetaDataField field){
        return XMLStringUtils.escapeXML(field.getTable().getName() + "." + field.getName());
    }

    /**
     * Executes the request for a block of Named IDs.
     * @param requestFields
     * @param request
     * @param rnNameIdLists
     * @param apiVersionData
     * @param knownHierarchyFields a list of known hierarchy fields
     */
    private boolean doGetNamedIds(Map<MetaDataField, Integer> requestFields, String request,
                                  Map<MetaDataField, List<EnumerationRetriever.RNNamedIdVal>> rnNameIdLists, int maxEnumListSize,
                                  List<MetaDataField> knownHierarchyFields, APIVersionData apiVersionData)
    {
        // Returns true when every response item was parsed. Returns false on an empty 200 or an
        // HTML or empty 500, which the caller treats as too large and retries smaller. Everything
        // else throws RNEnumRetrivalException.
        try (HttpResponse response = ctx.retrieve(request, "Batch", this.httpParams)) {
            int responseCode = response.getResponseCode();
            switch (responseCode) {
                case 200:  //Get good response
                    // An empty 200 body is treated like an oversized response; try-with-resources
                    // still closes the response.
                    if ("0".equals(response.getHeader("Content-Length"))) {
                        return false;
                    }  //else fall through to the standard parse below
                    try (InputStream content = response.getInputStream()) {
                        //parse out our current token format
                        try (XMLWalker walker = new XMLWalker(content)) {
                            walker.enterRequiredElement("Envelope");
                            walker.enterElement("Header");
                            walker.skip();  //this is consuming all elements and leaving as Processed
                            walker.leaveElement(); //// Because the header wasn't processed the walker needs to be told needs to move up the hierarchy or it remains at the first element
                            walker.enterRequiredElement("Body");
                            walker.enterRequiredElement("BatchResponse");

                            // Responses are matched to fields purely by position. requestFields
                            // must therefore keep the order the items were written in, and a field
                            // of unknown menu type owns two consecutive items. Any count mismatch
                            // throws.
                            for (Map.Entry<MetaDataField, Integer> entry : requestFields.entrySet()) {
                                MetaDataField field = entry.getKey();
                                Integer type = entry.getValue();
                                if (walker.enterElement("BatchResponseItem")) {
                                    List<EnumerationRetriever.RNNamedIdVal> namedIdVals = parseNamedIdResponse(walker, field, type, maxEnumListSize, apiVersionData);
                                    // A null or empty result leaves the field out of the map.
                                    if (namedIdVals != null && namedIdVals.size() > 0) {
                                        rnNameIdLists.put(field, namedIdVals);
                                        if (HIERARCHICAL_MENU.equals(type)) {
                                            knownHierarchyFields.add(field);
                                        }
                                    }
                                    if (UNKNOWN_MENU_TYPE.equals(type)) {
                                        //Since we don't know we need to run a flat request
                                        walker.leaveElement();
                                        if (walker.enterElement("BatchResponseItem")) {
                                            // A non-empty hierarchy result wins, and the flat
                                            // response is skipped without parsing.
                                            if (rnNameIdLists.containsKey(field)) {
                                                //The hierarchical response was parsed successfully. If an error was encountered when the flat 
                                                //response was parsed, the newly populated hierarchyBlackList should not be checked for the field.
                                                knownHierarchyFields.add(field);
                                                walker.skip();
                                            } else {
                                                namedIdVals = parseNamedIdResponse(walker, field, FLAT_MENU, maxEnumListSize, apiVersionData);
                                                if (namedIdVals != null && namedIdVals.size() > 0) {
                                                    rnNameIdLists.put(field, namedIdVals);
                                                }
                                            }
                                        } else {
                                            throw new RNEnumRetrivalException("Mismatch between number of batch responses and number of fields");
                                        }
                                    }
                                    // Leaves the BatchResponseItem; parseNamedIdResponse has
                                    // already left its child element.
                                    walker.leaveElement();
                                } else {
                                    throw new RNEnumRetrivalException("Mismatch between number of batch responses and number of fields");
                                }
                            }
                            // Extra response items mean requests and responses are out of step.
                            if (walker.enterElement("BatchResponseItem")) {
                                throw new RNEnumRetrivalException("Mismatch between number of batch responses and number of fields");
                            }
                        }
                    }
                    return true;
                case 500:  //Possible good response, check errors
                    // With an HTML page or an empty body there is no SOAP fault to read. Returning
                    // false makes the caller retry with a smaller batch.
                    if (response.getHeader("Content-Type").contains("text/html") || "0".equals(response.getHeader("Content-Length"))) {
                        //no SOAP fault content means the response was too large
                        return false;
                    }
                    //parse out any faults returned
                    try (InputStream content = response.getInputStream()) {
                        String errorText = InputStreamUtility.getSOAPFault(content);
                        if ("access denied".equalsIgnoreCase(errorText)) {
                            errorText = errorText + ". Ensure the password is correct, the account is not locked and https is used.";
                        }
                        throw new RNEnumRetrivalException(errorText);
                    } catch (RNEnumRetrivalException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new RNEnumRetrivalException("Batch request returned unparseable SOAP Fault");
                    }
                default:
                    throw new RNEnumRetrivalException("Batch request returned unparsable error. HTTP Status Code: " 
                        + responseCode 
                        + ". Message: " + response.getResponseMessage());
            }
        } catch (RuntimeException e) {
            // RNEnumRetrivalException is unchecked, so it passes out unchanged here. Only checked
            // exceptions are wrapped.
            throw e;
        } catch (Exception ex) {  //Convert any other exceptions into a RNEnumRetrivalException
            throw new RNEnumRetrivalException("Error opening batch enumeration retrieval request", ex);
        }
    }

    /**
     * Parses the message inside one batch response item. Returns null when the list exceeds
     * maxEnumListSize or the server returned a RequestErrorFault; in both cases the field is
     * blacklisted. The walker is always left inside the BatchResponseItem for the caller to leave.
     */
    private List<EnumerationRetriever.RNNamedIdVal> parseNamedIdResponse(XMLWalker xr, MetaDataField requestField, Integer menuType, int maxEnumListSize, APIVersionData apiVersionData) {
        String responseMsg = xr.enterElement();
        switch (responseMsg) {
            case "GetValuesForNamedIDResponseMsg":
            case "GetValuesForNamedIDHierarchyResponseMsg":
                List<EnumerationRetriever.RNNamedIdVal> namedIdVals = new ArrayList<>();
                int entryCount = 0;
                while (xr.enterElement("Entry")) {
                    // 0 means no limit. The count is raised before the test, so a limit of 250
                    // accepts 250 entries and fails on the 251st.
                    if (maxEnumListSize != 0 && ++entryCount > maxEnumListSize) {
                        String enumName = getQualifiedFieldName(requestField);
                        apiVersionData.addToEnumBlackList(enumName);
                        if(logger.isDebugEnabled()){
                            logger.debug("The menu field '" + enumName + "' exceeded the size limit of " + maxEnumListSize +
                                " set by the hub configuration. The field is usable as a number type only: display values were not collected.");
                        }
                        //Skip through whats left to prepare the stream for the next batch response item
                        xr.skip();
                        // The skip and leave pairs close Entry and then the response message, in
                        // that order.
                        xr.leaveElement();
                        xr.skip();
                        xr.leaveElement();

                        return null;
                    }
                    xr.enterRequiredElement("ID");
                    //Flat responses carry the id as an attribute, hierarchy responses as element text
                    String id = responseMsg.equals("GetValuesForNamedIDResponseMsg") ? xr.getAttribute("id") : xr.getString();
                    xr.leaveElement();
                    xr.enterRequiredElement("Name");
                    String name = xr.getString().trim();
                    xr.leaveElement();
                    String parentId = null;
                    if (xr.enterElement("ParentID")) {
                        // A ParentID marked nil="true" counts as no parent.
                        if (!xr.getAttribute("nil", "false").equals("true")) {
                            parentId = xr.getString();
                        }
                        xr.leaveElement();
                    }
                    xr.leaveElement(); //Entry
                    namedIdVals.add(new EnumerationRetriever.RNNamedIdVal(id, name, parentId));
                }
                xr.leaveElement(); //response message
                EnumerationUtils.markDuplicates(namedIdVals);
                return namedIdVals;
            case "RequestErrorFault":
                String enumName = getFieldName(requestField);
                // A fault on the hierarchy request of an unknown-type field blacklists only the
                // hierarchy message, so later calls request the field flat. The flat item in this
                // same batch is still parsed by the caller.
                if(UNKNOWN_MENU_TYPE.equals(menuType)){
                    apiVersionData.addToHierarchyBlackList(enumName);
                } else {
                    apiVersionData.addToEnumBlackList(enumName);
                }
                //Skip through whats left to prepare the stream for the next batch response item
                xr.skip();
                xr.leaveElement();
                return null;
            default:
                // Any other message means the response is not in step with the request.
                throw new RNEnumRetrivalException("Unexpected batch response item: " + responseMsg);
        }
    }
}
