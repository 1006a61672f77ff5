/*
 * Indexes a list of active deployments so they can be found by deployment name or by DS endpoint
 * names derived from that name. It also converts lists of deployments to and from a JSON array.
 * The constructor copies the list and fills both maps once. The two lookups then return the mapped
 * deployment, or null when there is no entry or a given runtime version differs. fromJSONArray
 * builds each deployment through its builder and passes the list to the constructor, so it
 * rebuilds the maps from the keys that toJSONArray writes.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.EndpointNames;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuntimeDeployments {
    // map of name to deployment
    final Map<String, RuntimeActiveDeployment> nameToDeployment = new HashMap<>();
    /**
     * Each deployment is stored under two keys built by EndpointNames. If two deployments produce
     * the same key, the later one in the list wins.
     */
    final Map<String, RuntimeActiveDeployment> dsNameToDeployment = new HashMap<>();
    final List<RuntimeActiveDeployment> deployments;

    public RuntimeDeployments(List<RuntimeActiveDeployment> deployments){
        // Only this copy is kept and returned by getActivations. The maps are filled once here and
        // are not updated if the returned list is changed later.
        this.deployments = new ArrayList<>(deployments);
        for(RuntimeActiveDeployment deployment: deployments){
            nameToDeployment.put(deployment.getName(), deployment);
            dsNameToDeployment.put(EndpointNames.getRulebaseEndpointNameForDS(deployment.getName()), deployment);
            dsNameToDeployment.put(EndpointNames.getRulebaseEndpointNameForDS112(deployment.getName()), deployment);
        }
    }

    /**
     * Get the active deployment by name and optionally if given the runtime version
     * @param name  deployment name
     * @param runtimeVersion    optional runtime version
     * @return  the active deployment or null if missing
     */
    public RuntimeActiveDeployment getActivationForName(String name, String runtimeVersion){
        // asking for rulebase name
        RuntimeActiveDeployment deployment = nameToDeployment.get(name);
        if(deployment == null){
            return null;
        }
        // A null runtimeVersion matches any deployment. A non-null one must equal the stored
        // runtime version exactly, otherwise the lookup returns null even though the name exists.
        if(runtimeVersion != null && !runtimeVersion.equals(deployment.getRuntimeVersion())){
            return null;
        }
        // match
        return deployment;
    }
    /**
     * Same version filter as getActivationForName, but keyed by the derived DS endpoint names. A
     * plain deployment name only matches here if it happens to equal one of those derived keys.
     */
    public RuntimeActiveDeployment getActivationForDSName(String name, String runtimeVersion){
        // DS name
        RuntimeActiveDeployment deployment = dsNameToDeployment.get(name);
        if(deployment == null){
            return null;
        }
        if(runtimeVersion != null && !runtimeVersion.equals(deployment.getRuntimeVersion())){
            return null;
        }
        // match
        return deployment;
    }

    public List<RuntimeActiveDeployment> getActivations(){
        return deployments;
    }

    /**
     * Writes the five keys name, version, runtime, services and collections, which are the keys
     * fromJSONArray reads back.
     */
    public static JSONArray toJSONArray(List<RuntimeActiveDeployment> activations){
        JSONArray result = new JSONArray();
        for (RuntimeActiveDeployment deployment : activations) {
            JSONObject obj = new JSONObject();
            obj.put("name", deployment.getName());
            obj.put("version", deployment.getVersion());
            obj.put("runtime", deployment.getRuntimeVersion());
            obj.put("services", new JSONArray(deployment.getServices()));
            obj.put("collections", new JSONArray(deployment.getCollections()));
            result.put(obj);
        }
        return result;
    }

    public static RuntimeDeployments fromJSONArray(JSONArray items) {
        ArrayList<RuntimeActiveDeployment> deployments = new ArrayList<>();
        for (int idx = 0; idx < items.length(); idx++) {
            // Each element must be an object carrying the five keys written by toJSONArray, with
            // version read as an int.
            JSONObject obj = items.getJSONObject(idx);
            RuntimeActiveDeployment deployment =
                    new RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder()
                            .setName(obj.getString("name"))
                            .setVersion(obj.getInt("version"))
                            .setRuntimeVersion(obj.getString("runtime"))
                            .setServices(JSONSerialiser.parseJSONStringArray(obj.getJSONArray("services")))
                            .setCollections(JSONSerialiser.parseJSONStringArray(obj.getJSONArray("collections")))
                            .build();
            deployments.add(deployment);
        }
        return new RuntimeDeployments(deployments);
    }
}
