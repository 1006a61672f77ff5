package com.oracle.determinations.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates XML documents against a set of W3C XML schemas. The schemas are compiled together
 * once, so one may import another's namespace without a schema location. Errors fail validation;
 * warnings do not.
 */
public class SimpleXMLValidator
{
  private final Schema schema;

  /**
   * @param schemaStreams the schema documents; the streams are read here
   * @throws IllegalArgumentException when the schemas do not compile
   */
  public SimpleXMLValidator(List<InputStream> schemaStreams)
  {
    Source[] sources = new Source[schemaStreams.size()];
    for (int i = 0; i < sources.length; i++)
      sources[i] = new StreamSource(schemaStreams.get(i));
    try
    {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      this.schema = factory.newSchema(sources);
    }
    catch (SAXException ex)
    {
      throw new IllegalArgumentException("Invalid schema: " + ex.getMessage(), ex);
    }
  }

  /**
   * @throws SAXException at the first error, with its message
   * @throws IOException if the document cannot be read
   */
  public void validate(String xml) throws SAXException, IOException
  {
    Validator validator = schema.newValidator();
    validator.setErrorHandler(new ErrorHandler()
    {
      public void warning(SAXParseException ex)
      {
        // warnings do not fail validation
      }

      public void error(SAXParseException ex) throws SAXException
      {
        throw ex;
      }

      public void fatalError(SAXParseException ex) throws SAXException
      {
        throw ex;
      }
    });
    validator.validate(new StreamSource(new StringReader(xml)));
  }
}
