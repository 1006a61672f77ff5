/*
 * Builds enumerations for the named-ID fields of a metadata endpoint and attaches them to the
 * endpoint and its fields. populateEnumerations makes a one-use retriever whose
 * queryAndPopulateEndpoint takes the static per-version data and picks the fields to query with
 * findNamedIdFields, adding fields it rejects to that version's black list. It hands those fields
 * to the supplied EnumerationStrategy, which returns each field's values and fills the list of
 * hierarchical fields. populateEndpoint then builds an enumeration for each field, and a flat list
 * whose ids and names match a hierarchy is given that hierarchy's values. The black lists live in
 * VersionDataMap, so they carry over between calls until clearBlackLists runs.
 */
package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.rightnow.APIVersion;
import com.oracle.determinations.hub.rightnow.MetaDataEndPoint;
import com.oracle.determinations.hub.rightnow.MetaDataEnumValue;
import com.oracle.determinations.hub.rightnow.MetaDataEnumeration;
import com.oracle.determinations.hub.rightnow.MetaDataField;
import com.oracle.determinations.hub.rightnow.MetaDataFieldType;
import com.oracle.determinations.hub.rightnow.MetaDataLink;
import com.oracle.determinations.hub.rightnow.MetaDataObject;
import com.oracle.determinations.hub.rightnow.MetaDataTable;
import com.oracle.determinations.util.xml.XMLStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EnumerationRetriever {

    private static final Logger logger = LogManager.getLogger(EnumerationRetriever.class);

    /**
     * Initial capacity of the white list set, sized to hold all white list entries without re-hashing.
     */
    private static final int TYPICAL_WHITELIST_SIZE = 187;

    /**
     * Initial capacity of the list of enum fields to be queried.
     */
    private static final int TYPICAL_NO_ENUM_FIELDS = 250;

    /**
     * Initial capacity of the set of nested object foreign keys.
     */
    private static final int TYPICAL_NO_NESTED_FKS = 62;

    /**
     * This is used to size the internal hierarchy parent count field at initialization.
     */
    private static final int TYPICAL_HIERARCHY_SIZE = 30;

    /*
     * Qualified "NAMED_ID" fields that are always queried for enumeration values, even when they are linked to
     * another table or are nested object foreign keys.
     */
    private static final Set<String> EnumWhiteList = createWhiteList();

    /**
     * Per API version data, including the black lists of fields that are skipped when fetching named IDs.
     */
    private static final EnumMap<APIVersion, APIVersionData> VersionDataMap = createApiVersionData();

    /**
     * Iterates over the list of enum constants for {@link APIVersion} and returns a new EnumMap such that {@link
     * APIVersion} is the key and corresponding value is a new instance of {@link APIVersionData}
     * @return a new EnumMap containing all {@link APIVersion} enum constants/values
     */
    private static EnumMap<APIVersion, APIVersionData> createApiVersionData() {
        // Runs once, from the static field initialiser, so every retriever of a given version
        // shares one APIVersionData and its black lists.
        final EnumMap<APIVersion, APIVersionData> map = new EnumMap<>(APIVersion.class);
        for (APIVersion v : APIVersion.values()) {
            // Each constant gets an entry, so a lookup with a non-null version never returns null.
            map.put(v, new APIVersionData(v));
        }
        return map;
    }

    /**
     * Creates and returns an unmodifiable Set of qualified field names to act as a white list.
     */
    private static Set<String> createWhiteList() {
        Set<String> enumWhiteList = new HashSet<>(TYPICAL_WHITELIST_SIZE);
        // Entries are matched exactly, case included, against getQualifiedFieldName results; a
        // custom table's names carry a namespace prefix, so these unprefixed entries match only
        // non-custom fields.
        enumWhiteList.add("Account.Country");
        enumWhiteList.add("Account.EmailNotification");
        enumWhiteList.add("Account.Profile");
        enumWhiteList.add("Account.SalesSettings.DefaultCurrency");
        enumWhiteList.add("Account.SalesSettings.Territory");
        enumWhiteList.add("Account.StaffGroup");
        enumWhiteList.add("AccountSalesSettings.DefaultCurrency");
        enumWhiteList.add("AccountSalesSettings.Territory");
        enumWhiteList.add("Address.Country");
        enumWhiteList.add("Address.StateOrProvince");
        enumWhiteList.add("AnalyticsReportColumn.DataType");
        enumWhiteList.add("AnalyticsReportFilter.DataType");
        enumWhiteList.add("AnalyticsReportFilter.Operator");
        enumWhiteList.add("AnalyticsReportSearchFilter.Operator");
        enumWhiteList.add("Answer.AnswerType");
        enumWhiteList.add("Answer.AssignedTo.StaffGroup");
        enumWhiteList.add("Answer.Banner.ImportanceFlag");
        enumWhiteList.add("Answer.GuidedAssistance");
        enumWhiteList.add("Answer.Language");
        enumWhiteList.add("Answer.PositionInList");
        enumWhiteList.add("Answer.StatusWithType.Status");
        enumWhiteList.add("Answer.StatusWithType.StatusType");
        enumWhiteList.add("AnswerNotification.Answer");
        enumWhiteList.add("AnswerNotification.Interface");
        enumWhiteList.add("Banner.ImportanceFlag");
        enumWhiteList.add("CategoryNotification.Category");
        enumWhiteList.add("ChannelUsername.Channel");
        enumWhiteList.add("Contact.Address.Country");
        enumWhiteList.add("Contact.Address.StateOrProvince");
        enumWhiteList.add("Contact.Banner.ImportanceFlag");
        enumWhiteList.add("Contact.ContactType");
        enumWhiteList.add("Contact.MarketingSettings.EmailFormat");
        enumWhiteList.add("Contact.Source");
        enumWhiteList.add("ContactMarketingSettings.EmailFormat");
        enumWhiteList.add("DataValue.NamedIDHierarchyValue");
        enumWhiteList.add("DataValue.NamedIDValue");
        enumWhiteList.add("Email.AddressType");
        enumWhiteList.add("GenericField.DataValue.NamedIDHierarchyValue");
        enumWhiteList.add("GenericField.DataValue.NamedIDValue");
        enumWhiteList.add("GroupAccount.StaffGroup");
        enumWhiteList.add("Incident.AssignedTo.StaffGroup");
        enumWhiteList.add("Incident.Banner.ImportanceFlag");
        enumWhiteList.add("Incident.Category");
        enumWhiteList.add("Incident.Channel");
        enumWhiteList.add("Incident.ChatQueue");
        enumWhiteList.add("Incident.Disposition");
        enumWhiteList.add("Incident.Interface");
        enumWhiteList.add("Incident.Language");
        enumWhiteList.add("Incident.Mailbox");
        enumWhiteList.add("Incident.Mailing");
        enumWhiteList.add("Incident.Product");
        enumWhiteList.add("Incident.Queue");
        enumWhiteList.add("Incident.Severity");
        enumWhiteList.add("Incident.Source");
        enumWhiteList.add("Incident.StatusWithType.Status");
        enumWhiteList.add("Incident.StatusWithType.StatusType");
        enumWhiteList.add("InterfaceValue.Interface");
        enumWhiteList.add("Label.Language");
        enumWhiteList.add("LabelRequired.Language");
        enumWhiteList.add("MonetaryValue.Currency");
        enumWhiteList.add("MonetaryValue.ExchangeRate");
        enumWhiteList.add("Note.Channel");
        enumWhiteList.add("Opportunity.Banner.ImportanceFlag");
        enumWhiteList.add("Opportunity.Campaign");
        enumWhiteList.add("Opportunity.ClosedValue.Currency");
        enumWhiteList.add("Opportunity.ClosedValue.ExchangeRate");
        enumWhiteList.add("Opportunity.CostOfSale.Currency");
        enumWhiteList.add("Opportunity.CostOfSale.ExchangeRate");
        enumWhiteList.add("Opportunity.Interface");
        enumWhiteList.add("Opportunity.LeadRejectReason");
        enumWhiteList.add("Opportunity.ManagerValue.Currency");
        enumWhiteList.add("Opportunity.ManagerValue.ExchangeRate");
        enumWhiteList.add("Opportunity.PrimaryContact.ContactRole");
        enumWhiteList.add("Opportunity.ReturnValue.Currency");
        enumWhiteList.add("Opportunity.ReturnValue.ExchangeRate");
        enumWhiteList.add("Opportunity.SalesRepresentativeValue.Currency");
        enumWhiteList.add("Opportunity.SalesRepresentativeValue.ExchangeRate");
        enumWhiteList.add("Opportunity.Source");
        enumWhiteList.add("Opportunity.StageWithStrategy.Stage");
        enumWhiteList.add("Opportunity.StageWithStrategy.Strategy");
        enumWhiteList.add("Opportunity.StatusWithType.Status");
        enumWhiteList.add("Opportunity.StatusWithType.StatusType");
        enumWhiteList.add("Opportunity.Survey");
        enumWhiteList.add("Opportunity.Territory");
        enumWhiteList.add("Opportunity.WinLossReason");
        enumWhiteList.add("OpportunityContact.ContactRole");
        enumWhiteList.add("OpportunityContactDelta.ContactRole");
        enumWhiteList.add("Organization.Banner.ImportanceFlag");
        enumWhiteList.add("Organization.Industry");
        enumWhiteList.add("Organization.SalesSettings.TotalRevenue.Currency");
        enumWhiteList.add("Organization.SalesSettings.TotalRevenue.ExchangeRate");
        enumWhiteList.add("Organization.Source");
        enumWhiteList.add("OrganizationSalesSettings.TotalRevenue.Currency");
        enumWhiteList.add("OrganizationSalesSettings.TotalRevenue.ExchangeRate");
        enumWhiteList.add("Phone.PhoneType");
        enumWhiteList.add("ProductNotification.Product");
        enumWhiteList.add("PurchasedProduct.Campaign");
        enumWhiteList.add("PurchasedProduct.Mailing");
        enumWhiteList.add("PurchasedProduct.Organization");
        enumWhiteList.add("PurchasedProduct.Price.Currency");
        enumWhiteList.add("PurchasedProduct.Price.ExchangeRate");
        enumWhiteList.add("Quote.AdjustedTotal.Currency");
        enumWhiteList.add("Quote.AdjustedTotal.ExchangeRate");
        enumWhiteList.add("Quote.PriceSchedule");
        enumWhiteList.add("Quote.Status");
        enumWhiteList.add("Quote.Template");
        enumWhiteList.add("Quote.Total.Currency");
        enumWhiteList.add("Quote.Total.ExchangeRate");
        enumWhiteList.add("QuoteLineItem.AdjustedPrice.Currency");
        enumWhiteList.add("QuoteLineItem.AdjustedPrice.ExchangeRate");
        enumWhiteList.add("QuoteLineItem.AdjustedTotal.Currency");
        enumWhiteList.add("QuoteLineItem.AdjustedTotal.ExchangeRate");
        enumWhiteList.add("QuoteLineItem.OriginalPrice.Currency");
        enumWhiteList.add("QuoteLineItem.OriginalPrice.ExchangeRate");
        enumWhiteList.add("QuoteLineItem.Product");
        enumWhiteList.add("SalesProduct.Folder");
        enumWhiteList.add("SalesProductSchedule.Price.Currency");
        enumWhiteList.add("SalesProductSchedule.Price.ExchangeRate");
        enumWhiteList.add("SalesProductSchedule.Schedule");
        enumWhiteList.add("ServiceCategoryDelta.ServiceCategory");
        enumWhiteList.add("ServiceDispositionDelta.ServiceDisposition");
        enumWhiteList.add("ServiceProductDelta.ServiceProduct");
        enumWhiteList.add("SiteInterface.Language");
        enumWhiteList.add("SLAInstance.NameOfSLA");
        enumWhiteList.add("SLAInstance.StateOfSLA");
        enumWhiteList.add("StageWithStrategy.Stage");
        enumWhiteList.add("StageWithStrategy.Strategy");
        enumWhiteList.add("StandardContent.Folder");
        enumWhiteList.add("StandardContentContentValue.ContentType");
        enumWhiteList.add("StatusWithType.Status");
        enumWhiteList.add("StatusWithType.StatusType");
        enumWhiteList.add("Task.MarketingSettings.Campaign");
        enumWhiteList.add("Task.MarketingSettings.Document");
        enumWhiteList.add("Task.MarketingSettings.Mailing");
        enumWhiteList.add("Task.MarketingSettings.Survey");
        enumWhiteList.add("Task.Priority");
        enumWhiteList.add("Task.StatusWithType.Status");
        enumWhiteList.add("Task.StatusWithType.StatusType");
        enumWhiteList.add("Task.TaskTemplate");
        enumWhiteList.add("Task.TaskType");
        enumWhiteList.add("TaskMarketingSettings.Campaign");
        enumWhiteList.add("TaskMarketingSettings.Document");
        enumWhiteList.add("TaskMarketingSettings.Mailing");
        enumWhiteList.add("TaskMarketingSettings.Survey");
        enumWhiteList.add("Thread.Channel");
        enumWhiteList.add("Thread.ContentType");
        enumWhiteList.add("Thread.EntryType");
        enumWhiteList.add("TypedAddress.AddressType");
        enumWhiteList.add("TypedAddress.Country");
        enumWhiteList.add("TypedAddress.StateOrProvince");
        enumWhiteList.add("Variable.Folder");
        // Only this read-only view escapes the method, so the contents are fixed once the class is
        // initialised.
        return Collections.unmodifiableSet(enumWhiteList);
    }

    /**
     * Simple data class to temporarily hold a pairing of Named ID as a string and its lookup name, with an
     * optional parent ID for hierarchical items
     */
    static final class RNNamedIdVal {

        /**
         * id and name are required to be non-null by the constructor; parentId may be null.
         */
        public final String id;
        public final String name;
        // ID of the hierarchical parent item, or null for flat items
        public final String parentId;
        /**
         * Set through setDuplicateName (for example by EnumerationUtils.markDuplicates) and read
         * by createFromNamedIds to make the stored value unique; nothing here resets it.
         */
        public boolean isDuplicateName = false;

        RNNamedIdVal(String id, String name, String parentId) {
            // requireNonNull throws NullPointerException at construction, so createFromNamedIds
            // can use id and name without null checks.
            this.id = Objects.requireNonNull(id);
            this.name = Objects.requireNonNull(name);
            this.parentId = parentId;
        }

        public void setDuplicateName() {
            isDuplicateName = true;
        }
    }

    private final MetaDataEndPoint endPoint;
    private final EnumerationStrategy enumerationStrategy;
    private final APIVersion apiVersion;
    /**
     * Passed on unchanged to the version data and the strategy; no range check is made here.
     */
    private final int maxEnumListSize;

    /**
     * Private, so instances come only from populateEnumerations; the null checks fail before any
     * metadata is read or any query is made.
     */
    private EnumerationRetriever(final MetaDataEndPoint endpoint,
                                 final EnumerationStrategy enumerationStrategy,
                                 final APIVersion apiVersion,
                                 final int maxEnumListSize) {
        endPoint = Objects.requireNonNull(endpoint);
        this.apiVersion = Objects.requireNonNull(apiVersion);
        this.enumerationStrategy = Objects.requireNonNull(enumerationStrategy);
        this.maxEnumListSize = maxEnumListSize;
    }

    /**
     * Results are written into the endpoint (new enumerations, retyped fields) rather than
     * returned.
     */
    public static void populateEnumerations(MetaDataEndPoint endpoint,
                                            final EnumerationStrategy enumStrategy,
                                            final APIVersion apiVersion,
                                            final int maxEnumListSize) {
        final EnumerationRetriever retriever = new EnumerationRetriever(endpoint, enumStrategy, apiVersion,
                maxEnumListSize);

        retriever.queryAndPopulateEndpoint();
    }

    /**
     * Matched as a substring of a table's namespace in the table skip test of findNamedIdFields.
     */
    private static final String OBJECTS_NS = "objects.ws.rightnow.com/";

    private void queryAndPopulateEndpoint() {
        // The shared instance is returned, so black-list changes made during this run stay in
        // force for later runs with the same version.
        final APIVersionData apiVersionData = VersionDataMap.get(Objects.requireNonNull(apiVersion));
        // Done before fields are chosen or fetched, so the shared data holds this call's size for
        // the whole run.
        apiVersionData.updateMaxEnumListSize(maxEnumListSize);

        // The isDebugEnabled guard avoids building the black-list string when debug is off; it
        // shows only entries from earlier runs, because this run adds its rejects afterwards.
        if (!apiVersionData.enumBlackListIsEmpty() && logger.isDebugEnabled()) {
            logger.debug("The following OSvC fields will not be queried for enumeration values due to previous " +
                    "retrieval failures or defined exclusions: " + apiVersionData.enumBlackListToString());
        }

        final List<MetaDataField> fieldsToQuery = findNamedIdFields(apiVersionData);
        // Empty out-parameter that the strategy fills with the fields it finds to be hierarchical;
        // populateEndpoint expects each of them to have an entry in the returned map.
        final List<MetaDataField> knownHierarchyFields = new ArrayList<>(TYPICAL_HIERARCHY_SIZE);

        final Map<MetaDataField, List<RNNamedIdVal>> rnNameIdLists = enumerationStrategy.fetchNamedIDs(
                fieldsToQuery,
                knownHierarchyFields,
                apiVersionData,
                maxEnumListSize
        );

        populateEndpoint(rnNameIdLists, knownHierarchyFields);
    }

    /**
     * Walks tables in endpoint order and fields in table order, returning the fields to query;
     * linked or nested-key fields that are not white-listed go onto the version's black list, so
     * later runs skip them at the black-list check without redoing the link tests.
     */
    private List<MetaDataField> findNamedIdFields(APIVersionData apiVersionData) {
        final List<MetaDataField> fieldsToQuery = new ArrayList<>(TYPICAL_NO_ENUM_FIELDS);
        // Worked out once per call, before the table loop.
        final Set<String> nestedObjectForeignKeys = getNestedObjForeignKeys(endPoint);

        for (MetaDataTable table : endPoint.getTables().values()) {

            // A table is skipped only when all six tests hold: zero root input plus output users,
            // a name containing "CustomFields", a namespace containing OBJECTS_NS, name equal to
            // type name, no primary keys and no links. If any one fails, for example the table has
            // a primary key, its fields are scanned.
            if (table.getRootInputUser() + table.getRootOutputUser() == 0 && table.getName().contains("CustomFields") && table.getNameSpace().contains(OBJECTS_NS) && table.getName().equals(table.getTypeName()) && table.getPrimaryKeys().isEmpty() && table.getLinks().isEmpty()) {
                continue;
            }

            for (MetaDataField field : table.getFields()) {
                final String fieldName = field.getName();
                final String typeName = field.getDataTypeName();

                // The type must contain NAMED_ID and must not end in "_LIST", so a type such as
                // X_NAMED_ID_LIST is skipped even though it contains NAMED_ID; the two account
                // fields are skipped in every table.
                if (!typeName.contains("NAMED_ID") || typeName.endsWith("_LIST") ||
                        fieldName.equals("CreatedByAccount") ||
                        fieldName.equals("UpdatedByAccount")) {
                    continue;
                }

                // The same string keys the black list, the white list, the nested key set and the
                // enumeration name.
                final String enumName = getQualifiedFieldName(field);

                // Checked before the white list, so a black-listed name is skipped even when it is
                // also white-listed.
                if (apiVersionData.enumBlackListContains(enumName)) {
                    continue;
                }

                MetaDataLink enumLink = null;
                // Takes the first outgoing link whose source key is this field, but only from a
                // non-custom table whose target is absent or non-custom; for a custom table
                // enumLink stays null.
                for (MetaDataLink link : field.getTable().getOutgoingLinks()) {
                    if (link.getSourceKey().equals(fieldName) && (!table.getIsCustom()) && (null == endPoint.getTables().get(link.getTarget()) || !endPoint.getTables().get(link.getTarget()).getIsCustom())) {
                        enumLink = link;
                        break;
                    }
                }

                // && binds tighter than ||, so this reads (no link and not a nested key) or
                // white-listed. A linked field named in the white list is still queried; an
                // unlinked nested key not in the white list goes to the black list.
                if (null == enumLink && !nestedObjectForeignKeys.contains(enumName) || EnumWhiteList.contains(enumName)) {
                    fieldsToQuery.add(field);
                } else {
                    // The entry stays until clearBlackLists runs, even if the endpoint's links
                    // change later.
                    apiVersionData.addToEnumBlackList(enumName);
                }
            }
        }
        return fieldsToQuery;
    }

    /**
     * Collects "Table.Field" names of fields reached through dotted link source keys. For source
     * key "A.B.C" on table T, A is resolved on T as an object (via its table name) or a list field
     * (via its data type name), B likewise on the table found, and C must be a field there, giving
     * "thatTable.C".
     */
    private static Set<String> getNestedObjForeignKeys(MetaDataEndPoint endPoint) {
        HashSet<String> keys = new HashSet<>(TYPICAL_NO_NESTED_FKS);
        LinkedHashMap<String, MetaDataTable> tableMap = endPoint.getTables();

        for (final MetaDataTable table : tableMap.values()) {
            // The label lets a failed lookup of any middle segment abandon the whole link rather
            // than only the inner loop.
            iterateLinks: for (MetaDataLink link : table.getOutgoingLinks()) {
                if (link.getSourceKey().contains(".")) {
                    String[] fullAddress = link.getSourceKey().split("\\.");
                    MetaDataTable nestedTable = table;
                    // j is the last index, so every segment but the last is a path step; a key
                    // with one dot takes one step.
                    for (int i = 0, j = fullAddress.length - 1; i < j; ++i) {
                        MetaDataObject nestedObj;
                        if ((nestedObj = nestedTable.getObject(fullAddress[i])) != null) {
                            nestedTable = tableMap.get(nestedObj.getTableName());
                        } else {
                            MetaDataField nestedListField;
                            if ((nestedListField = nestedTable.getListField(fullAddress[i])) != null) {
                                nestedTable = tableMap.get(nestedListField.getDataTypeName());
                            } else {
                                continue iterateLinks;
                            }
                        }
                    }
                    MetaDataField field = nestedTable.getField(fullAddress[fullAddress.length - 1]);
                    if (field == null) {
                        // Still inside the labeled loop, so this moves on to the next link just as
                        // the labeled continue does.
                        continue;
                    }
                    // Built from the plain table and field names, without escaping or namespace
                    // prefix.
                    keys.add(nestedTable.getName() + "." + field.getName());
                }
            }
        }
        return keys;
    }

    /**
     * Custom tables get their escaped namespace in front, so namespace "ns", table "T" and field
     * "F" give "ns.T.F" and same-named fields in different namespaces stay distinct.
     */
    private static String getQualifiedFieldName(MetaDataField field) {
        if (field.getTable().getIsCustom()) {
            return XMLStringUtils.escapeXML(field.getTable().getNameSpace()) + "." + getFieldName(field);
        }

        return getFieldName(field);

    }

    private static String getFieldName(MetaDataField field) {
        return XMLStringUtils.escapeXML(field.getTable().getName() + "." + field.getName());
    }

    /**
     * Runs in two passes. Every hierarchy field first gets its enumeration and is grouped by value
     * count. The second pass treats any field not yet ENUMERATED_VALUE as flat, which relies on
     * the first pass having retyped the hierarchy fields.
     */
    private void populateEndpoint(Map<MetaDataField, List<RNNamedIdVal>> nameIdMap, List<MetaDataField> knownHierarchyFields) {
        HashMap<Integer, List<MetaDataField>> hierarchyCountMap = new HashMap<>(TYPICAL_HIERARCHY_SIZE);
        for (final MetaDataField field : knownHierarchyFields) {
            final List<RNNamedIdVal> nameIdList = nameIdMap.get(field);
            final int enumCount = nameIdList.size();
            // Grouping by size means a flat list is compared only with hierarchies of the same
            // length; hierarchies of 12, 12 and 30 values give {12: [h1, h2], 30: [h3]}.
            List<MetaDataField> hierFields = hierarchyCountMap.get(enumCount);
            if (hierFields == null) {
                hierarchyCountMap.put(enumCount, hierFields = new ArrayList<>());
            }
            hierFields.add(field);
            setEnumerationsForField(field, nameIdList);
        }

        // reuse a hierarchy's values for any flat list that exactly matches it
        for (Map.Entry<MetaDataField, List<RNNamedIdVal>> entry : nameIdMap.entrySet()) {
            final MetaDataField field = entry.getKey();
            // Fields retyped in the first pass, the hierarchies, are left alone here.
            if (field.getType() != MetaDataFieldType.ENUMERATED_VALUE) {
                final List<RNNamedIdVal> flatNameIdList = entry.getValue();
                List<RNNamedIdVal> matchingHierarchyList = null;

                final int listSize = flatNameIdList.size();
                final List<MetaDataField> potentialsList = hierarchyCountMap.get(listSize);
                if (potentialsList != null) {
                    // Compares position by position on id and name only, so parentId is ignored
                    // and the first mismatch moves on to the next candidate; an empty flat list
                    // matches an empty hierarchy at once.
                    iterateHierachies: for (MetaDataField hierarchyField : potentialsList) {
                        final List<RNNamedIdVal> hierachicalNameIdList = nameIdMap.get(hierarchyField);
                        for (int i = 0; i < listSize; ++i) {
                            final RNNamedIdVal flatEnum = flatNameIdList.get(i);
                            final RNNamedIdVal hierEnum = hierachicalNameIdList.get(i);
                            if (!flatEnum.id.equals(hierEnum.id) || !flatEnum.name.equals(hierEnum.name)) {
                                continue iterateHierachies;
                            }
                        }
                        // The first full match wins, in the order the strategy added fields to
                        // knownHierarchyFields.
                        matchingHierarchyList = hierachicalNameIdList;
                        break;
                    }
                }
                // On a match the flat field's enumeration is built from the hierarchy's entries,
                // parent ids and duplicate flags included, but it is still a separate enumeration
                // named after the flat field.
                setEnumerationsForField(field, matchingHierarchyList != null ? matchingHierarchyList : flatNameIdList);
            }
        }
    }

    private void setEnumerationsForField(MetaDataField field, final List<RNNamedIdVal> nameIdList) {
        final String enumName = getQualifiedFieldName(field);
        // The enumeration is named by the same qualified name used for the black list; retyping
        // the field afterwards is what the second pass of populateEndpoint relies on.
        MetaDataEnumeration metaEnum = createFromNamedIds(nameIdList, enumName);
        endPoint.addEnumeration(metaEnum);
        field.setType(MetaDataFieldType.ENUMERATED_VALUE);
        field.setFieldEnum(metaEnum);
    }

    private static MetaDataEnumeration createFromNamedIds(final List<RNNamedIdVal> vals, String enumName) {
        // Name and second argument are both enumName, and values are typed as strings.
        final MetaDataEnumeration metaEnum = new MetaDataEnumeration(enumName, enumName, MetaDataFieldType.STRING);
        // Sized from the list length, for example 40 values give an initial capacity of 50.
        final HashMap<String, MetaDataEnumValue> valsById = new HashMap<>((int)(vals.size() / 0.8));
        boolean hasParent = false;
        boolean dupesAlreadyLogged = false;

        for (final RNNamedIdVal rnVal : vals) {
            // Make duplicate names unique by appending the ID, keeping the plain name for display
            String val = rnVal.name;
            String display = null;
            // A duplicate name becomes unique but keeps its plain text for display: name "Other"
            // with id "7" is stored as "Other(ID 7)" and shown as "Other"; other values get a null
            // display.
            if (rnVal.isDuplicateName) {
                val += "(ID " + rnVal.id + ")";
                display = rnVal.name;
            }

            // Checked before addValue, so it finds an earlier item with this id; only the first
            // such clash per enumeration is logged, and only when debug is on.
            if (logger.isDebugEnabled() && !dupesAlreadyLogged && rnVal.id != null && metaEnum.getValueById(rnVal.id) != null) {
                dupesAlreadyLogged = true;
                logger.debug("The menu field '" + enumName + "' contained items with duplicate IDs, so the " +
                        "last of each conflicting item has replaced prior item(s).");
            }

            // For a repeated id the map keeps the value added last, and that value is the one used
            // for parent links below.
            valsById.put(rnVal.id, metaEnum.addValue(rnVal.id, val, display, false));

            if (rnVal.parentId != null) {
                // Lets a list with no parent ids skip the second loop.
                hasParent = true;
            }
        }
        if (hasParent) {
            // Runs after every value exists, so a parent listed after its child is still found; a
            // parent id not in the list leaves that value without a display parent.
            for (final RNNamedIdVal rnVal : vals) {
                // support hierarchical menu items
                if (rnVal.parentId != null) {
                    final MetaDataEnumValue val = valsById.get(rnVal.id);
                    final MetaDataEnumValue parent = valsById.get(rnVal.parentId);
                    if (val != null && parent != null) {
                        val.setDisplayParent(parent);
                    }
                }
            }
        }
        return metaEnum;
    }

    /**
     * Clears the black lists held for every {@link APIVersion}. See {@link APIVersionData#clearBlackLists}.
     */
    public static void clearBlackLists() {
        // Because the map is static, this affects every later populateEnumerations call for every
        // version.
        for (APIVersionData versionData : VersionDataMap.values()) {
            versionData.clearBlackLists();
        }
    }

    /**
     * Returns the current blacklist of qualified OSvC enumeration field names that are not queried for
     * enumeration values.
     * @return a copy of the current {@link TreeSet} of OSvC fields not to be queried for enumerations for the
     * given version
     */
    public static TreeSet<String> currentEnumBlackList(APIVersion version) {
        // The map holds every version constant, so a non-null version always finds its data.
        return VersionDataMap.get(version).copyOfEnumBlackList();
    }

    /**
     * Returns the current hierarchy blacklist of OSvC enumeration fields for the given version.
     * @return a copy of the current {@link TreeSet} of OSvC hierarchy field addresses not to be queried for
     * enumerations
     */
    public static TreeSet<String> currentHierarchyBlackList(APIVersion version) {
        // Reads the same shared per-version data as currentEnumBlackList, so it reflects every run
        // since the last clearBlackLists.
        return VersionDataMap.get(version).copyOfHierarchyBlackList();
    }
}
