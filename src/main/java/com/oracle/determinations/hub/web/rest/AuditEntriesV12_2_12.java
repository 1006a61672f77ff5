/*
 * Exposes the Hub audit log as a GET-only collection whose members are AuditEntryV12_2_12
 * resources. A list request first copies the limit, offset, fraction and snapshot query parameters
 * into this instance's PagingInfo. It then asks the auditing service for that page under the
 * caller's permission context. getJsonLinks reads the same PagingInfo to build the previous and
 * next page links. A single entry is looked up by its numeric name. Both paths attach an Audit to
 * the request and mark it failed on permission errors, while any other exception becomes a REST
 * exception.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditEntry;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.PagingInfo;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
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
import java.util.EnumSet;
import java.util.List;

public class AuditEntriesV12_2_12 extends CollectionResource
{
    // Stateless services

    private static AuditingService AUDITING_SERVICE = ServiceLocator.getInstance().getAuditingService();

    // Constants

    public static final String AUDIT_ENTRIES = "audit-entries";
    private static final String RESOURCE_DESCRIPTION = "Get entries from the Intelligent Advisor Hub audit log.";

    public final static CollectionResourceDescriptor DESCRIPTOR;
 
    static
    {
        // Members are described by AuditEntryV12_2_12.DESCRIPTOR, and GET is the only method
        // allowed.
        DESCRIPTOR = new CollectionResourceDescriptor(
                AUDIT_ENTRIES,
                AUDIT_ENTRIES,
                RESOURCE_DESCRIPTION,
                AuditEntryV12_2_12.DESCRIPTOR,
                EnumSet.of(RESTRequest.Method.GET ));
    }

	private static final String LIMIT_PARAMETER = "limit";

	private static final String OFFSET_PARAMETER = "offset";

	private static final String FRACTION_PARAMETER = "fraction";

	private static final String SNAPSHOT_PARAMETER = "snapshot";

	/**
	 * Starts at the service's maximum page size and offset 0, and initializePagingOptions
	 * overwrites these with any values given in the request. The field is per instance, so the
	 * links reflect the request only after that method has run.
	 */
	private PagingInfo paging = new PagingInfo(AUDITING_SERVICE.getMaximumRecordsPerPage(), 0);
	
	/**
	 * Holds the query string for the current page, built from the paging values after they are
	 * applied, not from the raw parameters.
	 */
	private String queryString;


    public AuditEntriesV12_2_12(String nm, Resource parent)
    {
        super(nm,parent);
    }

	/**
	 * Each parameter is applied only when present. An empty or non-digit value makes toNumber
	 * throw IllegalArgumentException, which the caller turns into a REST exception.
	 */
	private void initializePagingOptions(RESTRequest request) 
	{
		if (request.hasParameter(LIMIT_PARAMETER))
			paging.setLimit(toNumber(request.getParameter(LIMIT_PARAMETER),
					LIMIT_PARAMETER));
		if (request.hasParameter(OFFSET_PARAMETER))
			paging.setOffset(toNumber(request.getParameter(OFFSET_PARAMETER),
					OFFSET_PARAMETER));
		if (request.hasParameter(FRACTION_PARAMETER))
		{
			// The fraction is checked against the limit applied just above, so limit must be read
			// first. With a limit of 50, a fraction of 50 becomes 0 while 49 is kept.
			int fraction = toNumber(request.getParameter(FRACTION_PARAMETER),
				FRACTION_PARAMETER);

			// If the specified fraction is less than 1 or larger than
			// the last index of the page, ignore.
			if((fraction < 0) || (fraction >= paging.getLimit()))
				fraction = 0;

			paging.setFraction(fraction);
		}
		if(request.hasParameter(SNAPSHOT_PARAMETER))
			paging.setSnapshot(toNumber(request.getParameter(SNAPSHOT_PARAMETER),
				SNAPSHOT_PARAMETER));

		// Because this uses the stored values, a limit equal to the service maximum is left out of
		// the string.
		queryString = toQueryString(paging.getOffset(), paging.getLimit(),
				paging.getFraction(), paging.getSnapshot());
	}

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    protected Resource getSubResourceInstance(String name, RESTRequest req)
    {
        // A null name gives no sub-resource and creates no audit.
        if (name != null)
        {
            Audit audit = new Audit(String.format("Read audit entry '%s'", name),
                    String.format("Cannot read audit entry '%s'", name),
                    AuditObjectType.AUDIT_ENTRY, AuditOperation.READ);
            // The audit is attached before the lookup, so a failure below is recorded against it.
            req.setAudit(audit);

            try
            {
                PermissionContext pctx = OPAHubRESTServlet.getPermissionContext(req);
                audit.setAuthentication(pctx);

                // A non-numeric name makes Integer.parseInt throw. The generic catch reports that
                // as a REST exception without marking the audit failed.
                AuditEntry entry = AUDITING_SERVICE.getEntry(Integer.parseInt(name), pctx);

                // An unknown id gives null, and the attached audit never gets an object ID.
                if (entry == null)
                    return null;

                audit.setObjectID(entry.getAuthID());

                return new AuditEntryV12_2_12(entry.getID() + "", this, entry);
            }
            catch (HubPermissionException ex)
            {
                // Only permission failures mark the audit as failed before the exception is
                // rethrown.
                audit.setFail(ex);
                throw req.getRESTException(ex);
            }
            catch (Exception ex)
            {
                throw req.getRESTException(ex);
            }
        }

        return null;
    }

    @Override
    protected Collection<Resource> getAllCollectionInstances(RESTRequest req)
    {
        Audit audit = new Audit("", "Cannot read audit entries",
                AuditObjectType.AUDIT_ENTRY, AuditOperation.READ);
        req.setAudit(audit);

        try
        {
            // This runs inside the try, so a bad parameter ends up in the generic catch as a REST
            // exception.
            initializePagingOptions(req);

            ArrayList<Resource> resources = new ArrayList<>();

            PermissionContext pctx = OPAHubRESTServlet.getPermissionContext(req);
            audit.setAuthentication(pctx);

            // The service receives the filled PagingInfo. Its has-previous and has-next state is
            // read later by getJsonLinks.
            for (AuditEntry entry : AUDITING_SERVICE.getPageEntries(paging, pctx))
                resources.add(new AuditEntryV12_2_12(entry.getID() + "", this, entry));

            return resources;
        }
        catch (HubPermissionException e)
        {
            audit.setFail(e);
            throw req.getRESTException(e);
        }
        catch (Exception e)
        {
            throw req.getRESTException(e);
        }
    }

    @Override
    protected Object getPropertyValue(Property p, RESTRequest req)
    {
        // audit-entries don't have properties, except links, which are handled in getJsonLinks.
        return null;
    }

    @Override
    protected boolean hideProperty(Property property)
    {
        // audit-entries don't have properties, except links, which are handled in getJsonLinks.
        return false;
    }
    
	@Override
	protected List<Link> getJsonLinks(RESTRequest req) 
	{
		List<Link> links = super.getJsonLinks(req);
		final String url = req.getHREF(this, true);

		if (paging.getHasPrevious()) 
  		{
  			// Both links carry the current snapshot, so moving between pages stays on the same
  			// snapshot value.
  			String previousUrl = url;
  			previousUrl += toQueryString(paging.getPreviousOffset(), paging
  					.getPreviousLimit(), paging.getPreviousFraction(), paging.getSnapshot());
  			links.add(new Link("previousPage", previousUrl));
  		}
  		if (paging.getHasNext()) 
  		{
  			String nextUrl = url;
  			// Fraction 0 is passed here, so the next link never carries a fraction parameter,
  			// unlike the previous link.
  			nextUrl += toQueryString(paging.getNextOffset(), paging
  					.getNextLimit(), 0, paging.getSnapshot());
  			links.add(new Link("nextPage", nextUrl));
		}

		return links;
	}

	/**
	 * This returns null until initializePagingOptions has run for this instance.
	 */
	protected String getQueryString() 
	{
		return queryString;
	}

	/**
	 * Leaves out values that are at their defaults. Example with a maximum of 50: offset 40, limit
	 * 50, fraction 0 and snapshot 7 give ?offset=40&snapshot=7. The early return applies only when
	 * every value, snapshot included, is at its default, so a set snapshot is always kept.
	 */
	private String toQueryString(int offset, int limit, int fraction, int snapshot) 
	{
		// A limit equal to this maximum is treated as the default and omitted.
		final int PAGING_LIMIT = AUDITING_SERVICE.getMaximumRecordsPerPage();

		// hasParams decides whether an '&' must come before each later pair, so the string never
		// starts with '?&'.
		boolean hasParams = false;
		if ((offset <= 0) && ((limit <= 0) || (limit == PAGING_LIMIT)) && (fraction <= 0) && (snapshot <= 0))
			return "";
		else 
		{
			StringBuilder builder = new StringBuilder();
			builder.append('?');
			if (offset > 0) 
			{
				hasParams = true;
				builder.append(String.format("%s=%d", OFFSET_PARAMETER, offset));
			}

			if ((limit > 0) && (limit != PAGING_LIMIT)) 
			{
				if (hasParams)
					builder.append('&');
				hasParams = true;
				builder.append(String.format("%s=%d", LIMIT_PARAMETER, limit));
			}

			if (fraction > 0) 
			{
				if (hasParams)
					builder.append('&');
				hasParams = true;
				builder.append(String.format("%s=%d", FRACTION_PARAMETER, fraction));
			}

			if (snapshot > 0) 
			{
				if (hasParams)
					builder.append('&');
				hasParams = true;
				builder.append(String.format("%s=%d", SNAPSHOT_PARAMETER, snapshot));
			}

			return builder.toString();
		}
	}
	
	/**
	 * The digit-only check rejects signs, spaces and decimal points, so input such as "-1" or
	 * "2.5" throws here. A digit string too large for an int, such as 9999999999, still makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int toNumber(final String value, final String paramName) 
	{
		int newValue = 0;
		if (value == null || value.length() == 0)
			throw new IllegalArgumentException(String.format("'%s' has no value", paramName));
		for (char c : value.toCharArray())
			if (!Character.isDigit(c))
				throw new IllegalArgumentException(String.format("'%s' is not a number", paramName));
		newValue = Integer.parseInt(value);
		return newValue;
	}

}
