/*
 * Builds a MetaDataEndPoint from a SOAP get-metadata-response. parseResponse unwraps the envelope
 * and hands the body to parseMetadataContent, which reads an optional block of enumerations before
 * the list of tables. That order lets parseField resolve a field's enum-type against enumerations
 * already added to the endpoint. Enumerations are read in two passes: one collects them, the next
 * resolves child enumerations and child values, rejects loops and renames enumerations whose names
 * clash. parseError reads a SOAP fault into faultCode and faultString and sets the error flag, and
 * getErrorText joins those two strings.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.rightnow.MetaDataEndPoint;
import com.oracle.determinations.hub.rightnow.MetaDataEnumValue;
import com.oracle.determinations.hub.rightnow.MetaDataEnumeration;
import com.oracle.determinations.hub.rightnow.MetaDataField;
import com.oracle.determinations.hub.rightnow.MetaDataFieldType;
import com.oracle.determinations.hub.rightnow.MetaDataLink;
import com.oracle.determinations.hub.rightnow.MetaDataLinkCardinality;
import com.oracle.determinations.hub.rightnow.MetaDataTable;
import com.oracle.determinations.hub.rightnow.OPAFieldTypeCompatibility;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GetMetaDataResponseParser1222 implements GetMetaDataResponseParser {
   
   /**
    * Only stores the settings that parseMetadataContent passes to the new endpoint; no parsing
    * happens until parseResponse or parseMetadataContent is called.
    */
   GetMetaDataResponseParser1222(String connectionName, WebDataServiceVersion version, boolean metadataOnly, String callingOpmVersion) {
      this.connectionName = connectionName;
      this.version = version;
      this.metadataOnly = metadataOnly;
      this.callingOpmVersion = callingOpmVersion;
   }
   
   @Override
   public XMLObject getXmlObject() {
      // endPoint is null before any parse and after a parse that threw, so a failed or missing
      // parse is reported here rather than returning a partial result.
      if (endPoint == null) {
         throw new RuntimeException("GetMetaDataResponse was invalid");
      }
      return endPoint;
   }
   
   @Override
   public void parseResponse(InputStream response) {
      XMLWalker xr = new XMLWalker(response);
   
      // HTTP response must contain SOAP envelope
      xr.enterRequiredElement("Envelope");
   
      // SOAP header is optional
      if (xr.enterElement("Header")) {
         // Header content is skipped whole; nothing in it affects the metadata.
         xr.skip();
         xr.leaveElement(); // Header
      }
   
      // SOAP body is required
      xr.enterRequiredElement("Body");
      // Elements are left in reverse order of entry (Body, then Envelope) so the walker stays
      // balanced.
      parseMetadataContent(xr);
      xr.leaveElement(); // Body
      xr.leaveElement(); // Envelope
   }
   
   @Override
   public void parseMetadataContent(XMLWalker xr) {
      // get-metadata-response is required
      xr.enterRequiredElement("get-metadata-response");
   
      try {
         // The service type depends only on metadataOnly, and the endpoint's version string comes
         // from the WebDataServiceVersion given to the constructor.
         endPoint = new MetaDataEndPoint(connectionName, metadataOnly ? DataServiceType.METADATA_ONLY_SERVICE : DataServiceType.WEB_SERVICE, callingOpmVersion, true, version.getVersion());
         // The attribute defaults to "false", and lower-casing makes the test case-insensitive:
         // "TRUE" and "True" enable checkpoints, while any value other than true, such as "yes",
         // disables them.
         endPoint.setSupportsCheckpoints(xr.getAttribute("supports-checkpoints", "false").toLowerCase().equals("true"));
      
         // Enumerations must be on the endpoint before any Table is parsed, because parseField
         // looks up enum-type through endPoint.getEnumeration.
         if (xr.enterElement("MetadataEnumerations")) {
            Collection<MetaDataEnumeration> enums = parseEnumerations(xr);
            for (MetaDataEnumeration e : enums) {
               endPoint.addEnumeration(e);
            }
            xr.leaveElement(); // MetadataEnumerations
         }
      
         // optional list of <Table>
         while (xr.enterElement("Table")) {
            // The endpoint is passed in so that fields in this table can find enumerations added
            // above.
            endPoint.addTable(parseTable(xr, endPoint));
            xr.leaveElement(); // Table
         }
         
      } catch (RuntimeException ex) {
         // Discards the partly built endpoint so getXmlObject throws instead of returning
         // incomplete metadata; the original exception is then rethrown unchanged.
         endPoint = null;
         throw ex;
      }

      // Reached only when parsing succeeded, since the catch block always rethrows.
      xr.leaveElement(); // get-metadata-response
   }
   
   @Override
   public void parseError(InputStream errorStream, int code) {
      // Set before parsing, so isError reports true even when the fault body itself cannot be
      // read.
      isError = true;
      try {
         XMLWalker walker = new XMLWalker(errorStream);
         walker.enterRequiredElement("Envelope");
         if (walker.enterElement("Header")) {
            walker.skip();
            walker.leaveElement(); // Header
         }
         walker.enterRequiredElement("Body");
         walker.enterRequiredElement("Fault");
      
         walker.enterRequiredElement("faultcode");
         // Only the faultcode and faultstring texts are read from the Fault; other children are
         // not examined.
         faultCode = walker.getString();
         walker.leaveElement(); // faultcode
      
         walker.enterRequiredElement("faultstring");
         faultString = walker.getString();
      } catch (XMLWalkerException e) {
         // Placeholder texts let getErrorText still return a message after a malformed fault; the
         // walker error is then rethrown wrapped in HubRuntimeException.
         faultCode = "SOAPENV:Client";
         faultString = "Error parsing fault from SOAP response";
         throw new HubRuntimeException("Error parsing soapFault", e);
      }
   }
   
   @Override
   public boolean isError() {
      return this.isError;
   }
   
   @Override
   public String getErrorText() {
      // If parseError never ran, both fields are null and string concatenation yields "null:
      // null".
      return faultCode + ": " + faultString;
   }
   
   static MetaDataTable parseTable(XMLWalker xr, MetaDataEndPoint endPoint) {
      // The name attribute is read without a default, and the table's type name is set equal to
      // its name.
      MetaDataTable table = new MetaDataTable(xr.getAttribute("name"));
      table.setTypeName(table.getName());
      // can-be-input and can-be-output are parsed as XML booleans and mapped to all-or-none root
      // users: true gives ROOT_USER_ALL, false gives ROOT_USER_NONE.
      boolean canBeInput = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("can-be-input"), null);
      boolean canBeOutput = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("can-be-output"), null);
      table.setRootInputUser(canBeInput ? MetaDataTable.ROOT_USER_ALL : MetaDataTable.ROOT_USER_NONE);
      table.setRootOutputUser(canBeOutput ? MetaDataTable.ROOT_USER_ALL : MetaDataTable.ROOT_USER_NONE);
      table.setDescription(xr.getAttribute("description", null));
      
      // Tables that accept attachments get an attachments link
      if (AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("accepts-attachments"), null).equals(Boolean.TRUE)) {
         // Attachment support is modelled as a link named FileAttachments, added through
         // addAttachmentsLink rather than addLink.
         MetaDataLink link = new MetaDataLink();
         link.setName("FileAttachments");
         table.addAttachmentsLink(link);
      }

      // optional list of <Field>s and <Link>s
      String fieldOrLinkEl;
      // Field and Link children may appear in any order and mixed; any other element name stops
      // the parse with DataServiceAccessException.
      while ((fieldOrLinkEl = xr.enterElement()) != null) {
         if (fieldOrLinkEl.equals("Field")) {
            parseField(xr, endPoint, table);
         } else if (fieldOrLinkEl.equals("Link")) {
            parseLink(xr, table);
         } else {
            throw new DataServiceAccessException("Unexpected element in Table: " + fieldOrLinkEl);
         }
         xr.leaveElement(); // Field or Link
      }
   
      return table;
   }
   
   static void parseLink(XMLWalker xr, MetaDataTable table) {
      // The link joins the table before its attributes are set; its source is always the enclosing
      // table, and its target is stored as given without being checked against other tables here.
      MetaDataLink link = new MetaDataLink();
      table.addLink(link);
   
      link.setName(xr.getAttribute("name"));
      // The cardinality code is translated by parseLinkCardinality, so an unknown code fails the
      // whole parse.
      link.setCardinality(parseLinkCardinality(xr.getAttribute("cardinality")));
      link.setDescription(xr.getAttribute("description", null));
      link.setSource(table.getName());
      link.setTarget(xr.getAttribute("target"));
      link.setCanBeOutput(true);
   }
   
   static void parseField(XMLWalker xr, MetaDataEndPoint endPoint, MetaDataTable table) {
     final String name = xr.getAttribute("name");
     final String type = xr.getAttribute("type", null);
     final String enumType = xr.getAttribute("enum-type", null);
   
     // Exactly one of type and enum-type is allowed: a field with both, or with neither, is
     // rejected.
     if ((type == null && enumType == null) || (type != null && enumType != null)) {
       throw new DataServiceAccessException("Field \"" + name + "\" must specify either the type or enum-type attributes");
     }
   
     MetaDataField field;
     if (type != null) {
       field = new MetaDataField(name, parseFieldType(type));
       // A primitive field also records which OPA types it can bind to, for example Number and
       // Currency for DECIMAL.
       field.setOPACompatibiltyTypes(getOPAFieldType(field.getType()));
     } else {
       // Fails if the enumeration was not among those read from MetadataEnumerations before this
       // table.
       MetaDataEnumeration metaEnum = endPoint.getEnumeration(enumType);
       if (metaEnum == null) {
         throw new DataServiceAccessException("The specified enumeration \"" + enumType + "\" for field \"" + name + "\" does not exist.");
       }
       field = new MetaDataField(name, metaEnum);
     }
     table.addField(field);
     
     field.setCanBeInput((Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("can-be-input"), null));  
     field.setCanBeOutput((Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("can-be-output"), null));        
     // is-required defaults to "false", while can-be-input and can-be-output above are read with
     // no default.
     field.setIsRequired((Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("is-required", "false"), null));
     field.setDescription(xr.getAttribute("description", null));
   }
 
  /**
   * Maps a field type to the OPA types it is compatible with. Each type gives one entry except
   * DECIMAL, which gives Number and Currency, so the initial capacity of 2 covers the largest
   * case.
   */
  public static List<OPAFieldTypeCompatibility> getOPAFieldType(MetaDataFieldType type) {
     List<OPAFieldTypeCompatibility> types = new ArrayList<>(2);
     switch (type) {
       case STRING:
          types.add(OPAFieldTypeCompatibility.Text);
         break;
       case DATETIME:
          types.add(OPAFieldTypeCompatibility.DateTime);
         break;
       case BOOLEAN:
         types.add(OPAFieldTypeCompatibility.Boolean);
         break;
       case DATE:
          types.add(OPAFieldTypeCompatibility.Date);
         break;
       case DECIMAL:
          types.add(OPAFieldTypeCompatibility.Number);
          types.add(OPAFieldTypeCompatibility.Currency);
         break;
       case TIMEOFDAY:
          types.add(OPAFieldTypeCompatibility.TimeOfDay);
         break;
       default:
         // Any MetaDataFieldType constant without a case here is rejected rather than returning an
         // empty list.
         throw new DataServiceAccessException("Invalid field type: " + type);
     }
    return types;
  }
  
  /**
   * Matching is exact and case-sensitive, so "string" or "Decimal" is rejected as an invalid field
   * type.
   */
  public static final MetaDataFieldType parseFieldType(String type) {
    switch (type) {
      case "STRING":
        return MetaDataFieldType.STRING;
      case "DATETIME":
        return MetaDataFieldType.DATETIME;
      case "BOOLEAN":
        return MetaDataFieldType.BOOLEAN;
      case "DATE":
        return MetaDataFieldType.DATE;
      case "DECIMAL":
        return MetaDataFieldType.DECIMAL;
      case "TIMEOFDAY":
        return MetaDataFieldType.TIMEOFDAY;
      default:
        throw new DataServiceAccessException("Invalid field type: " + type);
    }
  }

  /**
   * Codes map as C_11 to one-to-one, C_1M to one-to-many, C_M1 to many-to-one and C_MN to
   * many-to-many; any other text is rejected.
   */
  public static final MetaDataLinkCardinality parseLinkCardinality(String type) {
    switch (type) {
      case "C_11":
        return MetaDataLinkCardinality.ONE_TO_ONE;
      case "C_1M":
        return MetaDataLinkCardinality.ONE_TO_MANY;
      case "C_M1":
        return MetaDataLinkCardinality.MANY_TO_ONE;
      case "C_MN":
        return MetaDataLinkCardinality.MANY_TO_MANY;
      default:
        throw new DataServiceAccessException("Invalid link cardinality: " + type);
    }
  }
  
  /**
   * Parse enumerations and their values from the XML
   * Child enumerations will be resolved to the actual enumerations object.
   * Child values of enumeration values will be resolved to values of the child enumeration.
   * Enumerations with the same name will have their name appended with their ID.
   */
  static Collection<MetaDataEnumeration> parseEnumerations(XMLWalker xr) {
    // enumsById detects duplicate ids and resolves child ids; enumsByName groups enumerations for
    // renaming. childEnumIds and childValsByEnum hold unresolved child references, which are
    // resolved only after the whole block is read because a child enumeration may be defined after
    // its parent.
    final HashMap<String, MetaDataEnumeration> enumsById = new HashMap<>();
    final HashMap<String, ArrayList<MetaDataEnumeration>> enumsByName = new HashMap<>();
    final HashMap<MetaDataEnumeration, String> childEnumIds = new HashMap<>();
    final HashMap<MetaDataEnumeration, HashMap<MetaDataEnumValue, ArrayList<Object>>> childValsByEnum = new HashMap<>();

    // parse enumerations and their values first (without child value resolution)
    String enumEl;
    while ((enumEl = xr.enterElement()) != null) {
      if (!enumEl.equals("StringEnumeration") && !enumEl.equals("NumberEnumeration")) {
        throw new DataServiceAccessException("Unexpected element: " + enumEl);
      }
      // StringEnumeration yields STRING values and NumberEnumeration yields DECIMAL values, which
      // decides how each Value text is parsed.
      final MetaDataFieldType enumType = enumEl.equals("StringEnumeration") ? MetaDataFieldType.STRING : MetaDataFieldType.DECIMAL;

      String id = xr.getAttribute("id");
      if (enumsById.containsKey(id)) {
        throw new DataServiceAccessException("Multiple enumerations defined with the same ID: " + id);
      }
      // The description attribute defaults to the id when absent.
      final com.oracle.determinations.hub.rightnow.MetaDataEnumeration metaEnum = new MetaDataEnumeration(
              id,
              xr.getAttribute("description", id),
              enumType);
      enumsById.put(id, metaEnum);
      
      ArrayList<MetaDataEnumeration> nameEnums = enumsByName.get(metaEnum.getName());
      if (nameEnums == null) {
        nameEnums = new ArrayList<>();
        enumsByName.put(metaEnum.getName(), nameEnums);
      }
      nameEnums.add(metaEnum);
      
      // Store any child enumeration ID
      String childId = xr.getAttribute("child-enum-id", null);
      if (childId != null) {
        childEnumIds.put(metaEnum, childId);
        // An empty map is created for each parent here, so the resolution pass finds a map even
        // when no value lists ChildValues.
        childValsByEnum.put(metaEnum, new HashMap<>());
      }
      
      // Parse values
      String valEl;
      while ((valEl = xr.enterElement()) != null) {
        if (valEl.equals("UncertainValue")) {
          // An UncertainValue carries no Value element; it adds the shared Uncertain.INSTANCE with
          // an optional description.
          metaEnum.addValue(Uncertain.INSTANCE, xr.getAttribute("description", null));
        } else if (valEl.equals("EnumValue")) {
          // parse value and description
          String display = xr.getAttribute("description", null);
          // Inside EnumValue the Value element is required and must come before any ChildValues
          // element.
          xr.enterRequiredElement("Value");
          String strVal = xr.getString();
          xr.leaveElement(); // Value
          Object val = parseEnumValue(strVal, enumType);
          
          // Register values
          MetaDataEnumValue enumVal;
          try {
            // An IllegalArgumentException from addValue is reported as a duplicate value in this
            // enumeration.
            enumVal = metaEnum.addValue(val, display);
          } catch (IllegalArgumentException ex) {
            throw new DataServiceAccessException("Duplicate value \"" + strVal + "\" defined in enumeration \"" + id + "\"");
          }
          
          // Parse child values
          if (xr.enterElement("ChildValues")) {
            // parsedVals gives fast duplicate checks, and childVals keeps the document order of
            // the child values.
            HashSet<Object> parsedVals = new HashSet<>();
            ArrayList<Object> childVals = new ArrayList<>();
            
            String childValEl;
            while ((childValEl = xr.enterElement()) != null) {
              // parse child value
              Object v;
              if (childValEl.equals("StringValue")) {
                v = xr.getString();
              } else if (childValEl.equals("NumberValue")) {
                // NumberValue text is always parsed as a number and StringValue text is kept raw.
                // Each must then equal a value of the child enumeration when getByValue looks it
                // up.
                v = parseEnumValue(xr.getString(), MetaDataFieldType.DECIMAL);
              } else {
                throw new DataServiceAccessException("Unexpected ChildValues child element: " + childValEl);
              }
              xr.leaveElement(); // value element
              
              // A child value may only appear once per enum value
              if (parsedVals.contains(v)) {
                throw new DataServiceAccessException("Child value appears multiple times: " + v.toString());
              } else {
                childVals.add(v);
                parsedVals.add(v);
              }
            } // ChildValues child elements
            // Child values are kept raw, keyed by their parent value, until every enumeration has
            // been read.
            childValsByEnum.get(metaEnum).put(enumVal, childVals);
            xr.leaveElement(); // ChildValues
          }
        } else {
          // Only UncertainValue and EnumValue may appear inside an enumeration.
          throw new DataServiceAccessException("Unexpected " + enumEl + " child element: " + valEl);
        }
        xr.leaveElement(); // enum value/uncertain value
      }
      
      xr.leaveElement(); // Enum
    }

    // resolve child enumerations and link parent enum values to child enum values
    for (Map.Entry<com.oracle.determinations.hub.rightnow.MetaDataEnumeration, String> entry : childEnumIds.entrySet()) {
      final com.oracle.determinations.hub.rightnow.MetaDataEnumeration parentEnum = entry.getKey();
      // The child id is resolved against every enumeration in the block, wherever it was defined.
      final com.oracle.determinations.hub.rightnow.MetaDataEnumeration childEnum = enumsById.get(entry.getValue());
      if (childEnum == null) {
        throw new DataServiceAccessException("Child enumeration \"" + entry.getValue() + "\" of \"" + parentEnum.getId() + "\" does not exist.");
      }
      parentEnum.setChildEnum(childEnum);
      
      // Link child values to parents
      HashMap<MetaDataEnumValue, ArrayList<Object>> childVals = childValsByEnum.get(parentEnum);
      for (Map.Entry<com.oracle.determinations.hub.rightnow.MetaDataEnumValue, ArrayList<Object>> valEntry : childVals.entrySet()) {
        final HashSet<Object> vals = new HashSet<>(valEntry.getValue().size());
        final MetaDataEnumValue parentEv = valEntry.getKey();
        for (Object val : valEntry.getValue()) {
          if (vals.contains(val)) {
            throw new DataServiceAccessException("Child value \"" + val + "\" of \"" + parentEv.getValue() + "\" is defined multiple times.");
          }
          // Matching is by value equality: a parent listing StringValue "A" needs a value "A" in
          // the child enumeration, or parsing fails.
          final MetaDataEnumValue childEv = childEnum.getByValue(val);
          if (childEv == null) {
            throw new DataServiceAccessException("Child value \"" + val + "\" of \"" + parentEv.getValue() + "\" does not exist in enumeration \"" + childEnum.getId() + "\".");
          }
          parentEv.addChildValue(childEv);
        }
      }
    }

    // Check for loops
    final HashSet<MetaDataEnumeration> checkedEnums = new HashSet<>(enumsById.size());
    for (com.oracle.determinations.hub.rightnow.MetaDataEnumeration metaEnum : enumsById.values()) {
      if (!checkedEnums.contains(metaEnum)) {
        final HashSet<MetaDataEnumeration> loop = new HashSet<>();
        loop.add(metaEnum);
        MetaDataEnumeration childEnum = metaEnum.getChildEnum();
        while (childEnum != null) {
          if (loop.contains(childEnum)) {
            // Participants are listed in HashSet iteration order, so their order in the message is
            // not fixed.
            String participants = "";
            for (MetaDataEnumeration e : loop) {
              if (participants.length() > 0) {
                participants += ", ";
              }
              participants += e.getId();
            }
            throw new DataServiceAccessException("Loop detected involving the following enumerations: " + participants);
          } else {
            loop.add(childEnum);
          }
          childEnum = childEnum.getChildEnum();
        }
        checkedEnums.addAll(loop);
      }
    }
    
    // Disambiguate enums with the same name
    for (Map.Entry<String, ArrayList<MetaDataEnumeration>> entry : enumsByName.entrySet()) {
      // Only clashing names change: two enumerations named Status with ids 10 and 20 become
      // "Status (10)" and "Status (20)", while a unique name is kept as it is.
      if (entry.getValue().size() > 1) {
        for (MetaDataEnumeration e : entry.getValue()) {
          e.setName(entry.getKey() + " (" + e.getId() + ")");
        }
      }
    }
    
    // The values come from a HashMap, so the caller receives the enumerations in no fixed order.
    return enumsById.values();
  }
  
  /**
   * STRING text is returned unchanged, and DECIMAL text is converted as an XML number. A
   * conversion failure is rethrown as DataServiceAccessException with the same message, and any
   * other type reaches the unsupported-type error.
   */
  static Object parseEnumValue(String valString, MetaDataFieldType type) {
    try {
      if (type == MetaDataFieldType.STRING) {
        return valString;
      } else if (type == MetaDataFieldType.DECIMAL) {
        return AttributeValueXmlUtils.fromXmlString(AttributeType.NUMBER, valString, null);
      }
    } catch (Exception ex) {
      throw new DataServiceAccessException(ex.getMessage());
    }
    throw new DataServiceAccessException("Enumeration value type not supported: " + type.toString());
  }
   
   private final String connectionName;
   private final WebDataServiceVersion version;
   private final boolean metadataOnly;
   private final String callingOpmVersion;
   /**
    * Stays null until parseMetadataContent creates it, and is reset to null if that parse throws.
    */
   private MetaDataEndPoint endPoint = null;
   /**
    * Set only by parseError.
    */
   private boolean isError = false;
   private String faultCode = null;
   private String faultString = null;
   
}
