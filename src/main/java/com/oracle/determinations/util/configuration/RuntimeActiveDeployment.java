/*
 * Describes one deployment active in the runtime (name, version, namespace, identifier, runtime
 * version, services, collections and two flags). It is filled in through a nested builder that
 * writes straight into a single instance. A static helper parses a version number out of a
 * colon-separated identifier. Because build() hands back the very object the setters changed, any
 * setter called on the same builder afterwards still changes the built deployment.
 */
package com.oracle.determinations.util.configuration;

import java.util.EnumSet;
import java.util.List;

public class RuntimeActiveDeployment
{
    private String name;
    private int version;
    /**
     * Defaults to the empty string, not null, when the builder never sets a namespace.
     */
    private String namespace = "";
    private String identifier;
    private String releaseVersionCompat;
    private boolean isLiveProject;
    /**
     * Defaults to true, so a deployment needs authentication unless the builder turns it off.
     */
    private boolean requiresAuthentication = true;

    /**
     * Both this and the collections list stay null until the builder sets them.
     */
    private EnumSet<DeploymentService> services;
    private List<String> collections;

    public static RuntimeActiveDeploymentBuilder builder()
    {
        return new RuntimeActiveDeploymentBuilder();
    }

    /**
     * Splits on ':' and reads the version from the second part. Two parts such as "proj:3" give 3.
     * Four parts give the version only when the third is "dv", so "proj:7:dv:x" gives 7. Any other
     * shape gives null. A non-numeric second part makes Integer.valueOf throw
     * NumberFormatException, and a null identifier throws NullPointerException.
     */
    public static Integer tryGetVersionFromIdentifier(String identifier)
    {
        String[] parts = identifier.split(":");

        if (parts.length == 2)
        {
            return Integer.valueOf(parts[1]);
        }
        else if (parts.length != 4)
        {
            return null;
        }

        if (!parts[2].equals("dv"))
        {
            return null;
        }

        return Integer.valueOf(parts[1]);
    }

    public String getName()
    {
        return name;
    }

    public int getVersion()
    {
        return version;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getReleaseVersionCompat()
    {
        return releaseVersionCompat;
    }

    /**
     * The runtime version the deployment was made for; the same value as
     * {@link #getReleaseVersionCompat()}.
     */
    public String getRuntimeVersion()
    {
        return releaseVersionCompat;
    }

    public EnumSet<DeploymentService> getServices()
    {
        return services;
    }

    public List<String> getCollections()
    {
        return collections;
    }

    public boolean isLiveProject()
    {
        return isLiveProject;
    }

    public boolean isRequiresAuthentication()
    {
        return requiresAuthentication;
    }

    public static class RuntimeActiveDeploymentBuilder
    {
        /**
         * The one instance every setter writes into; build() returns it without copying.
         */
        RuntimeActiveDeployment result = new RuntimeActiveDeployment();

        public RuntimeActiveDeploymentBuilder setName(String name)
        {
            result.name = name;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setVersion(int version)
        {
            result.version = version;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setIdentifier(String identifier)
        {
            result.identifier = identifier;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setNamespace(String namespace)
        {
            result.namespace = namespace;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setReleaseVersionCompat(String releaseVersionCompat)
        {
            result.releaseVersionCompat = releaseVersionCompat;
            return this;
        }

        /**
         * Sets the same value as {@link #setReleaseVersionCompat(String)}.
         */
        public RuntimeActiveDeploymentBuilder setRuntimeVersion(String runtimeVersion)
        {
            return setReleaseVersionCompat(runtimeVersion);
        }

        public RuntimeActiveDeploymentBuilder setServices(EnumSet<DeploymentService> services)
        {
            result.services = services;
            return this;
        }

        /**
         * Services by their names (see {@link DeploymentService#fromString(String)}).
         */
        public RuntimeActiveDeploymentBuilder setServices(List<String> serviceNames)
        {
            // An empty list yields an empty set, and repeated names collapse to one entry since an
            // EnumSet holds each constant once.
            EnumSet<DeploymentService> set = EnumSet.noneOf(DeploymentService.class);

            for (String serviceName : serviceNames)
            {
                set.add(DeploymentService.fromString(serviceName));
            }

            return setServices(set);
        }

        public RuntimeActiveDeploymentBuilder setCollections(List<String> collections)
        {
            result.collections = collections;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setLiveProject(boolean liveProject)
        {
            result.isLiveProject = liveProject;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setRequiresAuthentication(boolean requiresAuthentication)
        {
            result.requiresAuthentication = requiresAuthentication;
            return this;
        }

        public RuntimeActiveDeployment build()
        {
            return result;
        }
    }
}
