package com.oracle.determinations.util.xml;

import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class is a SAX walker over a W3C DOM.  This allows client
 * code that wants to expose a DOM view to a SAX influenced
 * architecture to do so.
 * 
 * <b>Usage:</b>
 * 
 * Clients set a <code>ContentHandler</code> and call
 * <code>parse(Document)</code>.  Parsing from an <code>InputSource</code>
 * or a system id is not supported.
 */
public final class DOMWalker implements XMLReader {
  
  /**
   * Text shorter than this is sent in one characters() call. Longer text is sent in chunks of at
   * most this many chars.
   */
  private static final int BUFFER_SIZE = 256;

  // SAX handler
  private ContentHandler contentHandler;
  private ErrorHandler errorHandler;

  // ugly, but keeps from creating new char arrays
  private final char charBuffer[] = new char[BUFFER_SIZE];

  public DOMWalker()
  {
  }

  @Override
  public void parse(InputSource inputSource) throws IOException, SAXException
  {
    // Only parse(Document) produces events. Both XMLReader parse entry points always fail.
    throw new IOException("Cannot read from InputSource");
  }

  @Override
  public void parse(String systemId) throws IOException, SAXException
  {
    throw new IOException("Cannot read from InputSource");
  }

  /**
   * A content handler must be set first, otherwise startDocument() throws a NullPointerException.
   * All events are bracketed by startDocument and endDocument.
   */
  public void parse(Document document) throws SAXException
  {
    contentHandler.startDocument();

    // Top-level comments or a document type node reach the default branch and abort the walk with
    // a SAXException.
    NodeList nodes = document.getChildNodes();
    parseNodes(nodes);

    contentHandler.endDocument();
  }

  private void parseNodes(NodeList nodes) throws SAXException
  {
    int count = nodes.getLength();
    for (int index = 0; index < count; ++index)
    {
      Node node = nodes.item(index);

      short type = node.getNodeType();

      switch (type)
      {
        // Only the qualified name is reported; namespace URI and local name are always empty
        // strings. endElement is sent only after all descendants, so nesting is preserved.
        case Node.ELEMENT_NODE:
          Element elem = (Element) node;

          NamedNodeMap nodeMap = elem.getAttributes();
          Attributes newAttrs = getAttributes(nodeMap);

          contentHandler.startElement("", "", ((Element) node).getTagName(),
              newAttrs);
          parseNodes(node.getChildNodes());
          contentHandler.endElement("", "", ((Element) node).getTagName());
          break;

        case Node.PROCESSING_INSTRUCTION_NODE:
          ProcessingInstruction pi = (ProcessingInstruction) node;
          contentHandler.processingInstruction(pi.getTarget(), pi.getData());
          break;

        case Node.CDATA_SECTION_NODE:
          CDATASection cds = (CDATASection) node;
          writeCharacterData(cds.getData());
          break;

        // No event is sent for these containers themselves; their children are walked inline as if
        // they belonged to the parent.
        case Node.DOCUMENT_FRAGMENT_NODE:
        case Node.ENTITY_NODE:
        case Node.ENTITY_REFERENCE_NODE:
          parseNodes(node.getChildNodes());
          break;

        case Node.TEXT_NODE:
          writeCharacterData(node.getNodeValue());
          break;

        // Comment nodes anywhere in the tree end the walk here.
        default:
          throw new SAXException(
              "DOM walker encountered an unexpected node type");
      }
    }
  }

  /**
   * Writes the character data into the internal buffer before shipping it out
   * to the SAX parser.
   * 
   * @param data the data to write to the parser
   */
  private void writeCharacterData(String data) throws SAXException
  {
    int strLen = data.length();
    // Empty text produces no characters() event at all.
    if (strLen == 0)
      return;

    if (strLen < BUFFER_SIZE)
    {
      data.getChars(0, strLen, charBuffer, 0);
      // The handler gets the shared charBuffer, which the next call overwrites, so it must copy
      // any chars it keeps.
      contentHandler.characters(charBuffer, 0, strLen);
    }
    else // string longer than a single buffer
    {
      // Ceiling division, e.g. 600 chars gives (599 / 256) + 1 = 3 pages of 256, 256 and 88.
      // Exactly 256 chars gives one full page.
      int pages = (strLen - 1) / BUFFER_SIZE + 1;
      for (int index = 0; index < pages; ++index)
      {
        int begin = BUFFER_SIZE * index;
        int writeLen = BUFFER_SIZE;
        if (begin + writeLen > strLen)
        {
          writeLen = strLen - begin;
        }

        data.getChars(begin, begin + writeLen, charBuffer, 0);
        contentHandler.characters(charBuffer, 0, writeLen);
      }
    }
  }

  /**
   * Every attribute is typed "CDATA" and given only a qualified name. xmlns declarations present
   * in the DOM map pass through as ordinary attributes.
   */
  private static Attributes getAttributes(NamedNodeMap nodeMap)
  {
    AttributesImpl attrs = new AttributesImpl();
    int nodeLen = nodeMap.getLength();
    for (int nodeIndex = 0; nodeIndex < nodeLen; ++nodeIndex)
    {
      Attr attribute = (Attr) nodeMap.item(nodeIndex);
      attrs.addAttribute("", "", attribute.getName(), "CDATA", attribute
          .getValue());
    }
    return attrs;
  }

  /**
   * Features and properties are not supported. Getters return false or null, and setters ignore
   * the value without throwing.
   */
  @Override
  public boolean getFeature(String name) throws SAXNotRecognizedException,
      SAXNotSupportedException
  {
    // not supported - out of the specification
    return false;
  }

  @Override
  public void setFeature(String name, boolean value)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // not supported - out of the specification
  }

  @Override
  public Object getProperty(String name) throws SAXNotRecognizedException,
      SAXNotSupportedException
  {
    // not supported - out of the specification
    return null;
  }

  @Override
  public void setProperty(String name, Object value)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // not supported - out of the specification
  }

  @Override
  public void setEntityResolver(EntityResolver resolver)
  {
    // not supported - out of the specification
  }

  @Override
  public EntityResolver getEntityResolver()
  {
    // not supported - out of the specification
    return null;
  }

  @Override
  public void setDTDHandler(DTDHandler handler)
  {
    // not supported - out of the specification
  }

  @Override
  public DTDHandler getDTDHandler()
  {
    // not supported - out of the specification
    return null;
  }

  @Override
  public void setContentHandler(ContentHandler handler)
  {
    contentHandler = handler;
  }

  @Override
  public ContentHandler getContentHandler()
  {
    return contentHandler;
  }

  @Override
  public void setErrorHandler(ErrorHandler handler)
  {
    this.errorHandler = handler;
  }

  @Override
  public ErrorHandler getErrorHandler()
  {
    return errorHandler;
  }
}
