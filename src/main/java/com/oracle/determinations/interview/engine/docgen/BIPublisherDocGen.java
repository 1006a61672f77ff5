/*
 * Turns XML interview data plus a document template into a finished document through the BI
 * Publisher processors. PDF form templates go through FormProcessor, where their fields are
 * extracted and their repeating-field tooltips checked before the form is filled. RTF templates
 * must first be compiled by compileRTFTemplate and then go through FOProcessor, where only PDF
 * output gets a font config. getFontsConfig writes each template font to a temporary file and
 * records it in the caller's list. Each generate method deletes those files in its finally block
 * once processing has finished or failed.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.BIPublisherTemplateException;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.XDOException;
import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.FormProcessor;
import oracle.xdo.template.RTFProcessor;

/**
 * This class provides the methods to generate documents using the
 * Oracle BI Publisher libraries.
 */
public final class BIPublisherDocGen {

  /**
   * Has no body; DocGenUtils calls it inside a NoClassDefFoundError catch before any other use of
   * this class, and logs an error and returns null when that error is raised.
   */
  public static void noop() {}

  /**
   * The data, template, output format, font config and output stream are all set on one
   * FormProcessor before process() runs. Any exception, including a validation failure or a false
   * result from process(), is rethrown as DocumentGenerationException carrying the template ID and
   * the original message.
   */
  public static BufferedResource generateDocumentFromPDFTemplate(InterviewSession session, ByteBuffer data, DocumentTemplate template, String documentType) {
    // Holds the temporary font files made by getFontsConfig; they must stay on disk until
    // process() has read them, so they are deleted only in the finally block.
    List<File> tempFiles = new ArrayList<File>();
    try {
      byte[] templateData = template.getUncompressedTemplate();

      FormProcessor formProcessor = new FormProcessor();
      formProcessor.setData(new ByteBufferInputStream(data));
      formProcessor.setTemplate(new ByteArrayInputStream(templateData));
      // PDF output
      formProcessor.setOutputFormat((byte) 1);

      HashMap<String, FormField> fieldByName = getFormFields(formProcessor);

      byte[] config = getFontsConfig(session, template.getTemplateName(), tempFiles, false);
      formProcessor.setConfig(new ByteArrayInputStream(config));
      ByteBufferOutputStream outStream = new ByteBufferOutputStream();
      formProcessor.setOutput(outStream);

      // Validation runs before process(), so a malformed form template throws without any output
      // being produced.
      validateFormFields(fieldByName);

      // A false return is turned into an exception so that the catch below wraps and reports it
      // like any other failure.
      if (!formProcessor.process()) {
        throw new Exception("An unexpected error has occurred while generating the PDF document.");
      }

      // Return result
      return new BufferedResource(outStream.toByteBuffer(), DocGenUtils.getOutputFileName(template, documentType));
    } catch (Exception ex) {
      throw new DocumentGenerationException(template.getId(), ex.getMessage(), ex);
    } finally {
      // Runs on success and on failure, so font files already written are removed even when config
      // building or processing throws.
      for (File f : tempFiles) {
        StreamUtils.deleteFile(f);
      }
    }
  }

  /**
   * Checks every field tooltip after removing all spaces. Each page may hold at most one
   * BODY_START and one BODY_END marker, compared on the page key as a string. Any other rep_field
   * instruction must name T1_G followed only by digits: <?rep_field="T1_G12"?> gives group 12 and
   * passes, while T1_G or T1_Gx throws with the field name. Null, empty and non-rep_field tooltips
   * are ignored.
   */
  private static void validateFormFields(HashMap<String, FormField> fieldByName) throws Exception {
    ArrayList<String> startPages = new ArrayList<String>();
    ArrayList<String> endPages = new ArrayList<String>();
    String prefixField = "<?rep_field=\"";
    String prefixValue = "T1_G";
    for (String fieldName : fieldByName.keySet()) {
      FormField field = fieldByName.get(fieldName);
      String toolTip = field.getToolTip();
      String pageKey = "" + field.getPageKey();
      if (toolTip != null && toolTip.length() > 0) {
        toolTip = toolTip.replace(" ", "");
        if ("<?rep_field=\"BODY_START\"?>".equals(toolTip)) {
          if (startPages.contains(pageKey)) {
            throw new Exception("Multiple start mark for repeating fields in a page is not allowed.");
          }
          startPages.add(pageKey);
        } else if ("<?rep_field=\"BODY_END\"?>".equals(toolTip)) {
          if (endPages.contains(pageKey)) {
            throw new Exception("Multiple end mark for repeating fields in a page is not allowed.");
          }
          endPages.add(pageKey);
        } else if (toolTip.startsWith(prefixField) && toolTip.endsWith("\"?>")) {
          String value = toolTip.substring(prefixField.length());
          // The name ends at the next quote; a quote right after the prefix (index 0) leaves an
          // empty value, which fails the check below.
          int index = value.indexOf('\"');
          if (index > 0) {
            value = value.substring(0, index);
          } else {
            value = "";
          }
          boolean valid = false;
          // Needs at least one character after the T1_G prefix, and every remaining character must
          // be a digit.
          if (value.length() > 4 && value.startsWith(prefixValue) && value.length() > prefixValue.length()) {
            String group = value.substring(prefixValue.length());
            valid = true;
            for (char c : group.toCharArray()) {
              if (!Character.isDigit(c)) {
                valid = false;
                break;
              }
            }
          }
          if (!valid) {
            throw new Exception("Invalid value for rep_field in field '" + field.getName() + "'.");
          }
        }
      }
    }
  }

  private static HashMap<String, FormField> getFormFields(FormProcessor formProcessor) throws Exception {
    try (
      FormFieldExtractor extractor = new FormFieldExtractor(formProcessor, null)
    ) {
      return extractor.extract();
    }
  }


  /**
   * Output types are matched case-insensitively, and a type outside the five listed sets no output
   * format on the processor. Only XDOException is wrapped here; other runtime exceptions pass
   * straight to the caller.
   */
  public static BufferedResource generateDocumentFromRTFTemplate(InterviewSession session, ByteBuffer data, byte[] compiledTemplate, DocumentTemplate template, String documentType) {
    List<File> tempFiles = new ArrayList<File>();
    try {
      // Create the FOProcessor instance
      FOProcessor foProcessor = new FOProcessor();
      // Set the XML data
      foProcessor.setData(new ByteBufferInputStream(data));
      // Set the template
      foProcessor.setTemplate(new ByteArrayInputStream(compiledTemplate));
      // Set the output format
      if (documentType.equalsIgnoreCase("EXCEL")) {
        foProcessor.setOutputFormat((byte) 4);
      } else if (documentType.equalsIgnoreCase("HTML")) {
        foProcessor.setOutputFormat((byte) 3);
      } else if (documentType.equalsIgnoreCase("PDF")) {
        foProcessor.setOutputFormat((byte) 1);
        // Passing true makes getFontsConfig write font elements with family, style and weight,
        // instead of the font-substitute entries used for PDF forms.
        byte[] config = getFontsConfig(session, template.getTemplateName(), tempFiles, true);
        foProcessor.setConfig(new ByteArrayInputStream(config));
      } else if (documentType.equalsIgnoreCase("PDFA")) {
        foProcessor.setOutputFormat((byte) 11);
      } else if (documentType.equalsIgnoreCase("RTF")) {
        foProcessor.setOutputFormat((byte) 2);
      }

      String outputFilename = DocGenUtils.getOutputFileName(template, documentType);
      ByteBufferOutputStream outStream = new ByteBufferOutputStream();
      foProcessor.setOutput(outStream);
      // Generate the output
      foProcessor.generate();
      // Return result
      return new BufferedResource(outStream.toByteBuffer(), outputFilename);
    } catch (XDOException ex) {
      throw new DocumentGenerationException(template.getId(), ex);
    } finally {
      for (File f : tempFiles) {
        StreamUtils.deleteFile(f);
      }
    }
  }

  /**
   * This method compiles an RTF template in input and produces a "compiled
   * bundle" as output.
   *
   * @param name Template name
   * @param templateStream Template data
   * @return Compiled bundle
   */
  public static byte[] compileRTFTemplate(String name, InputStream templateStream) {
    // The compiled bundle is the whole contents of the output stream; an XDOException from
    // processing becomes BIPublisherTemplateException naming the template.
    RTFProcessor rtfProcessor = new RTFProcessor(templateStream);

    ByteBufferOutputStream myOutput = new ByteBufferOutputStream();
    rtfProcessor.setOutput(myOutput);
    try {
      rtfProcessor.process();
    } catch (XDOException e) {
      throw new BIPublisherTemplateException(name, e);
    }
    return myOutput.toByteArray();
  }

  /**
   * This method generates a config file required by the BI Publisher engine.
   * The config file contains the fonts used by the template.
   *
   * @param session The current interview session
   * @param outTempFiles Out output list of temporary files
   * @return A byte array containing the config file.
   */
  private static byte[] getFontsConfig(InterviewSession session, String templateName, List<File> outTempFiles, boolean isRTF) {
    // Maps each font file name to the temp file already written for it, so FontInfo entries that
    // share a file name share one temp file and one entry in outTempFiles.
    HashMap<String, File> tempFontFileByFilename = new HashMap<String, File>();
    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
    InterviewRulebase rb = session.getRulebase();
    try {
      XMLStreamWriter xw = XMLOutputFactory.newFactory().createXMLStreamWriter(dataStream);

      xw.writeStartElement("config");
      xw.writeDefaultNamespace("http://xmlns.oracle.com/oxp/config/");

      xw.writeStartElement("fonts");

      for (FontInfo fontInfo : rb.getFontsForTemplate(templateName, session.getLocale())) {
        String key = fontInfo.getFileName();
        File tempFontFile;
        if (tempFontFileByFilename.containsKey(key)) {
          tempFontFile = tempFontFileByFilename.get(key);
        } else {
          byte[] fontData = rb.getFontData(key);
          tempFontFile = StreamUtils.createTempFile(fontData, "font", ".ttf");
          // The file goes into the caller's list as soon as it exists, so the caller's finally
          // block deletes it even if a later font or XML write fails.
          outTempFiles.add(tempFontFile);
          tempFontFileByFilename.put(key, tempFontFile);
        }
        String fontPath = tempFontFile.getAbsolutePath();
        if (isRTF) {
          // A bold-italic font is written as style italic with weight bold; a font that is only
          // bold gets style normal with weight bold.
          String style = fontInfo.isItalic() || fontInfo.isBoldItalic() ? "italic" : "normal";
          String weight = fontInfo.isBold() || fontInfo.isBoldItalic() ? "bold" : "normal";
          xw.writeStartElement("font");
          xw.writeAttribute("family", fontInfo.getFamily());
          xw.writeAttribute("style", style);
          xw.writeAttribute("weight", weight);
          xw.writeStartElement("truetype");
          xw.writeAttribute("path", fontPath);
          xw.writeEndElement(); // truetype
          xw.writeEndElement(); // font
        } else {
          xw.writeStartElement("font-substitute");
          xw.writeAttribute("name", fontInfo.getFieldFont());
          xw.writeStartElement("truetype");
          xw.writeAttribute("path", fontPath);
          xw.writeEndElement(); // truetype
          xw.writeEndElement(); // font-substitute
        }
      }

      xw.writeEndElement(); // fonts
      xw.writeEndElement(); // config
      xw.flush();
    } catch (XMLStreamException | IOException ex) {
      throw new DocumentGenerationException(templateName, ex);
    }
    return dataStream.toByteArray();
  }
}
