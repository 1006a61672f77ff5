/*
 * Serves a read-only REST collection of hub audit log entries and single entries by numeric ID. A
 * GET carrying "m" may return one pseudo entry (the object type list or the download limit) built
 * locally instead of read from the log. Otherwise an Audit is attached to the request, and entries
 * come either from a "q" query or from a page described by the shared PagingInfo. For a query,
 * QueryParameter calls back into update and replace on this instance to map property names to
 * columns and to expand operation groups. The paging state and queryString set while fetching are
 * read afterwards by getJsonLinks and getQueryString.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditEntry;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.AuditOperationGroup;
import com.oracle.determinations.hub.audit.PagingInfo;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.query.QueryBinaryExpression;
import com.oracle.determinations.hub.query.QueryConjunction;
import com.oracle.determinations.hub.query.QueryCustomExpression;
import com.oracle.determinations.hub.query.QueryExpressionReplacer;
import com.oracle.determinations.hub.query.QueryField;
import com.oracle.determinations.hub.query.QueryField.QueryFieldType;
import com.oracle.determinations.hub.query.QueryFieldUpdater;
import com.oracle.determinations.hub.query.QueryOperator;
import com.oracle.determinations.hub.query.QueryParameter;
import com.oracle.determinations.hub.query.QueryValueUtils;
import com.oracle.determinations.hub.service.AuditingService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Link;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * The class implements the collection to support a list of audit entries.
 **/
public class AuditEntriesV12_2_19 extends CollectionResource implements QueryFieldUpdater, QueryExpressionReplacer
   {
   /**
    * This must stay declared above paging, because field initializers run in order and paging's
    * initializer reads the maximum page size from this service.
    */
   private AuditingService AUDITING_SERVICE = ServiceLocator.getInstance().getAuditingService();

   /**
    * The name of the resource.
    */
   public static final String AUDIT_ENTRIES = "audit-entries";

   /**
    * The description of the resource.
    */
   private static final String RESOURCE_DESCRIPTION = "Get entries from the Intelligent Advisor Hub audit log.";

   /**
    * The resource descriptor.
    */
   public static final CollectionResourceDescriptor DESCRIPTOR =
   new CollectionResourceDescriptor(AUDIT_ENTRIES, AUDIT_ENTRIES, RESOURCE_DESCRIPTION, AuditEntryV12_2_12.DESCRIPTOR, EnumSet.of(RESTRequest.Method.GET));

   /**
    * Request parameter names; each one is also written back under the same name by toQueryString,
    * so links round-trip.
    */
   private static final String LIMIT_PARAMETER = "limit";

   private static final String OFFSET_PARAMETER = "offset";

   private static final String FRACTION_PARAMETER = "fraction";

   private static final String SNAPSHOT_PARAMETER = "snapshot";

   private static final String QUERY_PARAMETER = "q";

   /**
    * Values of "m" that pick the pseudo object-type entry, the pseudo download-limit entry, or the
    * internal download read.
    */
   private static final String MESSAGE_PARAMETER = "m";

   private static final String OBJECT_TYPES = "allobjecttypes";

   private static final String MAX_RECORDS_DOWNLOAD = "maxauditentriesdownload";

   private static final String HUB_MESSAGE = "hub";

   /**
    * Starts at the service's per-page maximum and offset 0, and is then changed by
    * initializePagingOptions; getJsonLinks reads whatever state is left from the fetch.
    */
   private PagingInfo paging = new PagingInfo(AUDITING_SERVICE.getMaximumRecordsPerPage(), 0);

   /**
    * Stays null unless the paging path ran; query and "m" pseudo requests leave it unset.
    */
   private String queryString;

   /**
    * The constructor.
    * @param resourceName is the name.
    * @param parent is the parent.
    */
   public AuditEntriesV12_2_19(String resourceName, Resource parent)
      {
      super(resourceName, parent);
      }

   private void initializePagingOptions(RESTRequest request)
      {
      // Limit is applied before fraction is checked, so the fraction is validated against the
      // requested limit rather than the default.
      if (request.hasParameter(LIMIT_PARAMETER)) paging.setLimit(toNumber(request.getParameter(LIMIT_PARAMETER), LIMIT_PARAMETER));
      if (request.hasParameter(OFFSET_PARAMETER)) paging.setOffset(toNumber(request.getParameter(OFFSET_PARAMETER), OFFSET_PARAMETER));

      if (request.hasParameter(FRACTION_PARAMETER))
         {
         int fraction = toNumber(request.getParameter(FRACTION_PARAMETER), FRACTION_PARAMETER);
         // Fractions outside 0 to limit-1 fall back to 0; with limit 20, a fraction of 20 or 35
         // becomes 0 and 19 is kept.
         if ((fraction < 0) || (fraction >= paging.getLimit())) fraction = 0;
         paging.setFraction(fraction);
         }

      if (request.hasParameter(SNAPSHOT_PARAMETER)) paging.setSnapshot(toNumber(request.getParameter(SNAPSHOT_PARAMETER), SNAPSHOT_PARAMETER));
      // Built from the normalized paging values, so defaults drop out; offset 0 with limit at the
      // page maximum yields "".
      queryString = toQueryString(paging.getOffset(), paging.getLimit(), paging.getFraction(), paging.getSnapshot());
      }

   /**
    * Accepts every instance; filtering is left to the auditing service.
    */
   protected boolean isQuerySatisfied(Resource instance, String queryString, RESTRequest request)
      {
      return true;
      }

   @Override
   protected CollectionResourceDescriptor getResourceDescriptor()
      {
      return DESCRIPTOR;
      }

   protected Resource getSubResourceInstance(String subResourceName, RESTRequest request)
      {
      // A null name yields no sub-resource and no audit.
      if (subResourceName != null)
         {
         Audit audit = new Audit(String.format("Read audit entry '%s'", subResourceName),
                                 String.format("Cannot read audit entry '%s'", subResourceName),
                                 AuditObjectType.AUDIT_ENTRY, AuditOperation.READ);
         // Attached before the permission lookup so that a permission failure below is still
         // recorded against this read.
         request.setAudit(audit);

         try
            {
            PermissionContext context = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(context);

            // A name that is not a plain integer makes parseInt throw; the general catch turns
            // that into a REST exception without marking the audit failed.
            AuditEntry entry = AUDITING_SERVICE.getEntry(Integer.parseInt(subResourceName), context);
            // An unknown ID returns null with no object ID set on the audit.
            if (entry == null) return null;

            audit.setObjectID(entry.getID());
            return new AuditEntryV12_2_12("" + entry.getID(), this, entry);
            }
         catch (HubPermissionException e)
            {
            // Only permission failures are recorded on the audit; other errors are rethrown
            // without it.
            audit.setFail(e);
            throw request.getRESTException(e);
            }
         catch (Exception e)
            {
            throw request.getRESTException(e);
            }
         }

      return null;
      }

   @Override
   protected Collection<Resource> getAllCollectionInstances(RESTRequest request)
      {
      // Stays null on the pseudo "m" paths, and when the permission lookup throws first, so the
      // catch blocks must check it.
      Audit audit = null;
      boolean internal = false;

      try
         {
         ArrayList<Resource> instances = new ArrayList<>();
         List<AuditEntry> entries = null;
         PermissionContext context = OPAHubRESTServlet.getPermissionContext(request);

         // An unrecognized "m" value is ignored and the request falls through to a normal read.
         if (request.hasParameter(MESSAGE_PARAMETER))
            {
            String m = request.getParameter(MESSAGE_PARAMETER);

            if (OBJECT_TYPES.equals(m))
               entries = getPseudoAuditEntryForObjectTypes();
            else
            if (MAX_RECORDS_DOWNLOAD.equals(m))
               entries = getPseudoMaxRecordsDownload();
            else
            if (HUB_MESSAGE.equals(m))
               internal = true;
            }

         // Null here means no pseudo entry was chosen: no "m", "m" equal to "hub", or an unknown
         // value.
         if (entries == null)
            {
            audit = createAudit(request, context, internal);

            if (request.hasParameter(QUERY_PARAMETER))
               {
               String q = request.getParameter(QUERY_PARAMETER);
               QueryParameter parameter = new QueryParameter(q, this, this); // this is QueryFieldUpdater, this is QueryExpressionReplacer.
               // Records the query text taken from the parsed parameter.
               audit.addDetail(QUERY_PARAMETER, parameter.getText());

               entries = AUDITING_SERVICE.getEntries(parameter, context, internal);
               // The download audit is marked successful only when the query returned at least one
               // entry.
               if (internal && (entries.size() > 0)) audit.setSuccess();
               }
            else
               {
               // Paging is only read on the non-query path, so the page links and queryString
               // reflect only page requests.
               initializePagingOptions(request);
               entries = AUDITING_SERVICE.getPageEntries(paging, context);
               }
            }

         for (AuditEntry entry : entries)
            {
            // Each entry's numeric ID becomes its resource name, matching the parse in
            // getSubResourceInstance.
            instances.add(new AuditEntryV12_2_12("" + entry.getID(), this, entry));
            }

         return instances;
         }
      catch (HubPermissionException e)
         {
         // Permission failures reach the audit only if one was created before the failure.
         if (audit != null) audit.setFail(e);
         throw request.getRESTException(e);
         }
      catch (Exception e)
         {
         throw request.getRESTException(e);
         }
      }

   private Audit createAudit(RESTRequest request, PermissionContext context, boolean internal)
      {
      Audit audit;

      // Internal "hub" requests are logged as downloads with a success message; ordinary reads use
      // READ.
      if (internal)
         {
         audit = new Audit("Downloaded audit entries", "Cannot download audit entries", AuditObjectType.AUDIT_ENTRY, AuditOperation.DOWNLOAD);
         }
      else
         {
         // Ordinary reads get an empty success message.
         audit = new Audit("", "Cannot read audit entries", AuditObjectType.AUDIT_ENTRY, AuditOperation.READ);
         }

      request.setAudit(audit);
      audit.setAuthentication(context);

      return audit;
      }

   /**
    * Returns a one-element list holding a pseudo entry whose text lists the object types.
    */
   private List<AuditEntry> getPseudoAuditEntryForObjectTypes()
      {
      List<AuditEntry> result = new ArrayList<>();
      List<String> types = new ArrayList<>();

      for (AuditObjectType value : AuditObjectType.values())
         {
         // NONE and GSE_PASSWORD are left out of the list.
         if ((value != AuditObjectType.NONE) && (value != AuditObjectType.GSE_PASSWORD)) types.add(value.getText());
         }

      // Case-insensitive order, so "b", "A", "c" sort to "A", "b", "c".
      Collections.sort(types, new Comparator<String>()
                              {
                              @Override
                              public int compare(String s1, String s2)
                                 {
                                 return s1.compareToIgnoreCase(s2);
                                 }
                              });

      StringBuilder builder = new StringBuilder();

      for (int i = 0; i < types.size(); ++i)
         {
         String type = types.get(i);
         // Joined with ';' and no trailing separator: "A;b;c".
         if (i > 0) builder.append(';');
         builder.append(type);
         }

      AuditEntry entry = new AuditEntry(new Date(), -1, "opa-hub", "request for object types",
                                        "", -1, "", true, builder.toString(), false);

      // ID -1 becomes the resource name "-1" when this entry is wrapped.
      entry.setID(-1);
      result.add(entry);
      return result;
      }

   private List<AuditEntry> getPseudoMaxRecordsDownload()
      {
      List<AuditEntry> result = new ArrayList<>();
      // The service's download maximum is passed as the second constructor argument, where the
      // object-type pseudo entry passes -1.
      AuditEntry entry = new AuditEntry(new Date(), AUDITING_SERVICE.getMaximumRecordsForDownload(), "opa-hub", "request for maximum records for download",
                                        "", -1, "", true, "", false);

      entry.setID(-1);
      result.add(entry);
      return result;
      }

   /**
    * Get the property value.
    * @param property is the property.
    * @return the value.
    */
   protected Object getPropertyValue(Property property, RESTRequest request)
      {
      return null;
      }

   /**
    * Should we hide the property?
    * @param property is the property to hit.
    * @return true if we should.
    */
   protected boolean hideProperty(Property property)
      {
      return false;
      }

   /**
    * Add the paging links to the JSON response.
    * @param request is the REST request.
    * @return the links to add to the response.
    */
   @Override
   protected List<Link> getJsonLinks(RESTRequest request)
      {
      // Adds previous and next links to the base links, using paging state left by the last page
      // fetch.
      List<Link> links = super.getJsonLinks(request);
      String canonicalUrl = request.getHREF(this, true);

      if (paging.getHasPrevious())
         {
         // The previous link keeps the previous fraction, so going back can land on a partial
         // page.
         String previousUrl = canonicalUrl +
                              toQueryString(paging.getPreviousOffset(), paging.getPreviousLimit(), paging.getPreviousFraction(), paging.getSnapshot());
         links.add(new Link("previousPage", previousUrl));
         }

      if (paging.getHasNext())
         {
         // The next link always resets the fraction to 0.
         String nextUrl = canonicalUrl +
                          toQueryString(paging.getNextOffset(), paging.getNextLimit(), 0, paging.getSnapshot());
         links.add(new Link("nextPage", nextUrl));
         }

      return links;
      }

   /**
    * Get the query string.
    * @return the query string.
    */
   protected String getQueryString()
      {
      return queryString;
      }

   /**
    * Returns an empty string when offset, limit, fraction and snapshot are all defaults. A limit equal to
    * the per-page maximum counts as the default and is omitted. For example, offset 40, limit 20,
    * fraction 0 and snapshot 7 with a maximum of 50 give "?offset=40&limit=20&snapshot=7".
    */
   private String toQueryString(int offset, int limit, int fraction, int snapshot)
      {
      int maximumRecordsPerPage = AUDITING_SERVICE.getMaximumRecordsPerPage();
      // All parameters at their defaults, a limit of 0 or below included, produce no query string
      // at all.
      if ((offset <= 0) && ((limit <= 0) || (limit == maximumRecordsPerPage)) && (fraction <= 0) && (snapshot <= 0)) return "";

      boolean hasParameter = false;
      StringBuilder builder = new StringBuilder();
      builder.append('?'); // needed since we'll include it as part of the HREF

      // Parameters are appended in a fixed order (offset, limit, fraction, snapshot), and
      // hasParameter decides whether '&' goes before each one.
      if (offset > 0)
         {
         hasParameter = true;
         builder.append(String.format("%s=%d", OFFSET_PARAMETER, offset));
         }

      if ((limit > 0) && (limit != maximumRecordsPerPage))
         {
         if (hasParameter) builder.append('&');
         hasParameter = true;
         builder.append(String.format("%s=%d", LIMIT_PARAMETER, limit));
         }

      if (fraction > 0)
         {
         if (hasParameter) builder.append('&');
         hasParameter = true;
         builder.append(String.format("%s=%d", FRACTION_PARAMETER, fraction));
         }

      if (snapshot > 0)
         {
         if (hasParameter) builder.append('&');
         hasParameter = true;
         builder.append(String.format("%s=%d", SNAPSHOT_PARAMETER, snapshot));
         }

      return builder.toString();
      }

   /**
    * Accepts only non-empty strings made entirely of digits, so signs, spaces and decimals are
    * rejected with the parameter's name in the message.
    */
   private int toNumber(String textValue, String name)
      {
      if ((textValue == null) || (textValue.length() == 0)) throw new IllegalArgumentException(String.format("'%s' has no value", name));

      for (char c : textValue.toCharArray())
         {
         if (!Character.isDigit(c)) throw new IllegalArgumentException(String.format("'%s' is not a number", name));
         }

      // Digit-only text too large for an int, such as "99999999999", still passes the check and
      // makes parseInt throw NumberFormatException.
      return Integer.parseInt(textValue);
      }

   /**
    * Matches the query field's alias against the entry descriptor's property names ignoring case,
    * rewrites the alias to the property's exact spelling and type, then maps it to a column name
    * and column type.
    */
   @Override
   public void update(QueryField field)
      {
      String alias = field.getAlias();

      for (Property property : AuditEntryV12_2_12.DESCRIPTOR.getDescriptorProperties())
         {
         if (alias.toLowerCase().equals(property.getName().toLowerCase()))
            {
            field.setAlias(property.getName());
            // Re-read so the switch below sees the canonical spelling; an alias typed in different
            // case would otherwise match no case label.
            alias = field.getAlias();
            field.setAliasType(QueryParameterUtils.toQueryFieldType(property.getType()));
            break;
            }
         }

      // A null alias type means no descriptor property matched the alias.
      if (field.getAliasType() == null)
         {
         throw new IllegalArgumentException(String.format("Cannot find property '%s'", field.getAlias()));
         }

      // A descriptor property with no case here is rejected by the default branch, so new entry
      // properties need a case to be queryable.
      switch (alias)
         {
         case AuditEntryV12_2_12.AUDIT_ID:
            field.setFieldName("audit_id");
            field.setFieldType(QueryFieldType.INTEGER);
            break;

         case AuditEntryV12_2_12.AUDIT_DATE:
            field.setFieldName("audit_date");
            field.setFieldType(QueryFieldType.TIMESTAMP);
            break;

         case AuditEntryV12_2_12.AUDIT_AUTH_ID:
            field.setFieldName("auth_id");
            field.setFieldType(QueryFieldType.INTEGER);
            break;

         case AuditEntryV12_2_12.AUDIT_AUTH_NAME:
            field.setFieldName("auth_name");
            field.setFieldType(QueryFieldType.STRING);
            break;

         case AuditEntryV12_2_12.AUDIT_DESCRIPTION:
            field.setFieldName("description");
            field.setFieldType(QueryFieldType.STRING);
            break;

         case AuditEntryV12_2_12.AUDIT_OBJECT_TYPE:
            field.setFieldName("object_type");
            field.setFieldType(QueryFieldType.STRING);
            break;

         case AuditEntryV12_2_12.AUDIT_OBJECT_ID:
            field.setFieldName("object_id");
            field.setFieldType(QueryFieldType.INTEGER);
            break;

         case AuditEntryV12_2_12.AUDIT_OPERATION:
            field.setFieldName("operation");
            field.setFieldType(QueryFieldType.STRING);
            break;

         case AuditEntryV12_2_12.AUDIT_OUTCOME:
            // The outcome property is stored as an integer in the "result" column.
            field.setFieldName("result");
            field.setFieldType(QueryFieldType.INTEGER);
            break;

         case AuditEntryV12_2_12.AUDIT_DETAILS:
            field.setFieldName("extension");
            field.setFieldType(QueryFieldType.STRING);
            break;

         default:
            throw new IllegalArgumentException(String.format("There is no field for property '%s'", alias));
         }
      }

   /**
    * Expands an equality test on "operationGroup" into one test per operation in that group and
    * returns null for any other alias.
    */
   @Override
   public QueryCustomExpression replace(QueryBinaryExpression expression)
      {
      QueryField field = expression.getField();
      String alias = field.getAlias();

      if ("operationGroup".equalsIgnoreCase(alias))
         {
         QueryOperator operator = expression.getOperator();
         // Only = and != can be expanded; ordering comparisons on a group are rejected.
         if ((operator != QueryOperator.EQUAL) && (operator != QueryOperator.NOT_EQUAL))
            {
            throw new IllegalArgumentException(String.format("The operation '%s' is not supported for property '%s'",
                                                             operator.toString(), alias));
            }

         String value = QueryValueUtils.toText(expression.getValue());
         AuditOperationGroup group = AuditOperationGroup.fromString(value);
         // A value that maps to NONE is rejected, naming the value as given.
         if (group == AuditOperationGroup.NONE)
            {
            throw new IllegalArgumentException(String.format("The value '%s' is not supported for property '%s'",
                                                             expression.getValue(), alias));
            }

         // = becomes an OR of "operation = x" tests, and != becomes an AND of "operation != x"
         // tests; a group of X and Y with != gives operation != X AND operation != Y.
         QueryCustomExpression custom = new QueryCustomExpression((operator == QueryOperator.EQUAL) ?
                                                                  QueryConjunction.OR : QueryConjunction.AND);
         for (AuditOperation operation : AuditOperation.getOperations(group))
            {
            custom.add(new QueryBinaryExpression(AuditEntryV12_2_12.AUDIT_OPERATION, operator,
                                                 QueryBinaryExpression.toExpressionTextValue(operation.getText())));
            }

         return custom;
         }

      return null;
      }
   }
