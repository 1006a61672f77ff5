/*
 * Lists the services a deployment can be offered through. Each constant carries its own string.
 * toString returns that string and fromString maps it back, so fromString(s.toString()) returns s
 * for every constant.
 */
package com.oracle.determinations.util.configuration;

public enum DeploymentService
{
   INTERVIEW("interview"),
   MOBILE("mobile"),
   EMBEDJS("embedjs"),
   ASSESS_SERVICES("assessServices"),
   INTERVIEW_SERVICE("interviewService"),
   SWAGGER_ASSESS("swaggerAssess"),
   CHATSERVICE("chatservice"),
   DS_SOAP_REGISTRY("dsSoapRegistry");
   
   /**
    * This string differs from name(): MOBILE.name() is "MOBILE", but its string is "mobile".
    */
   private final String name;

   private DeploymentService(String name)
   {
      this.name = name;
   }

   public String toString()
   {
      return name;
   }

   /**
    * Matches exactly and is case-sensitive: "assessServices" gives ASSESS_SERVICES.
    * "ASSESS_SERVICES", unknown text and null all throw IllegalArgumentException.
    */
   public static DeploymentService fromString(String service)
   {
      if (INTERVIEW.name.equals(service))
      {
         return INTERVIEW;
      }
      else if (MOBILE.name.equals(service))
      {
         return MOBILE;
      }
      else if (EMBEDJS.name.equals(service))
      {
         return EMBEDJS;
      }
      else if (ASSESS_SERVICES.name.equals(service))
      {
         return ASSESS_SERVICES;
      }
      else if (INTERVIEW_SERVICE.name.equals(service))
      {
         return INTERVIEW_SERVICE;
      }
      else if (SWAGGER_ASSESS.name.equals(service))
      {
         return SWAGGER_ASSESS;
      }
      else if (CHATSERVICE.name.equals(service))
      {
         return CHATSERVICE;
      }
      else if (DS_SOAP_REGISTRY.name.equals(service))
      {
         return DS_SOAP_REGISTRY;
      }

      throw new IllegalArgumentException("Unrecognised service: " + service);
   }
}
