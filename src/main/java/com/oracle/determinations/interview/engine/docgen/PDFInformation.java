/*
 * Reads a PDF file, collects the objects that a PDFReader parses out of it, and indexes the font
 * and font-descriptor objects by name so form fields can be given font subtype and family.
 * Construction only settles a path, optionally on a temporary copy of the source. read() parses
 * once, fills the object, font and descriptor maps, and must run before setInformation or
 * writeInformation find anything. close() releases the parser state, deletes a temporary copy, and
 * makes every later checked call throw IllegalAccessException.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import oracle.xdo.template.pdf.scalable.PDFObject;
import oracle.xdo.template.pdf.scalable.PDFObjectInfo;
import oracle.xdo.template.pdf.scalable.PDFObjectStorage;
import oracle.xdo.template.pdf.scalable.PDFReader;

public class PDFInformation implements AutoCloseable {

	private final String path;

	private PDFReader reader = null;
	private PDFObjectStorage storage = null;

	private final HashMap<String, PDFFont> fontByName = new HashMap<>();
	private final HashMap<String, PDFFontDescriptor> fontDescriptorByName = new HashMap<>();

	public HashMap<String, PDFFont> getFontByName() {

		return fontByName;
	}

	public HashMap<String, PDFFontDescriptor> getFontDescriptorByName() {

		return fontDescriptorByName;
	}

	/**
	 * Cleared by close(); check() rejects further use once it is false.
	 */
	private boolean usable = true;

	/**
	 * Set after the first read attempt, even a failed one, so parsing is never retried.
	 */
	private boolean read = false;

	/**
	 * Only a temporary copy is deleted on close; an original file never is.
	 */
	private final boolean isTemporary;

	private final static String ATTRIBUTE_TYPE = "/Type";
	private final static String FONT_TYPE = "/Font";
	private final static String FONT_DESCRIPTOR_TYPE = "/FontDescriptor";

	public PDFInformation(File dataSource, boolean useTempFile) {

		super();

		// A null source leaves path null, so exists() is false and read() returns without parsing.
		if (dataSource != null) {

			if (useTempFile) {
				String path = null;
				boolean temp = false;
				// Any failure while copying falls back to the original file with isTemporary
				// false, so close() will not delete the caller's file.
				try (FileInputStream data = new FileInputStream(dataSource)) {

					File file = StreamUtils.createTempFile(StreamUtils.readAll(data), "doc", ".pdf");
					path = file.getAbsolutePath();
					temp = true;

				} catch (Exception ignored) {
					path = dataSource.getAbsolutePath();
					temp = false;
				}
				this.path = path;
				isTemporary = temp;
			} else {
				this.path = dataSource.getAbsolutePath();
				isTemporary = false;
			}

		} else {

			this.path = null;
			isTemporary = false;
		}

	}

	public PDFInformation(String path) {

		super();
		this.path = path; // ToDo: check whether the path is usable
		isTemporary = false;
	}

	// region Utility methods

	private boolean exists() {

		if (path != null && path.length() > 0) {

			File file = new File(path);
			return file.exists() && !file.isDirectory();
		}

		return false;
	}

	// endregion

	public void read() throws IOException, IllegalAccessException, NoSuchFieldException {

		// A missing file returns before check(), so read() on a closed instance whose file has
		// gone does not throw.
		if (!exists())
			return;

		check();

		try {

			if (!read) {

				reader = new PDFReader(path);
				storage = reader.parsePDF();

				// The two storage vectors are read by index as parallel lists: entry i of the
				// numbers belongs to entry i of the infos.
				Vector keyStorage = (Vector)getPrivateField(storage, "mTemplateObjectNumberStorage");
				Vector infoStorage = (Vector)getPrivateField(storage, "mTemplatePDFObjectInfoStorage");

				for (int i = 0; i < keyStorage.size(); i++) {

					Object key = keyStorage.get(i);

					if (key instanceof Integer) {

						Object value = infoStorage.get(i);

						if (value instanceof PDFObjectInfo) {

							PDFObjectInfo info = (PDFObjectInfo) value;
							infoByKey.put((Integer) key, info);

							PDFObject object = info.getPDFObject();

							if (object != null) {

								@SuppressWarnings("unchecked")
								Enumeration<Object> attributes = object.getAttributes();

								if (attributes != null) {

									// Collects every string-named attribute so the font classes
									// can build themselves from the whole attribute set.
									HashMap<String, Object> map = new HashMap<>();

									while (attributes.hasMoreElements()) {

										Object attribute = attributes.nextElement();

										if (attribute instanceof String) {

											String attributeName = (String) attribute;
											Object content = object.getAttributeValue(attributeName);

											map.put(attributeName, content);
										}
									}

									if (map.containsKey(ATTRIBUTE_TYPE)) {

										Object content = map.get(ATTRIBUTE_TYPE);

										if (content instanceof String) {

											String text = (String) content;

											if (FONT_TYPE.equals(text)) {

												PDFFont font = new PDFFont(map);

												if (font.getName() != null) {
													fontByName.put(font.getName(), font);
												}

											} else if (FONT_DESCRIPTOR_TYPE.equals(text)) {

												PDFFontDescriptor descriptor = new PDFFontDescriptor(map);

												if (descriptor.getName() != null) {
													fontDescriptorByName.put(descriptor.getName(), descriptor);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

		} finally {
			read = true;
		}
	}

	/**
	 * Matches the field's font name against the font map, then uses that font's base name to find
	 * a descriptor; with no matching font the field is left unchanged.
	 */
	public void setInformation(FormField field) {

		String fontName = field.getFont();

		if (fontName != null && fontName.length() > 0 && fontByName.containsKey(fontName)) {

			PDFFont font = fontByName.get(fontName);

			field.setFontType(font.getSubType());

			String baseFont = font.getBase();

			if (fontDescriptorByName.containsKey(baseFont)) {

				PDFFontDescriptor descriptor = fontDescriptorByName.get(baseFont);

				String family = descriptor.getFamily();

				// Strips the enclosing parentheses of a PDF string: "(Arial)" becomes "Arial",
				// while "()" is left as it is.
				if (family != null && family.startsWith("(") && family.endsWith(")") && family.length() > 2) {

					family = family.substring(1, family.length() - 1);
				}

				field.setFontFamily(family);
			}
		}
	}

	private final HashMap<Integer, PDFObjectInfo> infoByKey = new HashMap<>();

	private PDFObjectInfo getInfo(int key) throws IllegalAccessException {

		check();

		Integer k = new Integer(key);

		if (infoByKey.containsKey(k))
			return infoByKey.get(k);

		return null;
	}

	private PDFObject getObject(int key) throws IllegalAccessException {

		check();

		PDFObjectInfo info = getInfo(key);

		if (info != null) {

			return info.getPDFObject();
		}

		return null;
	}

	@SuppressWarnings("Duplicates")
	public void writeInformation(String path) throws IllegalAccessException, IOException {

		check();

		try (BufferedWriter writer = new BufferedWriter(new FileWriter(path, false))) {

			for (Integer key : infoByKey.keySet()) {

				PDFObject object = getObject(key);

				if (object != null) {

					@SuppressWarnings("unchecked")
					Enumeration<Object> attributes = object.getAttributes();

					if (attributes != null) {

						while (attributes.hasMoreElements()) {

							Object attribute = attributes.nextElement();

							if (attribute instanceof String) {

								String name = (String) attribute;
								Object value = object.getAttributeValue(name);

								writer.write(String.format("'%s' : '%s'\r\n", name, value));
							}
						}
					}

					writer.write("----------\r\n");
				}
			}

			writer.flush();
		}
	}

	@Override
	public void close() throws IllegalAccessException {

		// A second close() throws here because usable is already false.
		check();

		for (PDFFont font : fontByName.values()) {

			font.cleanup();
		}

		for (PDFFontDescriptor descriptor : fontDescriptorByName.values()) {

			descriptor.cleanup();
		}

		if (storage != null) {

			storage.cleanup();
			storage = null;
		}

		if (reader != null) {

			reader.cleanup();
			reader = null;
		}

		if (isTemporary && exists()) {

			StreamUtils.deleteFile(new File(path));
		}

		usable = false;
	}

	/**
	 * Same as close(), including the exception on repeated calls.
	 */
	public void cleanup() throws IllegalAccessException {
		close();
	}

	private static Object getObjectContent(HashMap<String, Object> map, String attributeName) {

		if (map != null && attributeName != null && map.containsKey(attributeName)) {

			return map.get(attributeName);
		}

		return null;
	}

	/**
	 * Drops the first start characters of string values; other values are returned via toString()
	 * without trimming, and a missing attribute gives null.
	 */
	public static String getTextContent(HashMap<String, Object> map, String attributeName, int start) {

		Object o = getObjectContent(map, attributeName);

		if (o instanceof String) {

			String text = (String) o;

			if (start > 0)
				text = text.substring(start);

			return text;

		} else if (o != null) {

			return o.toString();
		}

		return null;
	}

	public static String getTextContent(HashMap<String, Object> map, String attributeName) {

		// Start 1 removes a leading character such as the slash of a PDF name: "/F1" gives "F1".
		// An empty string value would throw StringIndexOutOfBoundsException.
		return getTextContent(map, attributeName, 1);
	}

	/**
	 * Accepts an Integer or a parseable string, so "12" gives 12 while "abc", a missing key or any
	 * other type gives defaultValue.
	 */
	public static int getIntegerContent(HashMap<String, Object> map, String attributeName, int defaultValue) {

		Object o = getObjectContent(map, attributeName);

		if (o instanceof Integer) {

			return (Integer) o;

		} else if (o instanceof String) {

			try {

				return Integer.parseInt((String) o);

			} catch (Exception ignored) { }
		}

		return defaultValue;
	}

	private void check() throws IllegalAccessException {

		if (!usable)
			throw new IllegalAccessException("Instance already cleaned up");
	}

	private static Object getPrivateField(Object instance, String fieldName) throws NoSuchFieldException, IllegalAccessException {

		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass raises NoSuchFieldException.
		Field field = instance.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(instance);
	}
}
