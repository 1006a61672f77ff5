package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.exceptions.error.ResourceLoadError;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the application's own files from three roots: resources (static files served to the
 * browser), templates (.vm files) and configuration (.properties files, messages among them). A
 * subclass says where the roots are (class path, disk). With caching on, each file is read once.
 */
public abstract class ApplicationResourceLoader
{
    public static final String MESSAGES_BASE_NAME = "messages";

    private final boolean cacheResources;
    private final String resourcesPath;
    private final String templatesPath;
    private final String configPath;

    private final ConcurrentHashMap<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

    protected ApplicationResourceLoader(boolean cacheResources, String resourcesPath, String templatesPath, String configPath)
    {
        this.cacheResources = cacheResources;
        this.resourcesPath = resourcesPath;
        this.templatesPath = templatesPath;
        this.configPath = configPath;
    }

    /**
     * Opens the file at a full path; a missing file throws MissingResourceError.
     */
    protected abstract InputStream getFile(String path);

    /**
     * The modification time of the file at a full path; a missing file throws MissingResourceError.
     */
    protected abstract long getLastModified(String path);

    private byte[] read(String path)
    {
        byte[] data = cacheResources ? cache.get(path) : null;
        if (data == null)
        {
            try (InputStream is = getFile(path))
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0)
                    bos.write(buf, 0, n);
                data = bos.toByteArray();
            }
            catch (IOException ex)
            {
                throw new ResourceLoadError(path, ex);
            }
            if (cacheResources)
                cache.put(path, data);
        }
        return data;
    }

    private static String join(String root, String name)
    {
        while (name.startsWith("/"))
            name = name.substring(1);
        if (name.contains(".."))
            throw new MissingResourceError(name);
        return root + "/" + name;
    }

    public boolean hasResource(String name)
    {
        return exists(join(resourcesPath, name));
    }

    public boolean hasTemplate(String name)
    {
        return exists(join(templatesPath, name));
    }

    private boolean exists(String path)
    {
        try
        {
            getLastModified(path);
            return true;
        }
        catch (MissingResourceError ex)
        {
            return false;
        }
    }

    /**
     * A static resource, named relative to the resources root.
     */
    public BufferedResource getResource(String name)
    {
        String path = join(resourcesPath, name);
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        return new BufferedResource(read(path), fileName, getLastModified(path));
    }

    /**
     * The text of a template, named relative to the templates root.
     */
    public String getTemplate(String name)
    {
        return new String(read(join(templatesPath, name)), StandardCharsets.UTF_8);
    }

    /**
     * A configuration file (name without ".properties"); an empty set when there is none.
     */
    public OPAExtendedProperties getConfiguration(String name)
    {
        return loadProperties(join(configPath, name + ".properties"), true);
    }

    /**
     * The messages of a locale: messages.properties, overridden by messages.&lt;language&gt;.properties
     * and messages.&lt;locale&gt;.properties where they exist.
     */
    public OPAExtendedProperties getMessages(String locale)
    {
        OPAExtendedProperties props = loadProperties(join(configPath, MESSAGES_BASE_NAME + ".properties"), true);
        if (locale != null && locale.length() > 0)
        {
            int dash = locale.indexOf('-');
            if (dash > 0)
                override(props, loadProperties(join(configPath, MESSAGES_BASE_NAME + "." + locale.substring(0, dash) + ".properties"), true));
            override(props, loadProperties(join(configPath, MESSAGES_BASE_NAME + "." + locale + ".properties"), true));
        }
        return props;
    }

    /**
     * The default messages as a JSON object, for errors written before any rulebase is known.
     */
    public JSONObject getDefaultMessageJSON()
    {
        JSONObject json = new JSONObject();
        OPAExtendedProperties props = getMessages(null);
        for (Enumeration<?> e = props.keys(); e.hasMoreElements(); )
        {
            String key = e.nextElement().toString();
            json.put(key, props.getString(key));
        }
        return json;
    }

    static void override(OPAExtendedProperties props, OPAExtendedProperties over)
    {
        for (Enumeration<?> e = over.keys(); e.hasMoreElements(); )
        {
            String key = e.nextElement().toString();
            Object value = over.get(key);
            // a value read with list splitting comes back whole
            if (value instanceof Collection)
            {
                StringBuilder sb = new StringBuilder();
                for (Object v : (Collection<?>)value)
                    sb.append(sb.length() > 0 ? "," : "").append(v);
                value = sb.toString();
            }
            props.put(key, value);
        }
    }

    private OPAExtendedProperties loadProperties(String path, boolean optional)
    {
        OPAExtendedProperties props = new OPAExtendedProperties();
        byte[] data;
        try
        {
            data = read(path);
        }
        catch (MissingResourceError ex)
        {
            if (optional)
                return props;
            throw ex;
        }
        // read as plain properties: a value is kept whole, commas and all
        Properties plain = new Properties();
        try
        {
            plain.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            throw new ResourceLoadError(path, ex);
        }
        for (String key : plain.stringPropertyNames())
            props.put(key, plain.getProperty(key));
        return props;
    }
}
