package com.oracle.determinations.hub.audit;

import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A holder of utility methods that normalize audit detail names and values,
 * such as member names ("HubAdmin" -&gt; "hubAdmin") and role names (to their
 * display text).
 */
public final class AuditDetailUtil{
    /* pairs of (oldname != newName) */
    private static Map<String, String> normalizedValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    /* pairs of (oldname != newName) */
    private static Map<String, String> normalizedNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    static {
        // The field initializers above run before this block because they come first in the file,
        // so the maps exist before they are filled. Moving this block above the field declarations
        // would make both calls hit null maps.
        initializeNames();
        intializeValues();
    }
    
    /**
     * Names are trimmed, then looked up in the name table. Names not in the table are turned into
     * camel case; for example "Data Model ID" becomes "dataModelId".
     */
    public static String normalizeName(final String value) {
        return normalize(normalizedNames, value, true);
    }
    
    /**
     * Values are looked up without trimming or case changes. A value not in the table is returned
     * unchanged.
     */
    public static String normalizeValue(final String value) {
        return normalize(normalizedValues, value, false);
    }
    
    /**
     * Returns collection names as values of "name" within enclosed objects.
     * Collection roles are included in the "roles" array as role display texts.
     * The "Web Service API" role is left out, and collections without any other
     * roles are skipped.
     * 
     * @param   collectionNames
     *          A <code>Map</code> of collection names and roles.
     * @return  The collection name and role data as a JSONArray, or null if there is none.
     */
    public static JSONArray normalizeUserCollections(Map<String, List<String>> collectionNames){
        // Yields null rather than an empty array when no collection keeps a role after "Web
        // Service API" is removed.
        collectionNames = normalizeCollections(collectionNames, false);
        return toCollectionArray(collectionNames);
    }
    
    /**
     * Returns collection names as values of "name" within enclosed objects.
     * Collection roles are included in the "roles" array as role display texts.
     * The "Web Service API" role is left out.
     * Unlike with #normalizeUserCollections a collection is included even 
     * when no roles are assigned.
     * 
     * @param   collectionNames
     *          A <code>Map</code> of collection names and roles.
     * @return  The collection name and role data as a JSONArray, or null if there is none.
     */
    public static JSONArray normalizeUserCollectionsAllowEmpty(Map<String, List<String>> collectionNames){
        collectionNames = normalizeCollections(collectionNames, true);
        return toCollectionArray(collectionNames);
    }
    
    /**
     * Returns role names replaced by their display texts, per user.
     * 
     * @param   userRoleNames
     *          A <code>Map</code> of user names and role names.
     * @return  A <code>Map</code> of user names and role display texts, or null.
     */
    public static Map<String, List<String>> normalizeUserRoles(Map<String, List<String>> userRoleNames){
    	// Null input gives null output. A user whose role list is empty gets a new empty list, and
    	// a user whose role list is null keeps null, so every user key survives.
    	Map<String, List<String>> roleUserMap = null;
        if(userRoleNames != null){
            roleUserMap = new HashMap<>();
            for(String userName : userRoleNames.keySet()){
                List<String> roleNames = userRoleNames.get(userName);
                if((roleNames != null) && (roleNames.size() > 0)){
                	List<String> roles = new ArrayList<>();
                    for(String roleName : roleNames) {
                    	// A role with no display text keeps its raw name, so no role is lost from
                    	// the audit.
                    	String roleText = Role.getDisplayText(roleName);
                    	if(roleText == null || roleText.length() == 0) {
                    		roleText = roleName;
                    	}
                    	roles.add(roleText);
                    }
                    roleUserMap.put(userName, roles);
                }else{
                	roleUserMap.put(userName, roleNames == null ? null : new ArrayList<String>());
                }
                
            }
        }
        return roleUserMap;
    }
    
    /**
     * Normalize collection/project token names and associated roles before
     * serialization.
     * 
     * @param   collectionNames
     *          A <code>Map</code> of collection names and roles.
     * @param   allowEmpty
     *          Indicates whether or not collections with no roles are kept.
     * @return  Normalized collection name-and-role data.
     */
    private static Map<String, List<String>> normalizeCollections(Map<String, List<String>> collectionNames, boolean allowEmpty){
        SortedMap<String, List<String>> collectionMap = null;
        if(collectionNames != null){
            for(String collectionName : collectionNames.keySet()){
                // This copies the list so that the removals below never change the caller's map. A
                // null role list throws NullPointerException here.
                List<String> roleNames = new ArrayList<String>(collectionNames.get(collectionName));
                // List.remove(Object) drops only the first match, so the loop repeats until every
                // "Web Service API" entry is gone.
                while(roleNames.contains("Web Service API")){
                    roleNames.remove("Web Service API");
                }
                List<String> roles = new ArrayList<String>();
                if((roleNames.size() > 0) || allowEmpty){
                    for(String roleName: roleNames){
                    	// Unlike normalizeUserRoles, there is no fallback to the raw role name
                    	// here, so whatever getDisplayText returns is stored as is.
                    	roles.add(Role.getDisplayText(roleName));
                    }
                    if(collectionMap == null){
                        // A TreeMap orders collections by name, so the audit array comes out in
                        // alphabetical order. The map stays null when nothing is kept, and callers
                        // turn that into a null array.
                        collectionMap = new TreeMap<String, List<String>>();
                    }
                    collectionMap.put(collectionName, roles);
                }
            }
        }
        return collectionMap;
    }
    
    /**
     * Transforms normalized collection-role data into a JSON array
     * for use in audits. Each collection data is represented by a "name" key with
     * a string value that holds the collection/project token name associated with
     * its roles. Roles are stored in a "roles" key array.
     * 
     * @param   collectionNames
     *          The collection/project token name-role data to be serialized as an
     *          audit JSON array.
     * @return  The resulting collection name-role JSON audit array.
     */
    private static JSONArray toCollectionArray(Map<String, List<String>> collectionNames){
        JSONArray collectionArray = null;
        // Null and empty input both give null, never an empty JSONArray.
        if(collectionNames != null && collectionNames.size() > 0){
            for(String collectionName : collectionNames.keySet()){
                List<String> roleNames = collectionNames.get(collectionName);
                if(collectionArray == null){
                    collectionArray = new JSONArray();
                }
                Map<String, Object> collectionAndRoles = new HashMap<String,Object>();
                collectionAndRoles.put("name", collectionName);
                collectionAndRoles.put("roles", roleNames);
                collectionArray.put(collectionAndRoles);
            }
        }
        return collectionArray;
    }
    
    /**
     * Return compatibility mode as a string. If the compatibility
     * mode supplied is null then an empty string is returned.
     * 
     * @param   compatibilityType
     *          A compatibility type or null.
     * @return  The compatibility type supplied to string or an empty string.
     */
    public static String normalizeCompatibilityType(CompatibilityType compatibilityType){
        String normalizedType = "";
        if(compatibilityType != null){
            normalizedType = compatibilityType.toString();
        }
        return normalizedType;
    }
    
    /**
     * Returns the value with normalized member names, converting known model
     * types and enums to strings and null to an empty string.
     * 
     * @param value
     *          An audit JSON value.
     * @param normalizeDescendants
     *          <code>True</code> to normalize descendant keys.
     * @return  The audit value with normalized member names.
     */
    @SuppressWarnings("unchecked")
    public static Object normalizeNamesDeep(final Object value, boolean normalizeDescendants){
        // The flag only decides whether the keys of a top-level Map are renamed. Every nested
        // value is always processed with true. JSONObject keys are always renamed whatever the
        // flag says. Strings, numbers and other unlisted types come back unchanged, and string
        // values are never passed through normalizeValue.
        Object normalizedValue = value;
        if(value instanceof JSONObject){
            normalizedValue = normalizeNamesDeep((JSONObject)normalizedValue);
        }else if(value instanceof JSONArray){
            normalizedValue = normalizeNamesDeep((JSONArray)normalizedValue);
        }else if(value instanceof Collection<?>){
            // Any Collection, including a Set, becomes an ArrayList in iteration order.
            List<Object> normalizedArray = new ArrayList<Object>();
            for(Object object : (Collection<Object>) normalizedValue){
                normalizedArray.add(normalizeNamesDeep(object, true));
            }
            normalizedValue = normalizedArray;
        }else if(value instanceof Map<?, ?>){
            Map<?, ?> objectMap = (Map<?, ?>)normalizedValue;
            Map<String, Object> normalizedObject = new HashMap<String, Object>();
            for(Object key : objectMap.keySet()){
                // Null keys are dropped, because they have no name to record.
                if(key == null){
                    continue;
                }
                String keyName = key.toString();
                Object keyValue = objectMap.get(key);
                // Two keys can normalize to the same name, for example "FullName" and "Full Name"
                // both become "fullName". The later put wins, and HashMap order decides which one
                // that is.
                normalizedObject.put((normalizeDescendants ? normalizeName(keyName) : keyName), normalizeNamesDeep(keyValue, true));
            }
            normalizedValue = normalizedObject;
        }else if(value instanceof DeploymentChannel){
            DeploymentChannel channelType = (DeploymentChannel)normalizedValue;
            if(channelType == DeploymentChannel.ASSESS_SERVICES){
                normalizedValue = "webserviceAssess";
            }else if(channelType == DeploymentChannel.INTERVIEW_SERVICE){
                normalizedValue = "webserviceInterview";
            }else{
                normalizedValue = channelType.toString();
            }
        }else if(value instanceof Role){
        	Role realValue = (Role)value;
        	if(realValue.getRoleName() != null) {
        		String roleName = ((Role)normalizedValue).getRoleName();
        		if(roleName != null) {
        			normalizedValue = Role.getDisplayText(roleName);
        		}else {
        			normalizedValue = realValue.toString();
        		}
        	}else {
        		normalizedValue = realValue.toString();
        	}
        }else if(value instanceof WSSecurityUseType){
            WSSecurityUseType wssUseType = (WSSecurityUseType)normalizedValue;
            if(wssUseType.getDescription() != null && wssUseType.getDescription().getMessageUnformatted() != null) {
            	normalizedValue = wssUseType.getDescription().getMessageUnformatted();
            }else {
            	normalizedValue = wssUseType.toString();
            }
        }else if(value instanceof WebDataServiceVersion) {
        	WebDataServiceVersion version = (WebDataServiceVersion)normalizedValue;
        	if(version.getVersion() != null) {
        		normalizedValue = version.getVersion();
        	}else {
        		normalizedValue = version.toString();
        	}
        }else if(value instanceof Enum<?>){
            normalizedValue = normalizedValue.toString();
        }else if(value == null){
            normalizedValue = "";
        }
        return normalizedValue;
    }

    /**
     * Returns the object member keys and values with normalized names.
     * 
     * @param   object
     *          A JSON object to be normalized.
     * @return  A normalized JSON object.
     */
    public static JSONObject normalizeNamesDeep(final JSONObject object){
        JSONObject normalizedObject = null;
        if(object != null){
            // Working on a copied map leaves the source JSONObject untouched. Key collisions
            // behave as in the Map branch above.
            Map<String, Object> objectMap = object.toMap();
            Map<String, Object> normalizedMap = new HashMap<String, Object>();
            for(String key : objectMap.keySet()){
                Object keyValue = objectMap.get(key);
                // Keys here are always normalized, whatever the caller's flag.
                normalizedMap.put(normalizeName(key), normalizeNamesDeep(keyValue, true));
            }
            normalizedObject = new JSONObject(normalizedMap);
        }
        return normalizedObject;
    }
    
    /**
     * Returns the array members with normalized names.
     * 
     * @param   array
     *          A JSON array to be normalized.
     * @return  A normalized JSON array.
     */
    public static JSONArray normalizeNamesDeep(final JSONArray array){
        JSONArray normalizedArray = null;
        if(array != null){
            // Element order is kept, and each element is normalized with descendants on.
            List<Object> origArray = array.toList();
            List<Object> normalizedList = new ArrayList<Object>();
            for(Object object : origArray){
                normalizedList.add(normalizeNamesDeep(object, true));
            }
            normalizedArray = new JSONArray(normalizedList);
        }
        return normalizedArray;
    }
    

    /**
     * Empty or null input comes back as is. Any match in the table, found case-insensitively, is
     * returned exactly as stored.
     */
    private static String normalize(Map<String, String> normalized, String value, boolean isName){
        if(value != null){
        	if(isName) {
        		value = value.trim();
        	}
            if(value.length() > 0){
                if(normalized.containsKey(value)){
                    value = normalized.get(value);
                }else{
                    /* in general we want a property name to start with a lower-case character */
                	if(isName) {
                        // This splits on single spaces only. Runs of spaces leave empty parts,
                        // which are skipped below, so "Last  Login" becomes "lastLogin".
                        String[] parts = value.split(" ");
                        if(parts.length == 1) {
                            // For a single word only the first character is lowered, so
                            // "DataModelId" becomes "dataModelId".
                            char firstLetter = value.charAt(0);
                            if(Character.isUpperCase(firstLetter)){
                                value = Character.toLowerCase(firstLetter) + value.substring(1);
                            }
                        }else {
                        	StringBuilder normalizedName = new StringBuilder();
                        	for(int i = 0; i < parts.length; i++) {
                        		String word = parts[i];
                            	if(word != null && word.length() > 0) {
                            		if(i == 0) {
                            			// The first word is lowered completely. Later words get an
                            			// upper-case first letter and lower-case rest, so "Service
                            			// Cloud URL" becomes "serviceCloudUrl".
                            			normalizedName.append((word.toLowerCase()));
                            		}else {
                                		normalizedName.append(Character.toUpperCase(word.charAt(0)));
                                		if(word.length() > 1) {
                                    		normalizedName.append(word.substring(1).toLowerCase());
                                		}
                            		}
                            	}
                        	}
                        	value = normalizedName.toString();
                        }
                	}
                }
            }
        }
        return value;
    }
    
    

    private static void intializeValues() {
        // The map ignores case, so "ACTIVE" and "active" both become "Active".
        normalizedValues.put("active", "Active");
    }

    private static void initializeNames() {
        // Lookups ignore case, so one key covers every casing of a name. For example, "service
        // name" also matches "Service Name". Keys that differ only in case replace each other.
        normalizedNames.put("CompatiblityMode",                     "compatibilityMode");
        normalizedNames.put("Compatiblity Mode",                    "compatibilityMode");
        normalizedNames.put("VersionNo",                            "versionNo");
        normalizedNames.put("Version Number",                       "versionNo");
        normalizedNames.put("AddedBy",                              "addedBy");
        normalizedNames.put("Added By",                             "addedBy");
        normalizedNames.put("ActiveVersion",                        "activeVersion");
        normalizedNames.put("Active Version",                       "activeVersion");
        normalizedNames.put("DataModel",                            "dataModel");
        normalizedNames.put("Data Model",                           "dataModel");
        normalizedNames.put("PolicyModelName",                      "policyModelName");
        normalizedNames.put("Policy Model Name",                    "policyModelName");
        normalizedNames.put("VersionName",                          "versionName");
        normalizedNames.put("Version Name",                         "versionName");
        normalizedNames.put("DeploymentName",                       "deploymentName");
        normalizedNames.put("Deployment Name",                      "deploymentName");
        normalizedNames.put("serviceURLS",                          "serviceURLs");
        normalizedNames.put("Service URLS",                         "serviceURLs");
        normalizedNames.put("DeploymentVersion",                    "deploymentVersion");
        normalizedNames.put("Deployment Version",                   "deploymentVersion");
        normalizedNames.put("VersionNo",                            "versionNo");
        normalizedNames.put("Version Number",                       "versionNo");
        normalizedNames.put("VersionNumber",                        "versionNo");
        normalizedNames.put("ActiveVersionFlag",                    "activeVersionFlag");
        normalizedNames.put("Active Version Flag",                  "activeVersionFlag");
        normalizedNames.put("DeterminaiontsAPI",                    "determinationsApi");
        normalizedNames.put("Determinaionts API",                   "determinationsApi");
        normalizedNames.put("FullName",                             "fullName");
        normalizedNames.put("Full Name",                            "fullName");
        normalizedNames.put("HubAdmin",                             "hubAdmin");
        normalizedNames.put("HubAdministrator",                     "hubAdmin");
        normalizedNames.put("Hub Administrator",                    "hubAdmin");
        normalizedNames.put("UserType",                             "userType");
        normalizedNames.put("User Type",                            "userType");
        normalizedNames.put("UpgradeRulebase",                      "upgradeRulebase");
        normalizedNames.put("Upgrade Rulebase",                     "upgradeRulebase");
        normalizedNames.put("FileName",                             "filename");
        normalizedNames.put("File Name",                            "filename");
        normalizedNames.put("IdentityManagement",                   "identityManagement");
        normalizedNames.put("Identity Management",                  "identityManagement");
        normalizedNames.put("ServiceName",                          "serviceName");
        normalizedNames.put("service name",                         "serviceName");
        normalizedNames.put("LastUpdated",                          "lastUpdated");
        normalizedNames.put("Last Updated",                         "lastUpdated");
        normalizedNames.put("ServiceCloud",                         "serviceCloud");
        normalizedNames.put("Service Cloud",                        "serviceCloud");
        normalizedNames.put("ServiceType",                          "serviceType");
        normalizedNames.put("Service Type",                         "serviceType");
        normalizedNames.put("WebService",                           "webService");
        normalizedNames.put("Web Service",                          "webService");
        normalizedNames.put("OkFlag",                               "okFlag");
        normalizedNames.put("OK Flag",                              "okFlag");
        normalizedNames.put("OkayFlag",                             "okFlag");
        normalizedNames.put("Okay Flag",                            "okFlag");
        normalizedNames.put("TimeStamp",                            "timeStamp");
        normalizedNames.put("TimeStamp",                            "timeStamp");
        normalizedNames.put("Time Stamp",                           "timeStamp");
        normalizedNames.put("DeterminationsServer",                 "determinationsServer");
        normalizedNames.put("Determinations Server",                "determinationsServer");
        normalizedNames.put("DataSource",                           "dataSource");
        normalizedNames.put("Data Source",                          "dataSource");
        normalizedNames.put("OPA Version",                          "opaVersion");
        normalizedNames.put("OPAVersion",                           "opaVersion");
        normalizedNames.put("Base64",                               "base64");
        normalizedNames.put("Base 64",                              "base64");
        normalizedNames.put("FingerprintSHA1",                      "fingerprintSHA1");
        normalizedNames.put("Fingerprint SHA1",                     "fingerprintSHA1");
        normalizedNames.put("FingerprintSHA256",                    "fingerprintSHA256");
        normalizedNames.put("Fingerprint SHA256",                   "fingerprintSHA256");
        normalizedNames.put("ValidFrom",                            "validFrom");
        normalizedNames.put("Valid From",                           "validFrom");
        normalizedNames.put("ValidTo",                              "validTo");
        normalizedNames.put("Valid To",                             "validTo");
        normalizedNames.put("RESTOperation",                        "restOperation");
        normalizedNames.put("REST Operation",                       "restOperation");
        
    }
}
