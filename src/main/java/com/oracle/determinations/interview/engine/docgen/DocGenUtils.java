/*
 * Routes document requests by template type. For "rtf" and "pdf" templates, matched
 * case-sensitively, RTFTemplateData or PDFTemplateData builds the data and BIPublisherDocGen
 * renders it; a requested document type of xml returns that data itself as UTF-8 XML. The generate
 * methods rethrow DocumentGenerationException unchanged and wrap other runtime exceptions with the
 * template ID, so callers see one exception type. The remaining helpers map document types to MIME
 * types and file names, and find which entity instances a template applies to, either from an
 * instance name or from an attachment's instance.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import java.util.TimeZone;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.io.BufferedResource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A utility class for the document generation APIs.
 */
public final class DocGenUtils {

  private static final Logger logger = LogManager.getLogger(DocGenUtils.class);

  /**
   * Document types are matched case-insensitively; pdf and pdfa share application/pdf, and any
   * type not listed throws IllegalArgumentException.
   */
  public static String getMimeTypeForDoc(String documentType) {
    if (documentType.equalsIgnoreCase("rtf")) {
      return "application/rtf";
    } else if (documentType.equalsIgnoreCase("pdf") || documentType.equalsIgnoreCase("pdfa")) {
      return "application/pdf";
    } else if (documentType.equalsIgnoreCase("excel")) {
      return "application/vnd.ms-excel";
    } else if (documentType.equalsIgnoreCase("html")) {
      return "text/html";
    } else if (documentType.equalsIgnoreCase("xml")) {
      return "text/xml";
    } else {
      throw new IllegalArgumentException("Invalid document type: " + documentType);
    }
  }

  /**
   * Generates a document using the given interview session and related output file.
   *
   * @param session the session document is being generated for
   * @param documentType type of the document I.e rtf, pdf and excel etc.
   *
   * @return the document as bytes
   */
  public static BufferedResource generateDocument(InterviewSession session,
      DocumentTemplate template, String documentType, EntityInstance entityInstance) {
    // DocumentGenerationException is caught first and rethrown as is, so the RuntimeException
    // handler does not wrap it a second time.
    try {
      String templateType = template.getTemplateType();
      if ("rtf".equals(templateType)) {
        return generateFromRTFTemplate(session, template, documentType, entityInstance);
      } else if ("pdf".equals(templateType)) {
        return generateFromPDFTemplate(session, template, documentType, entityInstance);
      } else {
        throw new DocumentGenerationException(template.getId(), "Unknown template type " + templateType);
      }
    } catch (DocumentGenerationException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw new DocumentGenerationException(template.getId(), ex);
    }
  }

  /**
   * Returns the output file name of the document based on given interview session
   * and related output file.
   *
   * @return output file name
   */
  public static String getOutputFileName(DocumentTemplate template, String documentType) {
    try {
      String templateType = template.getTemplateType();
      String outputFilename = template.getName();

      // An xml request is handled before the template type is checked, so any template gives its
      // name plus .xml; a template named Letter gives Letter.xml.
      if (documentType.equalsIgnoreCase("XML")) {
        outputFilename += ".xml";
        return outputFilename;
      }

      // For RTF templates the extension follows the output type: EXCEL on Letter gives Letter.xls
      // and PDFA gives Letter.pdf, while an unlisted type returns the bare name.
      if ("rtf".equals(templateType)) {
        // Pick the file extension for the output format
        if (documentType.equalsIgnoreCase("EXCEL")) {
          outputFilename += ".xls";
          return outputFilename;
        } else if (documentType.equalsIgnoreCase("HTML")) {
          outputFilename += ".html";
          return outputFilename;
        } else if (documentType.equalsIgnoreCase("PDF")) {
          outputFilename += ".pdf";
          return outputFilename;
        } else if (documentType.equalsIgnoreCase("PDFA")) {
          outputFilename += ".pdf";
          return outputFilename;
        } else if (documentType.equalsIgnoreCase("RTF")) {
          outputFilename += ".rtf";
          return outputFilename;
        }
        return outputFilename;
      } else if ("pdf".equals(templateType)) {
        // PDF form templates always end in .pdf, whatever document type other than xml was asked
        // for.
        return template.getName() + ".pdf";
      } else {
        throw new DocumentGenerationException(template.getId(), "Unknown template type " + templateType);
      }
    } catch (DocumentGenerationException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw new DocumentGenerationException(template.getId(), ex);
    }
  }

  /**
   * Writes only the template's data into an open writer; generateXmlDocument adds the document
   * start and end around it.
   */
  public static void generateXml(XMLStreamWriter writer, InterviewSession iSession, DocumentTemplate template, EntityInstance entityInstance) {
    try {
      String templateType = template.getTemplateType();
      if ("rtf".equals(templateType)) {
        RTFTemplateData.generateXml(writer, iSession, template, entityInstance);
      } else if ("pdf".equals(templateType)) {
        PDFTemplateData.generateXml(writer, iSession, template, entityInstance);
      } else {
        throw new DocumentGenerationException(template.getId(), "Unknown template type " + templateType);
      }
    } catch (DocumentGenerationException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw new DocumentGenerationException(template.getId(), ex);
    }
  }

  /**
   * Returns null for a null entity and the entity name plus -instance when it has a public name,
   * so an entity named person gives person-instance; any other entity gives just instance.
   */
  public static String makeXmlName(Entity entity) {
    String result;
    if (entity != null) {
      if (entity.hasPublicName()) {
        result = entity.getName() + "-instance";
      } else {
        result = "instance";
      }
    } else {
      result = null;
    }
    return result;
  }

  /**
   * Parses names shaped entity[instance]: person[p1] splits at the first bracket into entity ID
   * person and instance name p1, which are then looked up in the session. A null name, nothing
   * before the bracket, or no closing ] at the end returns null.
   */
  public static EntityInstance toEntityInstance(String instanceName, InterviewSession session) {
    if (instanceName != null) {
      int index = instanceName.indexOf('[');
      if (index > 0 && instanceName.length() >= 4 && instanceName.charAt(instanceName.length() - 1) == ']') {
        String entityID = instanceName.substring(0, index);
        String name = instanceName.substring(index + 1, instanceName.length() - 1);
        InterviewInstanceIdentifier id = new InterviewInstanceIdentifier(entityID, name);
        return id.findEntityInstance(session);
      }
      return null;
    }
    return null;
  }

  /**
   * Uses the control's substitution context; when there is none, the result is the empty string
   * rather than null.
   */
  public static String toEntityInstanceName(DocumentInterviewControl control) {
    EntityInstance entityInstance = RuleSessionUtils.getSubstitutionContext(control);
    if (entityInstance != null) {
      InterviewInstanceIdentifier id = new InterviewInstanceIdentifier(entityInstance);
      return toEntityInstanceName(id);
    }
    return "";
  }

  public static String toEntityInstanceName(InterviewInstanceIdentifier identifier) {
    if (identifier != null) {
      return identifier.toString();
    }
    return "";
  }

  /**
   * Tries three cases in order. If the template and the attachment share an entity, the attachment
   * instance is returned alone. Otherwise its ancestors are walked up to the global instance, and
   * the first one of the template's entity is returned alone. Otherwise the template entity's
   * parent chain is walked, and if the attachment's entity is on it, fill collects every matching
   * descendant. Null input or unrelated entities give an empty list.
   */
  public static List<EntityInstance> getDocumentTemplateInstances(EntityInstance attachmentEI, DocumentTemplate document) {
    List<EntityInstance> instances = new ArrayList<EntityInstance>();
    if (attachmentEI == null || document == null) {
      return instances;
    }
    Entity docEntity = document.getEntity();
    Entity attachmentEntity = attachmentEI.getEntity();
    if (docEntity == attachmentEntity) {
      instances.add(attachmentEI);
      return instances;
    }

    EntityInstance runEntityInstance = attachmentEI;
    Entity runEntity = runEntityInstance.getEntity();
    while (!runEntity.isGlobal()) {
      runEntityInstance = runEntityInstance.getParent();
      runEntity = runEntityInstance.getEntity();
      if (docEntity == runEntity) {
        instances.add(runEntityInstance);
        break;
      }
    }

    if (instances.size() == 0) {
      // The list starts at the template entity and grows toward the attachment's entity: for
      // income under person under household, with the attachment on household, it becomes income,
      // person, and fill starts at index 1.
      List<Entity> list = new ArrayList<Entity>();
      runEntity = docEntity;
      list.add(runEntity);
      while (!runEntity.isGlobal()) {
        runEntity = runEntity.getParentEntity();
        if (runEntity == attachmentEntity) {
          fill(instances, attachmentEI, list, list.size() - 1);
          return instances;
        }
        list.add(runEntity);
      }
    }
    return instances;
  }

  /**
   * Goes down one entity level per call with index counting toward 0; at 0 it adds all children of
   * that entity, so the household example adds every income of every person.
   */
  private static void fill(List<EntityInstance> instances, EntityInstance parentEntityInstance, List<Entity> list, int index) {
    Entity childEntity = list.get(index);
    List<EntityInstance> children = parentEntityInstance.getChildren(childEntity);
    if (index == 0) {
      instances.addAll(children);
    } else {
      for (EntityInstance child : children) {
        fill(instances, child, list, index - 1);
      }
    }
  }

  private static BufferedResource generateFromRTFTemplate(InterviewSession session, DocumentTemplate template, String documentType, EntityInstance entityInstance) {
    try {
      if (documentType.toLowerCase().equals("xml")) {
        return generateXmlDocument(session, template, entityInstance);
      } else {
        try {
          // If this call raises NoClassDefFoundError, the error is logged and null is returned, so
          // callers must handle a null document.
          BIPublisherDocGen.noop();
        } catch (java.lang.NoClassDefFoundError e) {
          logger.error("Oracle BI Publisher libraries are not available");
          return null;
        }
        byte[] compiledTemplate = template.getCompiledRTFTemplate();

        ByteBuffer data = RTFTemplateData.generateData(session, template, entityInstance);

        return BIPublisherDocGen.generateDocumentFromRTFTemplate(session, data, compiledTemplate, template, documentType);
      }
    } catch (DocumentGenerationException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw new DocumentGenerationException(template.getId(), ex);
    }
  }
  private static BufferedResource generateFromPDFTemplate(InterviewSession session, DocumentTemplate template, String documentType, EntityInstance entityInstance) {
    try {
      if (documentType.toLowerCase().equals("xml")) {
        return generateXmlDocument(session, template, entityInstance);
      } else {
        try {
          BIPublisherDocGen.noop();
        } catch (java.lang.NoClassDefFoundError e) {
          logger.error("Oracle BI Publisher libraries are not available");
          return null;
        }

        ByteBuffer data = PDFTemplateData.generateData(session, template, entityInstance);

        return BIPublisherDocGen.generateDocumentFromPDFTemplate(session, data, template, documentType);
      }
    } catch (DocumentGenerationException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw new DocumentGenerationException(template.getId(), ex);
    }
  }

  /**
   * InterviewEngineException and its subtypes are rethrown unchanged, and any other exception is
   * wrapped with the template ID.
   */
  private static BufferedResource generateXmlDocument(InterviewSession iSession, DocumentTemplate template, EntityInstance entityInstance) {
    XMLOutputFactory xof = XMLOutputFactory.newInstance();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    XMLStreamWriter writer = null;
    try {
      writer = xof.createXMLStreamWriter(bos, "UTF-8");
      writer.writeStartDocument();
      generateXml(writer, iSession, template, entityInstance);
      writer.writeEndDocument();
      writer.flush();
      // The bytes are copied out before the finally block closes the writer.
      return new BufferedResource(bos.toByteArray(), template.getName() + ".xml");
    } catch (Exception ex) {
      if (ex instanceof InterviewEngineException) {
        throw (InterviewEngineException)ex;
      } else {
        throw new DocumentGenerationException(template.getId(), ex);
      }
    } finally {
      try {
        if (writer != null) {
          writer.close();
        }
      } catch (Exception ex) {
        logger.debug(ex.getMessage(), ex);
      }
    }
  }

  /**
   * The value as it is written in XML data (the form of the XDS files) for the attribute type.
   */
  public static String toXmlString(Object value, byte valueType, TimeZone tz) {
    return AttributeValueXmlUtils.toXmlString(value, valueType, tz);
  }
}
