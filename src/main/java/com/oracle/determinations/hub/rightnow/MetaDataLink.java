/*
 * Holds one link between two tables of an end point, filled in through setters, and writes it out
 * as a single empty XML element. The isAttachmentsLink flag picks the element name,
 * AttachmentsLink or Link. MetaDataTable keeps the two kinds in separate lists and calls writeXML
 * on each one inside its Links or AttachmentsLinks section.
 */
package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;

/**
 * A link from one table to another
 */
public class MetaDataLink implements XMLObject
  {
    private MetaDataLinkCardinality cardinality;
    private String name;
    /**
     * Both flags are false until set. isInternal only decides whether the is-internal attribute
     * gets the value "true".
     */
    private boolean isDirect, isInternal;
    private String source, target, sourceKey, targetKey;
    /**
     * isAttachmentsLink is read only by writeXML, to choose the element name.
     */
    private boolean canBeOutput, isAttachmentsLink;
    private String description;

    public MetaDataLinkCardinality getCardinality()
      {
        return cardinality;
      }

    public void setCardinality(MetaDataLinkCardinality newCardinality)
      {
        cardinality = newCardinality;
      }

    public String getSource()
      {
        return source;
      }

    public void setSource(String newSource)
      {
        source = newSource;
      }

    public String getTarget()
      {
        return target;
      }

    public void setTarget(String newTarget)
      {
        target = newTarget;
      }

    public String getSourceKey()
      {
        return sourceKey;
      }

    public void setSourceKey(String newSourceKey)
      {
        sourceKey = newSourceKey;
      }

    public String getTargetKey()
      {
        return targetKey;
      }

    public void setTargetKey(String newTargetKey)
      {
        targetKey = newTargetKey;
      }

    public boolean getIsDirect()
      {
        return isDirect;
      }

    public void setIsDirect(boolean newIsDirect)
      {
        isDirect = newIsDirect;
      }

    public boolean getIsInternal()
      {
        return isInternal;
      }

    public void setIsInternal(boolean newIsInternal)
      {
        isInternal = newIsInternal;
      }

    public boolean getCanBeOutput()
      {
        return canBeOutput;
      }

    public void setCanBeOutput(boolean newCanBeOutput)
      {
        canBeOutput = newCanBeOutput;
      }

    public void setIsAttachmentsLink(boolean isAttachmentsLink)
      {
        this.isAttachmentsLink = isAttachmentsLink;
      }

    public String getName()
      {
        return name;
      }

    public void setName(String n)
      {
        name = n;
      }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void writeXML(XMLWriter writer) throws IOException
      {
        // attribs and values are parallel arrays in which each name pairs with the value at the
        // same index, so a new attribute must go into both arrays at the same position.
        String attribs[] = new String[] {
            "name",
            "is-direct",
            "source",
            "target",
            "source-key",
            "target-key",
            "cardinality",
            "can-be-output",
            "is-internal",
            "description"
        };
        // A null name, source, target or key becomes empty text. A null cardinality, a false
        // isInternal and a null description stay null rather than empty. canBeOutput and isDirect
        // are written as true or false.
        String values[] = new String[] {
            MetaDataXmlUtilities.stringToXmlString(name),
            MetaDataXmlUtilities.booleanToString(isDirect),
            MetaDataXmlUtilities.stringToXmlString(source),
            MetaDataXmlUtilities.stringToXmlString(target),
            MetaDataXmlUtilities.stringToXmlString(sourceKey),
            MetaDataXmlUtilities.stringToXmlString(targetKey),
            MetaDataXmlUtilities.linkCardinalityToXmlString(cardinality),
            MetaDataXmlUtilities.booleanToString(canBeOutput),
            isInternal ? "true" : null,
            description
        };
        // The element is opened and closed at once, so a link never has child elements.
        writer.openElement(isAttachmentsLink ? "AttachmentsLink" : "Link", attribs, values);
        writer.closeElement(isAttachmentsLink ? "AttachmentsLink" : "Link");
      }
  }
