package com.oracle.determinations.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;

/**
 * Extended properties (configuration, messages and template contexts) that can also hold named
 * lists of key/value pairs and be handed to a page template as a read-only map.
 */
public class OPAExtendedProperties extends ExtendedProperties {

    private static final long serialVersionUID = 1L;

    public OPAExtendedProperties() {
        super();
    }

    public OPAExtendedProperties(String file) throws IOException {
        super(file);
    }

    public OPAExtendedProperties(String file, String defaultPath) throws IOException {
        super(file, defaultPath);
    }

    /**
     * Reads properties text (UTF-8) from the stream; the stream is not closed.
     *
     * @throws UncheckedIOException if the stream cannot be read
     */
    public static OPAExtendedProperties loadFrom(InputStream in) {
        OPAExtendedProperties props = new OPAExtendedProperties();
        try {
            props.load(in, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }

    /**
     * Adds a key/value pair to the list under the collection name, creating the list on the first
     * pair. Each pair is a properties object holding "key" and "value".
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void add(String collectionName, String key, String value) {
        OPAExtendedProperties kvp = new OPAExtendedProperties();
        kvp.addProperty("key", key);
        kvp.addProperty("value", value);
        Object existing = super.getProperty(collectionName);
        if (existing != null) {
            ((List) existing).add(kvp);
        } else {
            List valueList = new ArrayList();
            valueList.add(kvp);
            addProperty(collectionName, valueList);
        }
    }

    /**
     * A read-only view of the properties; later changes show through it.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map<String, Object> unmodifiableProperties(ExtendedProperties properties) {
        return (Map<String, Object>) Collections.unmodifiableMap((Map) properties);
    }

    /**
     * The older name of {@link #unmodifiableProperties(ExtendedProperties)}.
     */
    @SuppressWarnings("rawtypes")
    public static Map UmodifiableProperties(ExtendedProperties properties) {
        return unmodifiableProperties(properties);
    }
}
