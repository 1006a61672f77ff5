/*
 * Supplies the per-HTTP-method maps of response codes to descriptions that resources advertise. A
 * single switch turns a status code string into fixed text. A fluent builder collects codes for
 * each method and looks up their text through that switch. A static initializer uses the builder
 * to create two shared read-only defaults, one for plain resources and one for collection items.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ResponseUtils {
   
   private ResponseUtils() {
      // Cannot instantiate
   }
   
   /**
    * Maps a status code string to its fixed description. Only the listed codes are known; any
    * other, such as "418", throws a RESTInternalServerException, so a new code needs a case here
    * before it can be added without a custom message.
    */
   public static String lookupDescription(String code, RESTRequest.Method method) {
      String description = null;
      
      switch(code) {
      case "200":
         description = "The request was successfully completed.";
         break;
      case "201":
         description = "The request has been fulfilled and resulted in a new resource being created.";
         break;
      case "202":
         description = "The request has been accepted for processing, but the processing has not been completed.";
         break;
      // 204 is the only code whose text depends on the method: DELETE gets the delete wording, and
      // every other method, including null, gets the generic one.
      case "204":
         if (method == RESTRequest.Method.DELETE)
            description = "Delete operation successful. No Content.";
         else
            description = "The request has been fulfilled. No content.";
         break;
      case "304":
         description = "The resource wasn't modified according to the ETag that was provided.";
         break;
      case "400":
         description = "The request could not be processed because it contains missing or invalid information.";
         break;
      case "401":
         description = "The authentication credentials for this request are missing, invalid, or expired.";
         break;
      case "403":
         description = "The user does not have authorization for this resource.";
         break;
      case "404":
         description = "The requested resource does not exist.";
         break;
      case "405":
         description = "The HTTP verb specified in the request is not supported for this resource.";
         break;
      case "406":
         description = "The resource identified by this request is not capable of generating a representation corresponding to one of the media types in the Accept header of the request.";
         break;
      case "409":
         description = "The request could not be completed due to a conflict with the current state of the resource.";
         break;
      case "410":
         description = "The requested resource is no longer available.";
         break;
      case "412":
         description = "The resource state on the server side doesn't match the provided ETag.";
         break;
      case "415":
         description = "The client's Content-Type header is not supported by the server.";
         break;
      case "500":
         description = "The server encountered an unexpected condition that prevented it from fulfilling the request.";
         break;
      case "503":
         description = "The server is unable to handle the request due to temporary overloading or maintenance of the server. The Intelligent Advisor REST web application is not currently running.";
         break;
      default:
         // this should never happen
         throw new RESTInternalServerException("Response code '" + code + "' is undefined.");
      }
      
      return description;
   }
   
   /**
    * Success codes for GET, DELETE, PATCH, PUT and POST, plus 400 for PUT and POST; filled in by
    * the static initializer below.
    */
   public static final Map<RESTRequest.Method, Map<String, String>> DEFAULT_RESPONSE_MAP;
   
   /**
    * Like the resource defaults, but adds 404 for GET, DELETE and PATCH, 400 for PATCH and 409 for
    * POST.
    */
   public static final Map<RESTRequest.Method, Map<String, String>> DEFAULT_COLLECTION_ITEM_RESPONSE_MAP;
   
   public static ResponseMethodMap blankResponsesMethods() {
      return new ResponseMethodMap();
   }

   public static ResponseMethodMap defaultResourceResponseMethods() {
      return new ResponseMethodMap(DEFAULT_RESPONSE_MAP);
   }

   public static ResponseMethodMap defaultCollectionItemResponseMethods() {
      return new ResponseMethodMap(DEFAULT_COLLECTION_ITEM_RESPONSE_MAP);
   }

   public final static class ResponseMethodMap {
      private final EnumMap<RESTRequest.Method, Map<String, String>> map;
      

      /**
       * Copies each method's code map into a new HashMap, so adding codes to a builder started
       * from a shared default never writes into that default. A null map gives an empty builder.
       */
      @SuppressWarnings("unchecked")
      private ResponseMethodMap(Map<RESTRequest.Method, Map<String, String>> map) {
         EnumMap<RESTRequest.Method, Map<String, String>> clone = new EnumMap<>(RESTRequest.Method.class);
         
         if (map != null) {
            for (Iterator<Map.Entry<RESTRequest.Method, Map<String, String>>> i = map.entrySet().iterator(); i.hasNext(); ) {
               Map.Entry<RESTRequest.Method, Map<String, String>> methodMap = i.next();
               clone.put(methodMap.getKey(), new HashMap<String, String>(methodMap.getValue()));
            }
         }
         
         this.map = clone;
      }
      
      private ResponseMethodMap() {
         this.map = new EnumMap<>(RESTRequest.Method.class);
      }

      /**
       * Creates the method's code map on first use, then stores each code with its looked-up text;
       * e.g. (PUT, 201, 400) gives {"201": created text, "400": invalid-information text}. A
       * repeated code overwrites the earlier text, and passing no codes still leaves an empty map
       * for the method.
       */
      public ResponseMethodMap addResponseCodes(RESTRequest.Method method, int ... codeArray) {
         Map<String, String> codes;
         
         if ((codes = map.get(method)) == null)
            map.put(method, codes = new HashMap<String, String>()); 
         
         for (final int code : codeArray) {
            final String codeStr = Integer.toString(code);
            String desc = lookupDescription(codeStr, method);
            
            codes.put(codeStr, desc);
         }
         
         return this;
      }
      
      /**
       * A non-null customMessage is stored as is and skips the lookup, so any code is accepted,
       * e.g. 418. With null it falls back to lookupDescription and fails for unknown codes in the
       * same way.
       */
      public ResponseMethodMap addResponseCode(RESTRequest.Method method, int code, String customMessage) {
         Map<String, String> codes;
         
         if ((codes = map.get(method)) == null)
            map.put(method, codes = new HashMap<String, String>()); 
         
         final String codeStr = Integer.toString(code);
         codes.put(codeStr, 
            customMessage != null ? 
               customMessage : lookupDescription(codeStr, method));
         
         return this;
      }
      
      /**
       * Returns a read-only view over the builder's own map rather than a copy, so later add calls
       * on the same builder show through it.
       */
      public Map<RESTRequest.Method, Map<String, String>> build() {
         return Collections.unmodifiableMap(map);
      }
   }
   
   static {
      // Runs at class initialisation, so a code here with no case in lookupDescription would stop
      // the class from loading.
      DEFAULT_RESPONSE_MAP = blankResponsesMethods()
         .addResponseCodes(RESTRequest.Method.GET, 200)
         .addResponseCodes(RESTRequest.Method.DELETE, 204)
         .addResponseCodes(RESTRequest.Method.PATCH, 200)
         .addResponseCodes(RESTRequest.Method.PUT, 201, 400)
         .addResponseCodes(RESTRequest.Method.POST, 201, 400)
         .build();
      
      DEFAULT_COLLECTION_ITEM_RESPONSE_MAP = blankResponsesMethods()
         .addResponseCodes(RESTRequest.Method.GET, 200, 404)
         .addResponseCodes(RESTRequest.Method.DELETE, 204, 404)
         .addResponseCodes(RESTRequest.Method.PATCH, 200, 400, 404)
         .addResponseCodes(RESTRequest.Method.PUT, 201, 400)
         .addResponseCodes(RESTRequest.Method.POST, 201, 400, 409)
         .build();
   }
}
