/*
 * Converts the names, values and nested structures that go into audit log entry details into one
 * consistent form. Two case-insensitive lookup tables are filled once by the static initializer.
 * normalizeName trims a name and either maps it through its table or joins it into camel case,
 * while normalizeValue only maps through its table. normalizeNamesDeep walks JSON objects, arrays,
 * collections and maps, renaming keys and turning model types into display strings. The collection
 * and role helpers replace role names with Role display text, and collections are also sorted by
 * name and turned into a JSON array of name/roles objects.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Utility methods for sanitizing text for use as audit log entry details.
 */
public final class AuditDetailUtil {

    /**
     * Keyed case-insensitively, so "ACTIVE" and "active" both hit the same entry and come back as
     * "Active".
     */
    private static Map<String,  String> normalizedValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Case-insensitive keys let "versionno", "VersionNo" and "VERSIONNO" all resolve to
     * "versionNo" without separate entries.
     */
    private static Map<String,  String> normalizedNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Runs at class initialization, before any static method can be called, so both tables are
        // full before the first normalize call reads them.
        initializeNames();
        intializeValues();
    }

    /**
     * Trims the name, then uses the table or the camel-case rules, e.g. "Policy Model Name" gives
     * "policyModelName" from the table, "Owner Name" gives "ownerName" by the rules, and "Status"
     * gives "status".
     */
    public static String normalizeName(String name) {
        return normalize(normalizedNames, name, true);
    }

    /**
     * Values are neither trimmed nor camel-cased: only a case-insensitive table hit changes them,
     * so "ACTIVE" becomes "Active", any other text comes back unchanged, and null stays null.
     */
    public static String normalizeValue(String value) {
        return normalize(normalizedValues, value, false);
    }

    /**
     * Collections whose role list is empty are dropped, so the result is null when the input is
     * null or every list is empty.
     */
    public static JSONArray normalizeUserCollections(Map<String, List<String>> collections) {
        collections = normalizeCollections(collections, false);
        return toCollectionArray(collections);
    }

    /**
     * Same as normalizeUserCollections, but collections with no roles are kept and written with an
     * empty "roles" list.
     */
    public static JSONArray normalizeUserCollectionsAllowEmpty(Map<String, List<String>> collections) {
        collections = normalizeCollections(collections, true);
        return toCollectionArray(collections);
    }

    /**
     * Builds a new map of user name to display role names. Key order is not kept because the
     * result is a HashMap, and a null input gives null.
     */
    public static Map<String, List<String>> normalizeUserRoles(Map<String, List<String>> rolesByUser) {
        Map<String, List<String>> result = null;
        if (rolesByUser != null) {
            String userName;
            List<String> roleNames = null;
            List<String> normalizedRoleNames = null;
            String normalizedRoleName = null;
            String roleName = null;

            result = new HashMap<String, List<String>>();

            for (Iterator<String> iterator = rolesByUser.keySet().iterator(); iterator.hasNext();) {
                userName = iterator.next();
                roleNames = rolesByUser.get(userName);

                if ((roleNames != null) && (roleNames.size() > 0)) {
                    normalizedRoleNames = new ArrayList<String>();

                    for (Iterator<String> nameIterator = roleNames.iterator(); nameIterator.hasNext();) {
                        roleName = nameIterator.next();
                        normalizedRoleName = Role.getDisplayText(roleName);
                        // Falls back to the raw role name when no display text is found, so an
                        // unknown role is still recorded rather than becoming null or empty.
                        if ((normalizedRoleName == null) || (normalizedRoleName.length() == 0)) {
                            normalizedRoleName = roleName;
                        }
                        normalizedRoleNames.add(normalizedRoleName);
                    }
                    result.put(userName, normalizedRoleNames);
                } else {
                    // Keeps the difference between a user with a null list, which stays null, and
                    // one with an empty list, which gets a fresh empty list.
                    result.put(userName, (roleNames == null) ? null : new ArrayList<String>());
                }
            }
        }
        return result;
    }

    /**
     * Returns a TreeMap, so collections come out sorted by name. Each role is added exactly as
     * Role.getDisplayText returns it, without the raw-name fallback used for user roles.
     */
    private static Map<String, List<String>> normalizeCollections(Map<String, List<String>> collections, boolean allowEmpty) {
        SortedMap<String, List<String>> result = null;
        if (collections != null) {
            String collectionName;
            List<String> roles = null;
            List<String> normalizedRoles = null;

            for (Iterator<String> iterator = collections.keySet().iterator(); iterator.hasNext();) {
                collectionName = iterator.next();
                roles = collections.get(collectionName);
                normalizedRoles = new ArrayList<String>();
                if ((roles.size() > 0) || allowEmpty) {
                    for (String role : roles) {
                        normalizedRoles.add(Role.getDisplayText(role));
                    }
                    // The map is created lazily, so a null result means no collection was kept,
                    // and toCollectionArray then returns null too.
                    if (result == null) {
                        result = new TreeMap<>();
                    }
                    result.put(collectionName, normalizedRoles);
                }
            }
        }
        return result;
    }

    /**
     * Entries are visited in the map's key order, which is sorted when the map comes from
     * normalizeCollections. Each entry becomes an object such as {"name": "Sales", "roles":
     * ["Author"]}, and a null or empty map gives null rather than an empty array.
     */
    private static JSONArray toCollectionArray(Map<String, List<String>> collections) {
        JSONArray result = null;
        if ((collections != null) && (collections.size() > 0)) {
            String name = null;
            List<String> roleNames = null;
            Map<String, Object> collection = null;

            for (Iterator<String> iterator = collections.keySet().iterator(); iterator.hasNext();) {
                name = iterator.next();
                roleNames = collections.get(name);
                if (result == null) {
                    result = new JSONArray();
                }
                collection = new HashMap<String, Object>();
                collection.put("name", name);
                collection.put("roles", roleNames);
                result.put(collection);
            }
        }
        return result;
    }

    /**
     * A null type becomes the empty string so the audit detail never holds null here.
     */
    public static String normalizeCompatibilityType(CompatibilityType compatibilityType) {
        return (compatibilityType != null) ? compatibilityType.toString() : "";
    }

    /**
     * The recurse flag only decides whether the keys of a plain Map at this level are renamed.
     * Nested values are always walked with recurse true, and JSONObject keys are always renamed.
     * Types not matched by any branch are returned unchanged.
     */
    public static Object normalizeNamesDeep(Object obj, boolean recurse) {
        if (obj instanceof JSONObject) {
            obj = normalizeNamesDeep((JSONObject) obj);
        } else if (obj instanceof JSONArray) {
            obj = normalizeNamesDeep((JSONArray) obj);
        } else if (obj instanceof Collection) {
            // Any Collection, sets included, becomes an ArrayList in the source's iteration order,
            // with each member walked in turn.
            List<Object> objects = new ArrayList<>();
            for (Object member : (Collection<?>)obj) {
                objects.add(normalizeNamesDeep(member, true));
            }
            obj = objects;
        } else if (obj instanceof Map) {
            Map<?,?> origin = (Map<?,?>)obj;
            // Keys are converted with toString into a new HashMap, so their order is lost. Keys
            // that normalize to the same name collide: with both "VersionNo" and "Version Number"
            // present, only one value survives. Null keys are skipped.
            Map<String,Object> map = new HashMap<>();
            for (Object key : origin.keySet()) {
                if (key != null) {
                    String text = key.toString();
                    Object value = origin.get(key);
                    map.put(recurse? normalizeName(text) : text, normalizeNamesDeep(value, true));
                }
            }
            obj = map;
        } else if (obj instanceof DeploymentChannel) {
            DeploymentChannel channel = (DeploymentChannel)obj;
            // These two channels get fixed names; every other channel is recorded by its toString
            // form.
            if (channel == DeploymentChannel.ASSESS_SERVICES) {
                obj = "webserviceAssess";
            } else if (channel == DeploymentChannel.INTERVIEW_SERVICE) {
                obj = "webserviceInterview";
            } else {
                obj = channel.toString();
            }
        } else if (obj instanceof Role) {
            Role role = (Role)obj;
            // A role is recorded by the display text of its role name, or by toString when it has
            // no role name.
            if (role.getRoleName() != null) {
                String roleName = ((Role)obj).getRoleName();
                if (roleName != null) {
                    obj = Role.getDisplayText(roleName);
                } else {
                    obj = role.toString();
                }
            } else {
                obj = role.toString();
            }
        } else if (obj instanceof WSSecurityUseType) {
            WSSecurityUseType wssUseType = (WSSecurityUseType)obj;
            // Uses the unformatted description message when there is one, otherwise toString.
            if ((wssUseType.getDescription() != null) && (wssUseType.getDescription().getMessageUnformatted() != null)) {
                obj = wssUseType.getDescription().getMessageUnformatted();
            } else {
                obj = wssUseType.toString();
            }
        } else if (obj instanceof WebDataServiceVersion) {
            WebDataServiceVersion version = (WebDataServiceVersion)obj;
            // Records the version string when it is set, otherwise toString.
            if (version.getVersion() != null) {
                obj = version.getVersion();
            } else {
                obj = version.toString();
            }
        } else if (obj instanceof Enum) {
            obj = obj.toString();
        } else if (obj == null) {
            obj = "";
        }

        return obj;
    }

    /**
     * Rebuilds the object from toMap with every key passed through normalizeName and every value
     * walked deeply. Unlike the Object overload, a null argument gives null rather than the empty
     * string.
     */
    public static JSONObject normalizeNamesDeep(JSONObject object) {
        if (object != null) {
            Map<String, Object> map = object.toMap();
            Map<String, Object> normalizedMap = new HashMap<>();
            for (String key : map.keySet()) {
                Object value = map.get(key);
                normalizedMap.put(normalizeName(key), normalizeNamesDeep(value, true));
            }
            return new JSONObject(normalizedMap);
        }
        return null;
    }

    /**
     * Rebuilds the array in the same order from toList, walking each member deeply, and returns
     * null for a null array.
     */
    public static JSONArray normalizeNamesDeep(JSONArray array) {
        if (array != null) {
            List<Object> origin = array.toList();
            List<Object> normalizedArray = new ArrayList<>();
            for (Object member : origin) {
                normalizedArray.add(normalizeNamesDeep(member, true));
            }
            return new JSONArray(normalizedArray);
        }
        return null;
    }

    /**
     * Null is returned as is. Names are trimmed first, so "   " becomes "" and is returned without
     * a lookup. A table hit wins for both names and values, and only names then go on to the
     * camel-case rules.
     */
    private static String normalize(Map<String,String> map, String text, boolean isName) {
        if (text != null) {
            if (isName) {
                text = text.trim();
            }
            if (text.length() > 0) {
                if (map.containsKey(text)) {
                    text = map.get(text);
                } else if (isName) {
                    // Splitting on a single space leaves empty tokens where spaces repeat. These
                    // are skipped below, so "Owner  Name" still gives "ownerName".
                    String[] tokens = text.split(" ");
                    // A single word only has its first character lowered and the rest is kept,
                    // e.g. "CreatedOn" gives "createdOn" and "URLList" gives "uRLList".
                    if (tokens.length == 1) {
                        char ch = text.charAt(0);
                        if (Character.isUpperCase(ch)) {
                            text = Character.toLowerCase(ch) + text.substring(1);
                        }
                    } else {
                        // Join space-separated words into camel case.
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < tokens.length; i++) {
                            String token = tokens[i];
                            if ((token != null) && (token.length() > 0)) {
                                // The first word is fully lowercased and each later word gets an
                                // upper-case first letter with the rest lowercased, e.g. "REST
                                // Call Count" gives "restCallCount". After the trim the first
                                // token is never empty.
                                if (i == 0) {
                                    builder.append(token.toLowerCase());
                                } else {
                                    builder.append(Character.toUpperCase(token.charAt(0)));
                                    if (token.length() > 1) {
                                        builder.append(token.substring(1).toLowerCase());
                                    }
                                }
                            }
                        }
                        text = builder.toString();
                    }
                }
            }
        }

        return text;
    }

    /**
     * The values table holds a single entry, so every other value passes through unchanged.
     */
    private static void intializeValues() {
        normalizedValues.put("active", "Active");
    }

    /**
     * Lists both the joined and the spaced form of each name. A table hit bypasses the camel-case
     * rules, which matters wherever the rules would differ: "RESTOperation" would otherwise become
     * "rESTOperation", "FileName" would become "fileName" rather than "filename", and "Hub
     * Administrator" would become "hubAdministrator" rather than "hubAdmin".
     */
    private static void initializeNames() {
        normalizedNames.put("CompatiblityMode", "compatibilityMode");
        normalizedNames.put("Compatiblity Mode", "compatibilityMode");
        normalizedNames.put("VersionNo", "versionNo");
        normalizedNames.put("Version Number", "versionNo");
        normalizedNames.put("AddedBy", "addedBy");
        normalizedNames.put("Added By", "addedBy");
        normalizedNames.put("ActiveVersion", "activeVersion");
        normalizedNames.put("Active Version", "activeVersion");
        normalizedNames.put("DataModel", "dataModel");
        normalizedNames.put("Data Model", "dataModel");
        normalizedNames.put("PolicyModelName", "policyModelName");
        normalizedNames.put("Policy Model Name", "policyModelName");
        normalizedNames.put("VersionName", "versionName");
        normalizedNames.put("Version Name", "versionName");
        normalizedNames.put("DeploymentName", "deploymentName");
        normalizedNames.put("Deployment Name", "deploymentName");
        // Because the table is case-insensitive, "ServiceURLs" and "serviceurls" also map here to
        // "serviceURLs".
        normalizedNames.put("serviceURLS", "serviceURLs");
        normalizedNames.put("Service URLS", "serviceURLs");
        normalizedNames.put("DeploymentVersion", "deploymentVersion");
        normalizedNames.put("Deployment Version", "deploymentVersion");
        normalizedNames.put("VersionNo", "versionNo");
        normalizedNames.put("Version Number", "versionNo");
        normalizedNames.put("VersionNumber", "versionNo");
        normalizedNames.put("ActiveVersionFlag", "activeVersionFlag");
        normalizedNames.put("Active Version Flag", "activeVersionFlag");
        normalizedNames.put("DeterminaiontsAPI", "determinationsApi");
        normalizedNames.put("Determinaionts API", "determinationsApi");
        normalizedNames.put("FullName", "fullName");
        normalizedNames.put("Full Name", "fullName");
        normalizedNames.put("HubAdmin", "hubAdmin");
        normalizedNames.put("HubAdministrator", "hubAdmin");
        normalizedNames.put("Hub Administrator", "hubAdmin");
        normalizedNames.put("UserType", "userType");
        normalizedNames.put("User Type", "userType");
        normalizedNames.put("UpgradeRulebase", "upgradeRulebase");
        normalizedNames.put("Upgrade Rulebase", "upgradeRulebase");
        normalizedNames.put("FileName", "filename");
        normalizedNames.put("File Name", "filename");
        normalizedNames.put("IdentityManagement", "identityManagement");
        normalizedNames.put("Identity Management", "identityManagement");
        normalizedNames.put("ServiceName", "serviceName");
        normalizedNames.put("service name", "serviceName");
        normalizedNames.put("LastUpdated", "lastUpdated");
        normalizedNames.put("Last Updated", "lastUpdated");
        normalizedNames.put("ServiceCloud", "serviceCloud");
        normalizedNames.put("Service Cloud", "serviceCloud");
        normalizedNames.put("ServiceType", "serviceType");
        normalizedNames.put("Service Type", "serviceType");
        normalizedNames.put("WebService", "webService");
        normalizedNames.put("Web Service", "webService");
        normalizedNames.put("OkFlag", "okFlag");
        normalizedNames.put("OK Flag", "okFlag");
        normalizedNames.put("OkayFlag", "okFlag");
        normalizedNames.put("Okay Flag", "okFlag");
        normalizedNames.put("TimeStamp", "timeStamp");
        normalizedNames.put("TimeStamp", "timeStamp");
        normalizedNames.put("Time Stamp", "timeStamp");
        normalizedNames.put("DeterminationsServer", "determinationsServer");
        normalizedNames.put("Determinations Server", "determinationsServer");
        normalizedNames.put("DataSource", "dataSource");
        normalizedNames.put("Data Source", "dataSource");
        normalizedNames.put("OPA Version", "opaVersion");
        normalizedNames.put("OPAVersion", "opaVersion");
        normalizedNames.put("Base64", "base64");
        normalizedNames.put("Base 64", "base64");
        normalizedNames.put("FingerprintSHA1", "fingerprintSHA1");
        normalizedNames.put("Fingerprint SHA1", "fingerprintSHA1");
        normalizedNames.put("FingerprintSHA256", "fingerprintSHA256");
        normalizedNames.put("Fingerprint SHA256", "fingerprintSHA256");
        normalizedNames.put("ValidFrom", "validFrom");
        normalizedNames.put("Valid From", "validFrom");
        normalizedNames.put("ValidTo", "validTo");
        normalizedNames.put("Valid To", "validTo");
        normalizedNames.put("RESTOperation", "restOperation");
        normalizedNames.put("REST Operation", "restOperation");
    }
}
