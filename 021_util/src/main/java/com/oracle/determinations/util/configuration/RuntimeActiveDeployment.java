/*
 * Holds one deployment's descriptive values, filled in through a builder. builder() starts an
 * instance whose namespace is empty and which requires authentication. The chained setters write
 * straight into that instance, and build returns the same instance. Fields that are never set keep
 * Java defaults, such as version 0 and null services. tryGetVersionFromIdentifier parses a version
 * number from an identifier string and uses no instance.
 */
package com.oracle.determinations.util.configuration;

import java.util.EnumSet;
import java.util.List;

public class RuntimeActiveDeployment
{
   private String name;
   private int version;
   private String namespace = "";
   private String identifier;
   private String runtimeVersion;
   private boolean isLiveProject;
   private boolean requiresAuthentication = true;
   /**
    * Stored as the builder was given it, not copied, so later changes to the passed set show
    * through getServices.
    */
   private EnumSet<DeploymentService> services;
   private List<String> collections;
   
   public static RuntimeActiveDeploymentBuilder builder()
   {
      return new RuntimeActiveDeploymentBuilder();
   }
   
   /**
    * Try to construct the version id from the deployment identifier.
    * 
    * Accepts an identifier of the form [publicationid]:[version], or a
    * four-part identifier whose third part is "dv".
    * 
    * @param identifier the deployment identifier
    * @return the version number as an integer, or null if the identifier is invalid.
    */
   public static Integer tryGetVersionFromIdentifier(String identifier)
   {
      // split drops trailing empty parts, so "pub:" yields one part and the method returns null.
      String[] parts = identifier.split(":");
      // "pub:3" gives 3. A non-numeric second part throws NumberFormatException rather than
      // returning null.
      if (parts.length == 2) {
         return Integer.valueOf(parts[1]);
      }
      
      if (parts.length != 4) {
         return null;
      }
      // With four parts the third must be "dv": "pub:7:dv:x" gives 7 and "pub:7:ab:x" gives null.
      // Three or five parts give null.
      if (!parts[2].equals("dv")) {
         return null;
      }
      
      return Integer.valueOf(parts[1]);
   }
   
   /**
    * Get the name of the deployment
    */
   public String getName() {
      return name;
   }
   
   /**
    * Get the version number of this deployment
    */
   public int getVersion() {
      return version;
   }
   
   /**
    * Get the namespace of the deployment
    */
   public String getNamespace() {
      return namespace;
   }

   /**
    * Get the identifier of the deployment
    */
   public String getIdentifier()
   {
      return identifier;
   }
   
   public String getRuntimeVersion() {
      return runtimeVersion;
   }
   
   public EnumSet<DeploymentService> getServices()
   {
      return services;
   }
   
   public List<String> getCollections() {
      return collections;
   }
   
   public boolean isLiveProject()
   {
      return isLiveProject;
   }
   
   public boolean isRequiresAuthentication()
   {
      return this.requiresAuthentication;
   }
   
   // =========================================================================
   //
   //  Builder
   //
   // =========================================================================
   
   public static class RuntimeActiveDeploymentBuilder {
      
      /**
       * One instance is shared by all calls. build returns it, so setters called after build still
       * change the built deployment, and two build calls return the same object.
       */
      RuntimeActiveDeployment result = new RuntimeActiveDeployment();
      
      public RuntimeActiveDeploymentBuilder setName(String name) 
      {
         result.name = name;
         return this;
      }
      
      public RuntimeActiveDeploymentBuilder setVersion(int version) {
         result.version = version;
         return this;
      }
      
      public RuntimeActiveDeploymentBuilder setIdentifier(String identifier) {
         result.identifier = identifier;
         return this;
      }

      public RuntimeActiveDeploymentBuilder setNamespace(String namespace)
      {
         result.namespace = namespace;
         return this;
      }
      
      public RuntimeActiveDeploymentBuilder setRuntimeVersion(String runtimeVersion) {
         result.runtimeVersion = runtimeVersion;
         return this;
      }
      
      /**
       * Keeps the caller's set itself; see the services field.
       */
      public RuntimeActiveDeploymentBuilder setServices(EnumSet<DeploymentService> channels) {
         result.services = channels;
         return this;
      }
      
      public RuntimeActiveDeploymentBuilder setCollections(List<String> collections) {
         result.collections = collections;
         return this;
      }
      
      public RuntimeActiveDeploymentBuilder setLiveProject(boolean liveProject) {
         result.isLiveProject = liveProject;
         return this;
      }
      
      public RuntimeActiveDeploymentBuilder setRequiresAuthentication(boolean requiresAuthentication) {
         result.requiresAuthentication = requiresAuthentication;
         return this;
      }
      
      public RuntimeActiveDeployment build() {
         return result;
      }
   }
}
