package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.util.WebUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Special {@link Resource} to obtain resource descriptions in the Swagger format.
 */
final class SwaggerResource
        extends SchemaResource {
    
    /**
     * The Swagger version supported by this class.
     */
    private static final String SWAGGER_VERSION = "2.0";

    /**
     * The title of this Swagger object.
     */
    private final String apiTitle;

    /**
     * The version resource this class is associated with.
     */
    private final VersionResource versionResource;

    /**
     * The description of this Swagger object.
     */
    private final String versionDescription;
    
    /**
     * The canonical name of the version resource passed into the constructor.
     */
    private final String version;

    /**
     * The {@code MetadataCatalog} to use to retrieve metadata.
     */
    private final VersionResource.MetadataCatalog catalog;
    
    /**
     * Flag set before building the responses in order to determine if the Swagger 
     * doc is being built for documentation.
     */
    private boolean isForDocumentation = false;

    //format for auth message when doc=true
    private final static String bearerTokenNoLinkFormat = "Obtain a bearer token from {0} and use it in the" +
                                                          " Authorization header as: Bearer {token}.";
    //format for auth message when doc=false
    private final static String bearerTokenLinkFormat = "Obtain a bearer token from <a href=\"{0}\">{0}</a>" +
                                                        " and use it in the Authorization header as Bearer {token}.";

    //requestbody sentence format
    private final static EnumMap<RESTRequest.Method,String> reqBodyFormatMap = makeRequestBodyFormatMap(); 
    private static EnumMap<RESTRequest.Method,String> makeRequestBodyFormatMap()
    {
        // Only PUT, POST and PATCH have body formats. A null lookup for other methods tells
        // writeOperation to write no body parameter.
        EnumMap<RESTRequest.Method,String> reqBodyFormats = new EnumMap(RESTRequest.Method.class);
        reqBodyFormats.put(RESTRequest.Method.PUT, "The {0} to create or replace.");
        reqBodyFormats.put(RESTRequest.Method.POST, "The {0} to create.");
        reqBodyFormats.put(RESTRequest.Method.PATCH, "The {0} to update.");
        return reqBodyFormats;
    }

    //operationid prefixes 
    private final static EnumMap<RESTRequest.Method,String> operationIdMap = makeOperationIdMap();
    private static EnumMap<RESTRequest.Method,String> makeOperationIdMap()
    {
        EnumMap<RESTRequest.Method,String> operationIds = new EnumMap(RESTRequest.Method.class);
        operationIds.put(RESTRequest.Method.GET, "get-");
        operationIds.put(RESTRequest.Method.PUT, "insertOrReplace-");
        operationIds.put(RESTRequest.Method.POST, "insert-");
        operationIds.put(RESTRequest.Method.PATCH, "update-");
        operationIds.put(RESTRequest.Method.DELETE, "delete-");
        //three operations below are not written by writePaths,
        //but provided for completeness
        operationIds.put(RESTRequest.Method.OPTIONS, "doSomethingWith-");
        operationIds.put(RESTRequest.Method.HEAD, "doSomethingWith-");
        operationIds.put(RESTRequest.Method.TRACE, "doSomethingWith-");
        return operationIds;
    }

    //singular description sentence formats
    //singular-vowel 
    private final static EnumMap<RESTRequest.Method,String> singularVowelDescriptionMap = makeSingularVowelDescriptionMap();
    private static EnumMap<RESTRequest.Method,String> makeSingularVowelDescriptionMap() 
    {
        EnumMap<RESTRequest.Method,String> descriptionsSingularVowel = new EnumMap(RESTRequest.Method.class);
        descriptionsSingularVowel.put(RESTRequest.Method.GET, "This operation will get an {0}.");
        descriptionsSingularVowel.put(RESTRequest.Method.PUT, "This operation will create or replace an {0}.");
        descriptionsSingularVowel.put(RESTRequest.Method.POST, "This operation will create an {0}.");
        descriptionsSingularVowel.put(RESTRequest.Method.PATCH, "This operation will update an {0}.");
        descriptionsSingularVowel.put(RESTRequest.Method.DELETE, "This operation will delete an {0}.");
        //three operations below are not written by writePaths,
        //but provided for completeness
        descriptionsSingularVowel.put(RESTRequest.Method.OPTIONS, "This operation will do something with an {0}.");
        descriptionsSingularVowel.put(RESTRequest.Method.HEAD, "This operation will do something with an {0}.");
        descriptionsSingularVowel.put(RESTRequest.Method.TRACE, "This operation will do something with an {0}.");
        return descriptionsSingularVowel;
    }

    //singular-consonant
    private final static EnumMap<RESTRequest.Method,String> singularConsonantDescriptionMap = makeSingularConsonantDescriptionMap();
    private static EnumMap<RESTRequest.Method,String> makeSingularConsonantDescriptionMap() 
    {
        EnumMap<RESTRequest.Method,String> descriptionsSingularConsonant = new EnumMap(RESTRequest.Method.class);
        descriptionsSingularConsonant.put(RESTRequest.Method.GET, "This operation will get a {0}.");
        descriptionsSingularConsonant.put(RESTRequest.Method.PUT, "This operation will create or replace a {0}.");
        descriptionsSingularConsonant.put(RESTRequest.Method.POST, "This operation will create a {0}.");
        descriptionsSingularConsonant.put(RESTRequest.Method.PATCH, "This operation will update a {0}.");
        descriptionsSingularConsonant.put(RESTRequest.Method.DELETE, "This operation will delete a {0}.");
        //three operations below are not written by writePaths,
        //but provided for completeness
        descriptionsSingularConsonant.put(RESTRequest.Method.OPTIONS, "This operation will do something with a {0}.");
        descriptionsSingularConsonant.put(RESTRequest.Method.HEAD, "This operation will do something with a {0}.");
        descriptionsSingularConsonant.put(RESTRequest.Method.TRACE, "This operation will do something with a {0}.");
        return descriptionsSingularConsonant;
    }

    //plural description sentence formats
    private final static EnumMap<RESTRequest.Method,String> pluralDescriptionMap = makePluralDescriptionMap();
    private static EnumMap<RESTRequest.Method,String> makePluralDescriptionMap() 
    {
        EnumMap<RESTRequest.Method,String> descriptionsPlural = new EnumMap(RESTRequest.Method.class);
        descriptionsPlural.put(RESTRequest.Method.GET, "This operation will get all {0}.");
        descriptionsPlural.put(RESTRequest.Method.PUT, "This operation will create or replace {0}.");
        descriptionsPlural.put(RESTRequest.Method.POST, "This operation will create {0}.");
        descriptionsPlural.put(RESTRequest.Method.PATCH, "This operation will update {0}.");
        descriptionsPlural.put(RESTRequest.Method.DELETE, "This operation will delete {0}.");
        //three operations below are not written by writePaths,
        //but provided for completeness
        descriptionsPlural.put(RESTRequest.Method.OPTIONS, "This operation will do something with {0}.");
        descriptionsPlural.put(RESTRequest.Method.HEAD, "This operation will do something with {0}.");
        descriptionsPlural.put(RESTRequest.Method.TRACE, "This operation will do something with {0}.");
        return descriptionsPlural;
    }

    //singular summary sentence formats
    //singular-vowel
    private final static EnumMap<RESTRequest.Method,String> singularVowelSummaryMap = makeSingularVowelSummaryMap();
    private static EnumMap<RESTRequest.Method,String> makeSingularVowelSummaryMap() 
    {
        EnumMap<RESTRequest.Method,String> summariesSingularVowel = new EnumMap(RESTRequest.Method.class);
        summariesSingularVowel.put(RESTRequest.Method.GET, "Get an {0}");
        summariesSingularVowel.put(RESTRequest.Method.PUT, "Create or replace an {0}");
        summariesSingularVowel.put(RESTRequest.Method.POST, "Create an {0}");
        summariesSingularVowel.put(RESTRequest.Method.PATCH, "Update an {0}");
        summariesSingularVowel.put(RESTRequest.Method.DELETE, "Delete an {0}");
        //three operations below are not written by writePaths,
        //but provided for completeness
        summariesSingularVowel.put(RESTRequest.Method.OPTIONS, "Do something with an {0}");
        summariesSingularVowel.put(RESTRequest.Method.HEAD, "Do something with an {0}");
        summariesSingularVowel.put(RESTRequest.Method.TRACE, "Do something with an {0}");
        return summariesSingularVowel;
    }

    //singular-consonant
    private final static EnumMap<RESTRequest.Method,String> singularConsonantSummaryMap = makeSingularConsonantSummaryMap();
    private static EnumMap<RESTRequest.Method,String> makeSingularConsonantSummaryMap() 
    {
        EnumMap<RESTRequest.Method,String> summariesSingularConsonant = new EnumMap(RESTRequest.Method.class);
        summariesSingularConsonant.put(RESTRequest.Method.GET, "Get a {0}");
        summariesSingularConsonant.put(RESTRequest.Method.PUT, "Create or replace a {0}");
        summariesSingularConsonant.put(RESTRequest.Method.POST, "Create a {0}");
        summariesSingularConsonant.put(RESTRequest.Method.PATCH, "Update a {0}");
        summariesSingularConsonant.put(RESTRequest.Method.DELETE, "Delete a {0}");
        //three operations below are not written by writePaths,
        //but provided for completeness
        summariesSingularConsonant.put(RESTRequest.Method.OPTIONS, "Do something with a {0}");
        summariesSingularConsonant.put(RESTRequest.Method.HEAD, "Do something with a {0}");
        summariesSingularConsonant.put(RESTRequest.Method.TRACE, "Do something with a {0}");
        return summariesSingularConsonant;
    }

    //plural summary sentence formats
    private final static EnumMap<RESTRequest.Method,String> pluralSummaryMap = makePluralSummaryMap();
    private static EnumMap<RESTRequest.Method,String> makePluralSummaryMap() 
    {
        EnumMap<RESTRequest.Method,String> summariesPlural = new EnumMap(RESTRequest.Method.class);
        summariesPlural.put(RESTRequest.Method.GET, "Get all {0}");
        summariesPlural.put(RESTRequest.Method.PUT, "Create or replace {0}");
        summariesPlural.put(RESTRequest.Method.POST, "Create {0}");
        summariesPlural.put(RESTRequest.Method.PATCH, "Update {0}");
        summariesPlural.put(RESTRequest.Method.DELETE, "Delete {0}");
        //three operations below are not written by writePaths,
        //but provided for completeness
        summariesPlural.put(RESTRequest.Method.OPTIONS, "Do something with {0}");
        summariesPlural.put(RESTRequest.Method.HEAD, "Do something with {0}");
        summariesPlural.put(RESTRequest.Method.TRACE, "Do something with {0}");
        return summariesPlural;
    }

    /**
     * Return the requestBodyFormat string for a given RESTRequest.Method
     * 
     * @param method the RESTRequest.Method for which to get a requestBodyFormat
     * 
     * @return requestBodyFormat string
     */
    private static String getRequestBodyFormat(RESTRequest.Method method)
    {
        return reqBodyFormatMap.get(method);
    }

    /**
     * Return the operationId prefix for a given RESTRequest.Method
     * 
     * @param method the RESTRequest.Method for which to get the operationId prefix
     * 
     * @return operationId prefix string
     */
    private static String getOperationIdFormat(RESTRequest.Method method)
    {
        return operationIdMap.get(method);
    }

    /**
     * Return the description format string for a given RESTRequest.Method,
     * if resource is collection and if the resource starts with a vowel
     * 
     * @param method the RESTRequest.Method for which to get a description format String
     * @param collection boolean to indicate if the resource is a collection
     * @param vowel boolean to indicate if the resource starts with a vowel
     *
     * @return description format String
     */
    private static String getDescriptionSentenceFormat(RESTRequest.Method method, boolean collection, boolean vowel)
    {
        // The collection check comes first, so plural formats are used regardless of the vowel
        // flag.
        EnumMap<RESTRequest.Method, String> descriptions = collection ? pluralDescriptionMap : 
                                                           vowel ? singularVowelDescriptionMap : singularConsonantDescriptionMap;
        return descriptions.get(method);
    }

    /**
     * Return the summary format string for a given RESTRequest.Method,
     * if resource is collection and if the resource starts with a vowel
     * 
     * @param method the RESTRequest.Method for which to get a summary format String
     * @param collection boolean to indicate if the resource is a collection
     * @param vowel boolean to indicate if the resource starts with a vowel
     *
     * @return summary format String
     */
    private static String getSummarySentenceFormat(RESTRequest.Method method, boolean collection, boolean vowel)
    {
        EnumMap<RESTRequest.Method, String> summaries = collection ? pluralSummaryMap : 
                                                        vowel ? singularVowelSummaryMap : singularConsonantSummaryMap;
        return summaries.get(method);
    }

    /**
     * Create a new SwaggerResource.
     * 
     * @param uriName the URI name of this Resource
     * @param versionRes the VersionResource that contains this class
     * @param catalog the {@code MetadataCatalog} to use to retrieve metadata
     * @param versionDescription the Version resource description
     */
    public SwaggerResource(String uriName, VersionResource versionRes, VersionResource.MetadataCatalog catalog, String versionDescription)
    {
        super(uriName, versionRes);
        // A missing catalog fails at construction rather than when the first request is served.
        this.catalog = Objects.requireNonNull(catalog);
        // The version resource's parent must be an APIResource, because the title is read through
        // this cast.
        this.apiTitle = ((APIResource)versionRes.getParent()).getAPITitle();
        this.versionResource = versionRes;
        this.versionDescription = versionDescription;
        this.version = versionRes.getCanonicalName();
    }

    @Override
    protected ResourceDescriptor getResourceDescriptor()
    {
        return catalog.getResourceDescriptor();
    }
    
    @Override
    protected synchronized void dispatchGet(RESTRequest request)
    {
        // This instance field is set on every GET. writeTags, writePaths and writeOperation read
        // it instead of taking it as an argument, so it must be assigned before any of them run.
        // Only the exact value "true" turns documentation mode on.
        isForDocumentation = request.hasParameter("oracleDoc") && 
                             request.getParameter("oracleDoc").equals("true");
        String servletHREF = isForDocumentation ? request.getSyntheticServletHREF() : request.getServletHREF();
        String http = servletHREF.substring(0, servletHREF.indexOf("//") + 2);
        String serverPath = servletHREF.substring(0, servletHREF.indexOf('/', http.length() + 1));
        String versionPath = servletHREF + "/" + version;
        String basePath = versionPath.substring(serverPath.length());
        boolean isAuthorized = request.hasAuthentication();
        
        String authText = "This session is not Authorized."+ 
                                " Please provide an OAuth Bearer token to view the Swagger document.";        
        // The document body depends on whether the request is authenticated. Authenticated and
        // anonymous responses get different cache-control settings.
        if (isAuthorized)
            request.setCacheControl(RESTRequest.CacheControl.NO_CACHE);
        else
            request.setCacheControl(RESTRequest.CacheControl.PRIVATE);
        JSONWriter writer = request.getJSONWriter();
        writer.object();
        writer.key("swagger").value(SWAGGER_VERSION);
        writer.key("info").object();
        writer.key("title").value(apiTitle);
        // Without authentication, the description is replaced by the sign-in notice, and the tags,
        // paths and definitions below are left out.
        writer.key("description").value(isAuthorized ? versionDescription : authText);
        writer.key("version").value(version);
        writer.endObject();
        //Omit the hostname when the document is built for documentation
        if (!isForDocumentation)
            writer.key("host").value(serverPath.substring(http.length()));
        writer.key("basePath").value(basePath);
        // The scheme is everything before the first ':', such as "https".
        writer.key("schemes").array().value(servletHREF.substring(0, servletHREF.indexOf(":"))).endArray();
        // The security definition is written whether or not the request is authorized, so
        // anonymous callers still learn where to get a token.
        writeAuthorizationInfo(request, writer, request.getServlet().getAuthURL(isForDocumentation,request.getHttpRequest()), isForDocumentation);
        
        // API resources, display and tagging.
        if (isAuthorized)
        {
            Collection<ResourceDescriptor> visibleDescriptors = versionResource.getVisibleDescriptors();
            // Tags must be built first because writePaths labels each operation from the returned
            // tagMap. The call order also fixes the key order in the JSON output.
            HashMap<ResourceDescriptor, String> tagMap = writeTags(visibleDescriptors, writer);
            writePaths(request, tagMap, versionPath, visibleDescriptors, writer);
            writeAllDefinitions(request, visibleDescriptors, writer); 
        }
        writer.endObject();
    }
    
    /**
     * Write the security information to the Swagger document.
     * 
     * @param request the RESTRequest to service
     * @param writer the JSONWriter to write to
     * @param authPath the authentication URL as an HREF string
     * @param isForDocumentation true if the Swagger document is being generated
     *                           for documentation. false otherwise. 
     */
    private static void writeAuthorizationInfo(RESTRequest request, JSONWriter writer, String authPath, boolean isForDocumentation)
    {
        writer.key("securityDefinitions").object();    
        // The scheme name comes from the context path, so "/det" becomes "auth_det" and an empty
        // path gives "auth". writeOperation builds the same key for its security entry, and the
        // two must stay identical.
        writer.key("auth" + request.getHttpRequest().getContextPath().replace('/','_')).object();
        writer.key("type").value("apiKey");
        // In documentation mode the auth URL is printed as plain text. Otherwise it is inserted
        // twice, once as the link target and once as its text.
        writer.key("description").value(isForDocumentation ? StringUtils.format(bearerTokenNoLinkFormat, authPath) : StringUtils.format(bearerTokenLinkFormat, authPath));
        writer.key("in").value("header");
        writer.key("name").value("Authorization");
        writer.endObject();
        writer.endObject();
    }

    /**
     * Write out the Tags list.
     *
     * @param descriptors the Collection of ResourceDescriptors for this version
     * @param writer the JSONWriter to write to
     * @return map of tags associated with ResourceDescriptors
     */
    private HashMap<ResourceDescriptor, String> writeTags(Collection<ResourceDescriptor> descriptors, JSONWriter writer)
    {
        HashMap<ResourceDescriptor, String> tagMap = new HashMap<>();
        // A LinkedHashSet keeps tags in first-seen order. In documentation mode the version
        // descriptor is added first, so its tag leads the list.
        HashSet<ResourceDescriptor> hierarchyItems = new LinkedHashSet<>();
        
        if (isForDocumentation)
        {
            VersionResourceDescriptor descriptor = versionResource.getVersionResourceDescriptor();
            hierarchyItems.add(descriptor);
            tagMap.put(descriptor, taggifyString(apiTitle));
        }

        for (ResourceDescriptor desc : descriptors)
        {
            if (!desc.isAccessible())
                continue;
            
            StringBuilder nestedTag = new StringBuilder(30); 
            ResourceDescriptor child = desc;
            ResourceDescriptor parent;
            // Walks from the descriptor up toward the version. Only collections and direct
            // children of the version add a segment, so a singular resource shares its
            // collection's tag. Example: singular "case" under collection "cases" gives "Cases/".
            // With apiTitle "my api" in documentation mode it gives "My Api/Cases/".
            while ((parent = versionResource.getParentDescriptor(child)) != null)
            {
                if (child instanceof CollectionResourceDescriptor ||
                    parent instanceof VersionResourceDescriptor)
                {
                    String childCatalogName = child.getCatalogName();
                    //For "about" tag we need to disambiguate it from the subresource
                    if (isForDocumentation && "about".equals(childCatalogName) &&
                        parent instanceof VersionResourceDescriptor)
                    {
                        childCatalogName = "about release";
                    }
                    // Each segment is prepended with a trailing '/', so the finished builder
                    // always ends with one '/' that is trimmed afterwards.
                    nestedTag.insert(0,'/').insert(0,taggifyString(childCatalogName));
                    if (!hierarchyItems.contains(child))
                        hierarchyItems.add(child);
                    if (parent instanceof VersionResourceDescriptor)
                    {
                        if (isForDocumentation)
                            nestedTag.insert(0,'/').insert(0,taggifyString(apiTitle));
                        // The walk stops at the first child of the version, so no ancestor above
                        // that level contributes.
                        break; 
                    }
                }
                child = parent;
            }
            // Drops the trailing '/'. This relies on every accessible descriptor reaching a
            // collection or a version child, which makes nestedTag non-empty here.
            tagMap.put(desc, nestedTag.substring(0,nestedTag.length()-1));
        }
        
        writer.key("tags").array();
        // hierarchyItems will contain a collection descriptor any time a singular
        // descriptor was stored. Also it will contain a ResourceDescriptor only
        // if the user has access.
        for (ResourceDescriptor group : hierarchyItems)
        {
            writer.object();
            writer.key("name").value(tagMap.get(group));
            if (group.getResourceDescription() != null)
                writer.key("description").value(group.getResourceDescription());
            writer.endObject();
        }
        writer.endArray();
        
        return tagMap;
    }

    /**
     * Write out the paths list.
     * 
     * @param request the RESTRequest to service
     * @param tagMap map of Collections of accessible resources to tags
     * @param versionPath version resource URL 
     * @param descriptorsColl the Collection of ResourceDescriptors for this version
     * @param writer the JSONWriter to write to
     */
    private void writePaths(RESTRequest request, HashMap<ResourceDescriptor, String> tagMap, String versionPath, 
                            Collection<ResourceDescriptor> descriptorsColl, JSONWriter writer)
    {
        List<ResourceDescriptor> descriptors = new ArrayList(descriptorsColl);
        if (isForDocumentation)
        {
            VersionResourceDescriptor versionDesc = versionResource.getVersionResourceDescriptor();
            // In documentation mode the version descriptor goes first. Its template path equals
            // versionPath, so it is emitted as "/". writeTags registered its tag under the same
            // flag.
            descriptors.add(0, versionDesc);
        }

        writer.key("paths").object();
        for (ResourceDescriptor desc : descriptors)
        {
            if (!desc.isAccessible())
                continue;

            String tag = tagMap.get(desc);

            // Paths are relative to the version URL and assume every template href starts with
            // versionPath. The version resource itself becomes "/".
            String path = request.getTemplateHREF(desc, isForDocumentation).substring(versionPath.length());
            if (path.length() == 0)
                path = "/";
            writer.key(path).object();

            // Operations are written in the order GET, PUT, PATCH, POST, DELETE. OPTIONS, HEAD and
            // TRACE are never emitted here.
            if (desc.supportsGet())
                writeOperation(RESTRequest.Method.GET, request, writer, desc, tag);
            if (desc.supportsPut())
                writeOperation(RESTRequest.Method.PUT, request, writer, desc, tag);
            if (desc.supportsPatch())
                writeOperation(RESTRequest.Method.PATCH, request, writer, desc, tag);
            if (desc.supportsPost())
                writeOperation(RESTRequest.Method.POST, request, writer, desc, tag);
            if (desc.supportsDelete())
                writeOperation(RESTRequest.Method.DELETE, request, writer, desc, tag);

            writer.endObject();
        }
        writer.endObject();
    }

    /**
     * Write an operation.
     *
     * @param method the HTTP method to write the operation for
     * @param request the RESTRequest to service
     * @param writer the JSONWriter to write to
     * @param desc the resource to write the operation for
     * @param tag the tag associated with this resource
     */
    private void writeOperation(RESTRequest.Method method, RESTRequest request,
                                JSONWriter writer, ResourceDescriptor desc, String tag)
    {
        boolean isVersionDescriptor = desc instanceof VersionResourceDescriptor;
        String methodName = method.toString().toLowerCase();
        writer.key(methodName).object();
        String catalogName = desc.getCatalogName();
        String catalogTextValue = catalogName.replace('-',' ');
        writer.key("tags").array().value(tag).endArray();
        // Override formats are used as given. Only the default summary goes through
        // sentenceCaseString.
        if (desc.getSummaryOverrides()!= null && desc.getSummaryOverrides().containsKey(method))
        {
            //If there is an overridden summary format string for the given method
            //use it as the summary format string.
            String summaryFormat = desc.getSummaryOverrides().get(method);
            writer.key("summary").value(StringUtils.format(summaryFormat, catalogTextValue));
        }
        else
        {
            //otherwise, use an appropriate format
            boolean collection = desc instanceof CollectionResourceDescriptor;
            // Plural maps ignore the article, so the vowel test runs only for singular resources.
            // Example: "line-item" gives "Get a line item".
            boolean vowel = !collection && isVowel(catalogName);
            String summaryFormat = getSummarySentenceFormat(method, collection, vowel);
            writer.key("summary").value(sentenceCaseString(StringUtils.format(summaryFormat, catalogTextValue)));
        }
        if (desc.getDescriptionOverrides()!= null && desc.getDescriptionOverrides().containsKey(method))
        {
            //If there is an overridden description format string for the given method
            //use it as the description format string.
            String descriptionFormat = desc.getDescriptionOverrides().get(method);
            writer.key("description").value(StringUtils.format(descriptionFormat, catalogTextValue));
        }
        else
        {
            //otherwise, if there isn't an overridden description format string
            //for the given method use an appropriate format
            boolean collection = desc instanceof CollectionResourceDescriptor;
            boolean vowel = !collection && isVowel(catalogName);
            String descriptionFormat = getDescriptionSentenceFormat(method, collection, vowel);
            writer.key("description").value(StringUtils.format(descriptionFormat, catalogTextValue));
        }
        // Only PUT, PATCH and POST declare a JSON request body type.
        if (method != RESTRequest.Method.GET && method != RESTRequest.Method.DELETE)
            writer.key("consumes").array().value("application/json").endArray();          
        if (isVersionDescriptor)
            writer.key("operationId").value(request.getServlet().getServletName() + "ApiResources");
        else 
        {
            //default operationIds
            String effect = getOperationIdFormat(method);
            writer.key("operationId").value(WebUtil.camelCaseString(effect + desc.getUniqueCatalogName()));
        }
        writer.key("produces").array();
        writer.value("application/json");
        writer.endArray();
        
        //Parameters section
        writer.key("parameters").array();
        // Names are collected from the resource upward, innermost first. A singular "item" with
        // identifying field "id" under a collection contributes "item-id".
        ArrayList<String> pathParams = getAllPathParameters(desc,request);
        for (String pathParam : pathParams)
        {
            writer.object();
            writer.key("name").value(pathParam);
            writer.key("in").value("path");
            writer.key("required").value(true);
            writer.key("type").value("string");
            writer.endObject();
        }
        String reqBodyFormat;
        if (desc.getRequestBodyOverrides() != null && desc.getRequestBodyOverrides().containsKey(method))
        {
            //If there is an overridden requestBodyFormat
            //use it as the requestBodyFormat
            reqBodyFormat = desc.getRequestBodyOverrides().get(method);
        }
        else
        {
            //otherwise, use the default format for the method
            reqBodyFormat = getRequestBodyFormat(method);
        }
        // GET and DELETE have no default body format, so they get a body parameter only through an
        // override.
        if (reqBodyFormat != null)
        {
            writer.object();
            writer.key("in").value("body");
            writer.key("name").value("body");
            // Body descriptions use the raw catalogName, so hyphens are kept here, unlike in
            // summaries and descriptions.
            writer.key("description").value(StringUtils.format(reqBodyFormat, catalogName)); 
            writer.key("required").value(true);
            writer.key("schema").object();
            // The definition reference is the camel-cased catalog name, the same as the 200 and
            // 201 response schemas below.
            writer.key("$ref").value("#/definitions/" + WebUtil.camelCaseString(catalogName));
            writer.endObject();
            writer.endObject();
        }
        if (method == RESTRequest.Method.GET)
        {
            writer.object();
            writer.key("in").value("query");
            writer.key("name").value("expand");
            writer.key("required").value(false);
            writer.key("type").value("string");
            writer.key("description").value("Comma separated list of named resources to expand");
            writer.endObject();           
        }
        writer.endArray();
        
        //Responses section
        writer.key("responses").object();
        // Response codes are string keys. Only "200" and "201" get a schema, and never for the
        // version descriptor.
        Map<String, String> responseCodes = desc.getResponseCodes(method);
        for (Map.Entry<String,String> codePair :  responseCodes.entrySet())
        {
            String code = codePair.getKey();
            writer.key(code);
            writer.object();
            writer.key("description").value(codePair.getValue());
            switch (code)
            {
                case "200" :
                case "201" :
                {
                    if (!isVersionDescriptor)
                    {
                        writer.key("schema").object();
                        writer.key("$ref").value("#/definitions/" + WebUtil.camelCaseString(catalogName));
                        writer.endObject();
                    }
                    break;
                }
            }
            writer.endObject();
        }
        writer.endObject();
        
        //Security section
        writer.key("security").array();
        writer.object();
        // Must match the scheme name written by writeAuthorizationInfo, or the operation would
        // point to an undefined security scheme.
        writer.key("auth" + request.getHttpRequest().getContextPath().replace('/','_')).array().endArray();
        writer.endObject();
        writer.endArray();
        writer.endObject();
    }
    
    /**
     * Get the path parameter names contributed by the SingularResourceDescriptors
     * of a specified resource and its parent(s).
     *
     * @param desc specified resource
     * @param request the RESTRequest to get version resource from
     * @return the list of path parameter names
     */
    private ArrayList<String> getAllPathParameters(ResourceDescriptor desc, RESTRequest request)
    {
        ArrayList<String> pathParams = new ArrayList();
        VersionResource version = request.getVersionResource();
        while (desc != null)
        {
            ResourceDescriptor parent = version.getParentDescriptor(desc);
            if (parent != null)
            {
                // Only a singular resource sitting directly under a collection is addressed by an
                // identifier in the path. Other levels add no parameter.
                if (parent instanceof CollectionResourceDescriptor &&
                    desc instanceof SingularResourceDescriptor)
                {
                    pathParams.add(desc.getCatalogName() + "-" + ((SingularResourceDescriptor)desc).getIdentifyingFieldName());
                }
            }
            // The loop ends once a descriptor has no parent, and the version resource is one such
            // point.
            desc = parent;
        }

        return pathParams;
    }
    
    /**
     * Write the Definitions section out.
     * 
     * @param request the RESTRequest to service
     * @param descriptors the Collection of descriptors to write definition for
     * @param writer the JSONWriter to write to
     */
    private void writeAllDefinitions(RESTRequest request, Collection<ResourceDescriptor> descriptors, JSONWriter writer)
    {
        writer.key("definitions").object();

        // Unlike tags and paths, definitions are not filtered by accessibility. Descriptors marked
        // as copies get no definition of their own.
        for (ResourceDescriptor desc : descriptors)
            if (!desc.isCopy())
                writeResourceDefinitions(request, writer, desc, true);
        writer.endObject();
    }
    
    /**
     * Check if the passed in catalogName starts with a vowel or not.
     * 
     * @param catalogName the catalogName of the resource being checked
     *
     * @return True if the catalogName starts with a vowel. False otherwise.
     */
    private static boolean isVowel(String catalogName)
    {
        // catalogName must be non-empty, because charAt(0) is read unconditionally.
        String lowerName = catalogName.toLowerCase();
        char c = lowerName.charAt(0);
        // Names starting with "us" take "a", as in "a user". Any name starting with "ho" takes
        // "an", as in "an hour", whatever follows.
        return (c == 'a' || c == 'e' || c == 'i' || c == 'o' || (c == 'u' && !lowerName.startsWith("us")) || lowerName.startsWith("ho"));
    }

    /**
     * Capitalize the first character of the string, like sentence case.
     * <pre>
     *   sentenceCaseString("first") -> "First"
     *   sentenceCaseString("first-second") -> "First second"
     *   sentenceCaseString("first-Second") -> "First second"
     *   sentenceCaseString("first-ABC-Def") -> "First ABC def"
     * </pre>
     *
     * @param string the string to convert.
     *
     * @return the converted string.
     */
    private static String sentenceCaseString(String string)
    {
        StringBuilder sb = new StringBuilder(string);

        if (sb.length() > 0 && Character.isLowerCase(sb.charAt(0)))
        {
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        }
        int x = 0;
        int y = sb.length();
        while (x < y)
        {
            // The hyphen becomes a space before the space test in the same pass, so the letter
            // right after a hyphen is handled too.
            if (sb.charAt(x) == '-')
            {
                sb.setCharAt(x, ' ');
            }
            // After a space, a capital is lowered only when the next character is not also a
            // capital, which keeps acronyms intact. Example: "first-A" gives "First a", but
            // "first-ABC" keeps "ABC".
            if ((x + 1) < y && sb.charAt(x) == ' ' && Character.isUpperCase(sb.charAt(x + 1))
                    && !(x + 2 < y && Character.isUpperCase(sb.charAt(x + 2))))
            {
                sb.setCharAt(x + 1, Character.toLowerCase(sb.charAt(x + 1)));
            }
            x++;
        }

        return sb.toString();
    }

    /**
     * Capitalize the first letter of every word, like a title.
     * <pre>
     *   taggifyString("first") -> "First"
     *   taggifyString("first-second") -> "First Second"
     *   taggifyString("first-do") -> "First Do"
     * </pre>
     *
     * @param catalogName the catalogName of the resource being checked
     *
     * @return the converted string.
     */
    private static String taggifyString(String catalogName)
    {
        StringBuilder sb = new StringBuilder(catalogName);
        
        if (sb.length() > 0 && Character.isLowerCase(sb.charAt(0)))
        {
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        }
        int x = 0;
        int y = sb.length();
        while (x < y)
        {
            // apiTitle also passes through here, so any hyphens in the title become spaces in tag
            // names.
            if (sb.charAt(x) == '-')
            {
                sb.setCharAt(x, ' ');
            }
            // Only lower-case letters after a space are raised. Existing capitals are left alone,
            // so "first-ABC" gives "First ABC".
            if ((x+1) < y && sb.charAt(x) == ' ' && Character.isLowerCase(sb.charAt(x+1)))
            {
                sb.setCharAt(x+1, Character.toUpperCase(sb.charAt(x+1)));
            }
            x++;
        }
        
        return sb.toString();
    }
}
