/*
 * Reads the form fields of a PDF template through FormProcessor into a map from field name to
 * FormField. The same maps can be written to, and read back from, an XML layout of form-field
 * elements, each holding an ordered list of property elements. extract takes each field's value
 * and type from the processor and copies selected per-field properties. When a template file is
 * known, it also passes every field to PDFInformation before storing it. save and
 * getFieldsFromXmlFile rely on the same fixed property order, and close releases a template stream
 * only when this object opened it.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.xds.XMLIOException;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.FormProcessor;
import oracle.xdo.template.pdf.exception.FatalException;

/**
 * This class extracts information about form fields from a PDF template
 *
 * {@link FormField}
 */
public final class FormFieldExtractor implements AutoCloseable {

	private final FormProcessor processor;
	/**
	 * Non-null only when the File constructor opened the stream; close uses it to tell whether
	 * this object owns an input stream.
	 */
	private final FileInputStream fileTemplateStream;
	private final File templateSource;

	public FormFieldExtractor(File template) throws IOException {

		Objects.requireNonNull(template);
		this.processor = new FormProcessor();
		FileInputStream fileTemplateStream = new FileInputStream(template);
		this.processor.setTemplate(fileTemplateStream);
		this.fileTemplateStream = fileTemplateStream;
		this.templateSource = template;
	}

	/**
	 * The caller keeps ownership of the processor and its input, so close releases nothing here. A
	 * null template makes extract skip PDFInformation.
	 */
	public FormFieldExtractor(FormProcessor processor, File template) {
		this.processor = Objects.requireNonNull(processor);
		this.templateSource = template;
		this.fileTemplateStream = null;
	}

	/**
	 * Builds one FormField per String key of the processor's field table. Entries whose key is not
	 * a String are skipped, and a null table yields an empty map.
	 */
	public HashMap<String, FormField> extract() throws FatalException, IllegalAccessException, NoSuchFieldException, IOException {

		PDFInformation information = null;

		HashMap<String, FormField> result = new HashMap<>();

		try {

			// PDFInformation exists only when a template file is known, and the finally block
			// closes it even when reading or extraction fails.
			if(templateSource != null){
				information = new PDFInformation(templateSource, true);
			}
			if(information != null){
				information.read();
			}

			Hashtable fieldInfo = this.processor.getFieldInfo();

			// If fieldInfo is not null, form fields were found
			// Otherwise, no form fields were found, so exit early
			if ( fieldInfo != null ) {

				for( Enumeration names = fieldInfo.keys(); names.hasMoreElements(); ) {

					String fieldName = toString(names.nextElement());

					if( fieldName != null ) {

						FormField field = new FormField(fieldName);
						field.setValue(this.processor.getFieldValue(fieldName));
						field.setType(this.processor.getFieldType(fieldName));

						// Each field's entry is expected to be a nested table of properties. Any
						// other type becomes null, and the field is then stored with only its
						// value and type.
						Hashtable fieldProperties = toHashTable(fieldInfo.get(fieldName));


						if( fieldProperties != null) {

							for(Enumeration propNames = fieldProperties.keys(); propNames.hasMoreElements();) {

								String propName = toString(propNames.nextElement());

								if( propName != null ) {
									// Matching ignores case, so "PageKey" and "pagekey" both hit;
									// other property names are ignored. A value of an unexpected
									// type converts to null, which the setters ignore.
									switch(propName.toLowerCase())
									{
										case "fieldusername":
											Object prop = fieldProperties.get(propName);
											field.setTooltip( toString(prop) );
											break;


										case "pagekey":
											prop = fieldProperties.get(propName);
											field.setPageKey(toInteger(prop));
											break;

										case "basefontname":
											prop = fieldProperties.get(propName);
											field.setBaseFont(toString(prop));
											break;

										case "fontname":
											prop = fieldProperties.get(propName);
											field.setFont(toString(prop));
										break;
									}
								}
							}


						}
						// Runs after the processor's properties are applied, so both sources have
						// contributed to the field before it is stored.
						if(information != null){
							information.setInformation(field);
						}

						result.put(fieldName, field);
					}
				}
			}

		} finally {

			if(information != null) {
				information.close();
			}
		}

		return result;
	}

	/**
	 * Writes a one-element document whose description attribute carries the message; the output
	 * file is closed in the finally block even if writing fails.
	 */
	public void writeError(String error, String filePath) throws FileNotFoundException, XMLIOException, IOException{

		XMLOutputFactory xof =  XMLOutputFactory.newInstance();
		FileOutputStream out = new FileOutputStream(filePath);

		try {

			XMLStreamWriter sw = xof.createXMLStreamWriter(out, "utf-8");

			sw.writeStartDocument();
			sw.writeStartElement("error");
			sw.writeAttribute("description", error);
			sw.writeEndElement();
			sw.writeEndDocument();
			sw.flush();

		} catch (XMLStreamException e) {

			throw new XMLIOException( e.getMessage(), e );
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the layout produced by save. Each form-field must list its properties in exactly this
	 * order, otherwise parseProperty throws. A non-numeric pagekey or type raises
	 * NumberFormatException, and a repeated field name keeps the last entry.
	 */
	public static HashMap<String, FormField> getFieldsFromXmlFile(String xmlFile) throws Exception{

		XMLWalker walker = null;
		HashMap<String, FormField> document = new HashMap<>();

		try {
			walker = new XMLWalker(new FileInputStream(new File(xmlFile)));
			walker.enterRequiredElement("form-fields");
			while (walker.enterElement("form-field")) {
				String name = walker.getAttribute("name", null);

				String value = parseProperty(walker, "value");
				String tooltip = parseProperty(walker, "tooltip");
				String font = parseProperty(walker, "font");
				String fontType = parseProperty(walker, "font-type");
				String fontFamily = parseProperty(walker, "font-family");
				// These two properties must parse as integers, and save always writes them from
				// int fields.
				int pagekey = Integer.parseInt(parseProperty(walker, "pagekey"));
				int type = Integer.parseInt(parseProperty(walker, "type"));

				// The "font" property fills the base font argument, mirroring save, which writes
				// getBaseFont under that name.
				FormField field = new FormField(name, value, tooltip, font, fontType, fontFamily, pagekey, type);
				document.put(field.getName(), field);

				walker.leaveElement();
			}
			walker.leaveElement();

		} finally {
			if(walker != null) {
				walker.close();
			}
		}
		return document;
	}

	/**
	 * Enters the next property element and returns its value only if its name equals propertyName.
	 * If a file omits "tooltip", the next element is "font" and the message reads Expecting
	 * property 'tooltip' but found 'font'.
	 */
	private static String parseProperty(XMLWalker walker, String propertyName) throws Exception {
		walker.enterRequiredElement("property");
		String name = walker.getAttribute("name");
		String value = walker.getAttribute("value");
		if (name != null) {
			if (propertyName.equals(name)) {
				walker.leaveElement();
				return value;
			}
		}
		throw new Exception(String.format("Expecting property '%s' but found '%s'", propertyName, name));
	}

	/**
	 * Fields are written in the HashMap's key order, which is unspecified. The getFont value is
	 * not saved, so a reloaded field has no font.
	 */
	public void save(HashMap<String, FormField> document, String filePath) throws FileNotFoundException, XMLIOException, IOException{

		XMLOutputFactory xof =  XMLOutputFactory.newInstance();

		FileOutputStream out = new FileOutputStream(filePath);

		try {
			XMLStreamWriter sw = xof.createXMLStreamWriter(out,"utf-8");
			sw.writeStartDocument();
			sw.writeStartElement("form-fields");

			for (String name : document.keySet()) {
				FormField field = document.get(name);

				sw.writeStartElement("form-field");
				sw.writeAttribute("name", field.getName());

				// The property order here must match the order getFieldsFromXmlFile expects.
				writeProperty(sw, "value", field.getValue());
				writeProperty(sw, "tooltip", field.getToolTip());
				writeProperty(sw, "font", field.getBaseFont());
				writeProperty(sw, "font-type", field.getFontType());
				writeProperty(sw, "font-family", field.getFontFamily());
				writeProperty(sw, "pagekey", field.getPageKey());
				writeProperty(sw, "type", field.getType());

				sw.writeEndElement();
			}

			sw.writeEndElement();
			sw.writeEndDocument();
			sw.flush();
		} catch (XMLStreamException ex){

			throw new XMLIOException( ex.getMessage(), ex );
		} finally {
			out.close();
		}
	}

	private static void writeProperty(XMLStreamWriter sw, String name, String value) throws XMLStreamException{

		// Null becomes "", so a reloaded field holds "" where it had null; FormField.equals treats
		// the two as the same.
		if( value == null ) {
			value = "";
		}
		sw.writeStartElement("property");
		sw.writeAttribute("name", name);
		sw.writeAttribute("value", value);
		sw.writeEndElement();
	}

	private static void writeProperty(XMLStreamWriter sw, String name, int value) throws XMLStreamException{

		writeProperty(sw, name, Integer.toString(value));
	}


	/**
	 * These converters return null for a null or differently typed argument instead of throwing,
	 * which lets extract ignore unexpected values.
	 */
	private static Integer toInteger(Object obj){
		return obj instanceof Integer? (Integer)obj: null;
	}

	private static String toString(Object obj){
		return obj instanceof String? (String)obj: null;
	}

	private static Hashtable toHashTable(Object obj){
		return obj instanceof Hashtable? (Hashtable)obj: null;
	}

	/**
	 * Only the stream opened by the File constructor is released; a processor supplied by the
	 * caller is left untouched.
	 */
	@Override
	public void close() {
		if ( fileTemplateStream != null ) {
			StreamUtils.close(fileTemplateStream);
		}
	}

}
