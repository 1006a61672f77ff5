package com.oracle.determinations.batch.output;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.HaleyType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.EngineUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Writes cases created for a run to a test script (TSC) file.
 * 
 */
public class TestScriptOutput implements CaseOutput
{
    private static final Logger LOGGER = Logger.getLogger(TestScriptOutput.class);

    /** The UTF-8 character set definition as required by the XML stream writer. */
    private static final String CHARSET_UTF_8 = "UTF-8";
    
    /**
     * Element: List of test scripts.
     * 
     * Attributes/elements:<br/>
     *  product-version (attribute)<br/>
     *  schema-version (attribute)<br/>
     *  test-case-set (element)<br/>
     */
    private static final String XML_ELEMENT_TEST_SCRIPT = "test-script";
    
    /**
     * Element: List of test cases.<br/>
     * Attributes/elements:
     *   test-case (element)
     */
    private static final String XML_ELEMENT_TEST_CASE_SET = "test-case-set";
    
    /**
     * Element: Attribute type for string attributes.
     * Text value (single value)
     */
    private static final String XML_ELEMENT_TYPE_TEXT = "text-val";
    
    /**
     * Element: Attribute type for Boolean attributes.<br/>
     * Boolean value (single value)
     */
    private static final String XML_ELEMENT_TYPE_BOOL = "boolean-val";
    
    /**
     * Currency value (single value)
     */
    private static final String XML_ELEMENT_TYPE_CURRENCY = "currency-val";
    
    /**
     * Number value (single value)
     */
    private static final String XML_ELEMENT_TYPE_NUMBER = "number-val";
    
    /**
     * Date value (single value)
     */
    private static final String XML_ELEMENT_TYPE_DATE = "date-val";
    
    /**
     * Date/time value (single value)
     */
    private static final String XML_ELEMENT_TYPE_DATETIME = "datetime-val";
    
    /**
     * Time value (single value)
     */
    private static final String XML_ELEMENT_TYPE_TIME = "time-val";
    
    /**
     * Attribute 'product-version': Product version.
     */
    private static final String XML_ATTRIBUTE_PRODUCT_VERSION = "product-version";
    
    /**
     * Attribute 'schema-version': Schema version.
     */
    private static final String XML_ATTRIBUTE_SCHEMA_VERSION = "schema-version";
    
    /**
     * The XML writer being used to write output.
     */
    
    private XMLStreamWriter writer;    

    /**
     * The file stream that the XML writer writes to.
     */
    private FileOutputStream stream;
    
    /**
     * Indicates whether the output object 'owns' the 'writer' instance and hence whether close
     * should call {@code writer.close()}.
     * Certain output formats may need to increment or maintain a count of the cases and hence
     * we use caseCount for this purpose.
     */
    private boolean closeOnFinish;
    /**
     * Counts calls to output. It goes up before any writing, so a case that fails part-way is
     * still counted.
     */
    private int     caseCount;

    /**
     * Creates a new instance that outputs to the supplied file.
     * 
     * @param path the filename to write output to
     * @throws IOException if the output file cannot be opened
     * @throws OutputException if the output cannot be initialised
     */
    public TestScriptOutput(String path) throws IOException
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Initialising test script output");
        }
        
        // The check ignores case. "run" becomes "run.tsc", "run.TSC" is kept as is, and "run.xml"
        // becomes "run.xml.tsc".
        if (!path.toLowerCase().endsWith(".tsc")) {
            path = path + ".tsc";
        }

        try {
            // FileOutputStream replaces any existing file at this path.
            stream = new FileOutputStream(path);
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, CHARSET_UTF_8);

            // The test-script and test-case-set elements are opened here and left open. Each
            // output call writes test-case elements inside them, and close ends them.
            writer.writeStartDocument();
            // Attributes must be written right after their start element and before any child
            // element, so these two calls cannot move below the next start element.
            writer.writeStartElement(XML_ELEMENT_TEST_SCRIPT);
            writer.writeAttribute(XML_ATTRIBUTE_PRODUCT_VERSION, "10.3.1.1");
            writer.writeAttribute(XML_ATTRIBUTE_SCHEMA_VERSION, "4");

            writer.writeStartElement(XML_ELEMENT_TEST_CASE_SET);
        }
        catch (XMLStreamException ex) {
            throw new OutputException("Failed to create test script output", ex);
        }        
        
        // Set only after the header has been written without error.
        closeOnFinish = true;
    }

    /**
     * Gets the XML node name for the supplied attribute data type.
     * @param type the serialisation type
     * @return the string representing the element to generate in the output.
     */
    private final static String getAttributeTypeElement(byte type) {
        String stringType;
        // These codes must match the ones output tests when choosing a date format (16 and 64).
        // Any other code throws an unchecked OutputException, which output does not catch.
        switch (type) {
            case -128: // time
                stringType = XML_ELEMENT_TYPE_TIME;
                break;
            case 1: // boolean
                stringType = XML_ELEMENT_TYPE_BOOL;
                break;
            case 2: // text
                stringType = XML_ELEMENT_TYPE_TEXT;
                break;
            case 4: // number
                stringType = XML_ELEMENT_TYPE_NUMBER;
                break;
            case 8: // currency
                stringType = XML_ELEMENT_TYPE_CURRENCY;
                break;
            case 16: // date
                stringType = XML_ELEMENT_TYPE_DATE;
                break;
            case 64: // date/time
                stringType = XML_ELEMENT_TYPE_DATETIME;
                break;
            default:
                throw new OutputException("Unsupported serialisation type: " + type);
        }
        
        return stringType;
    }

    /**
     * Derives a suitable case name for a supplied case.
     * 
     * @param theCase the case to create a name for
     * @return the derived case name
     */
    private static final String getCaseName(Case theCase) {
        // We use the data row to get the name; this of course means that this can only be called if
        // the case source is described by a data row
        DataRow dataRow = (DataRow)theCase.getProperty("_DataRow");
        // Every case written here must carry a DataRow under the "_DataRow" property.
        if (dataRow == null) {
            throw new OutputException("Cannot create test case name as the case is not associated with a data row");
        }
        
        // For example, row key 17 gives the name "case17".
        return "case" + dataRow.buildRowKey();
    }

    /**
     * Writes the contents of a case to the stream being used by the output implementation.
     * 
     * @param theCase the case to be written
     */
    public void output(Case theCase) 
    {
        caseCount++;
        final Session session = theCase.getSession();
        String caseName = TestScriptOutput.getCaseName(theCase);
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating test script output: caseName=" + caseName);
        }
        
        // New formatters are created for each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat ymdhms = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        
        try {
            writer.writeStartElement("test-case");
            writer.writeAttribute("name", caseName);
            writer.writeAttribute("notes", "");
            
            // Process entity instances. The first thing to do is find all the entities that have instances...
            for (Entity e : session.getRulebase().getEntities()) {
                final List<EntityInstance> instances = e.getEntityInstances(session);
                // Entities with no instances in this session produce no ent-set element.
                if (instances.size() > 0) {
                    // Create an 'ent-set' node
                    writer.writeStartElement("ent-set");
                    writer.writeAttribute("entity-type", e.getName());
                    writer.writeAttribute("entity-text", e.getText());
                    // Write inferred attribute if the entity is inferred
                    if (e.isInferred()) {
                        writer.writeAttribute("inferred", "yes");
                        // Write the identifying attribute against the entity
                        writer.writeAttribute("identifying-attribute", e.getIdentifyingAttribute().getName());
                    }
                    
                    // Now process the actual instances
                    for (EntityInstance ei : instances) {
                        writer.writeStartElement("ent-inst");
                        // Global is checked before inferred, so a global entity always gets
                        // "<name> 1". Reference IDs are written by the same rule further down, and
                        // the two must stay identical.
                        if (e.isGlobal()) {
                            // For a global entity, we just use the instance name <<Entity>> 1
                            writer.writeAttribute("id", e.getName() + " 1");
                        } else if (e.isInferred()) {
                            // For inferred entities, we can get the identifying value directly
                            writer.writeAttribute("id", e.getAttribute(e.getIdentifyingAttribute().getName()).getValue(ei).toString());
                        } else {
                            writer.writeAttribute("id", EngineUtil.getNormalisedEntityInstanceName(ei));
                        }
                        
                        // Process all attributes
                        for (Attribute attr : e.getAttributes()) {
                            // Only values the user set are written. Inferred attribute values are
                            // left out of the script.
                            if (attr.isUserSet(ei)) {
                                // User has set a value for this attribute - we will write the attribute...
                                Object v = attr.getValue(ei);
                                writer.writeStartElement("attr-inst");
                                writer.writeAttribute("name", attr.getName());
                                writer.writeAttribute("text", attr.getStaticText(session, SentenceForm.BASIC));
                                writer.writeAttribute("type", HaleyType.toString(attr.getValueType()));
                                final byte attrType = attr.getValueType(); 

                                // Now add the 'val' subnode
                                writer.writeStartElement("val");
                                // This compares identity with the Uncertain singleton, not
                                // equality.
                                if (v == Uncertain.INSTANCE) {
                                    // If the attribute value is uncertain, we write the 'uncertain-val' node
                                    writer.writeStartElement("uncertain-val");
                                    writer.writeEndElement();
                                } else {
                                    // Otherwise, we have a value which should have a toString method
                                    writer.writeStartElement(getAttributeTypeElement(attrType));
                                    // except that dates (16) and date/times (64) should be output with the special format...
                                    if (attrType == 16) {
                                        writer.writeCharacters(ymd.format((Date)v));
                                    } else if (attrType == 64) {
                                        writer.writeCharacters(ymdhms.format((Date)v));
                                    } else {
                                        writer.writeCharacters(v.toString());
                                    }
                                    writer.writeEndElement();
                                }
                                
                                // Close 'val' element
                                writer.writeEndElement();
                                // Close attr-inst 'element
                                writer.writeEndElement();
                            }
                        }
                        
                        // Process all relationships
                        boolean firstRelationship = true;
                        for (Relationship reln : e.getRelationships()) {
                            // If the user set the truth of the relationship, or a *primary* containment relationship is inferred, then we write the relationships
                            if (reln.isUserSet(ei) || (reln.isInferred() && reln.isPrimaryDirection() && reln.isContainmentRelationship())) {
                                if (firstRelationship) {
                                    firstRelationship = false;
                                    writer.writeStartElement("relationship-set");
                                }
                                writer.writeStartElement("relationship-inst");
                                writer.writeAttribute("type", reln.getName());
                                writer.writeAttribute("complete", reln.isKnown(ei) ? "true" : "false");
                                // Any references to known target instances are written
                                List<EntityInstance> targets = reln.getKnownTargets(ei);
                                // A null target list still produces a relationship-inst element,
                                // just one with no references.
                                if (targets != null) {
                                    for (EntityInstance t : targets) {
                                        // We write a reference to the instance ID
                                        writer.writeStartElement("ent-inst-ref");
                                        Entity entity = t.getEntity();
                                        // This must use the same ID rule as the ent-inst id above
                                        // so that each reference resolves to a written instance.
                                        if (entity.isGlobal()) {
                                            // For a global entity, we just use the instance name <<Entity>> 1
                                            writer.writeAttribute("ref-id", entity.getName() + " 1");
                                        } else if (entity.isInferred()) {
                                            // For inferred entities, we can get the identifying value directly
                                            writer.writeAttribute("ref-id", entity.getAttribute(entity.getIdentifyingAttribute().getName()).getValue(t).toString());
                                        } else {
                                            writer.writeAttribute("ref-id", EngineUtil.getNormalisedEntityInstanceName(t));
                                        }
                                        writer.writeEndElement();
                                    }
                                }
                                writer.writeEndElement();
                            }
                        }
                        if (!firstRelationship) {
                            // If we wrote a relationship-set, then close it here
                            writer.writeEndElement();
                        }
                        
                        // Close ent-inst element
                        writer.writeEndElement();
                    }
                    
                    // Close ent-set element
                    writer.writeEndElement();
                }
            }
            
            // Close test-case element
            writer.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new OutputException("XML stream error occurred while writing test script output", ex);
        }
    }
    
    /**
     * Closes the test script file, ensuring that tags are closed correctly.
     */
    public void close() {
        // Call this once, after the last output. It closes test-case-set, writes an empty
        // outcome-set and closes test-script, in that order. A second call would end elements that
        // are no longer open.
        try {
            // Close test_case_set element
            writer.writeEndElement();
            
            // Write the outcome-set element
            writer.writeStartElement("outcome-set");
            writer.writeEndElement();
            
            // Close test_script element
            writer.writeEndElement();

            // Terminate the document
            writer.writeEndDocument();
            
            // The underlying file is closed only when this object opened it.
            if (closeOnFinish) {
                writer.close();
                stream.close();
            }
        } catch (XMLStreamException ex) {
            throw new OutputException("Failed to close test script output", ex);
        } catch (IOException ex) {
            throw new OutputException("Failed to close test script output", ex);
        }
    }
    
    /**
     * Gets the number of cases that have been processed by this output object.
     * 
     * @return number of cases
     */
    public int getCaseCount() {
        return caseCount;
    }

    /**
     * No action is taken here.
     * 
     * @param c the case to bind inferred entity instances for
     */
    public void bindInferredEntities(Case c) { }
}
