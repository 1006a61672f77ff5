package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.MimeTypeMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The resources, configuration and messages of one rulebase (or of the application alone when it
 * has none): the rulebase's own files first, then the application's.
 */
public class ResourceManager
{
    /** A resource served from a template: the template is named after it with this suffix. */
    public static final String TEMPLATED_RESOURCE_SUFFIX = ".vm";

    private final ApplicationResourceLoader loader;
    private final TemplatingEngine engine;
    private final InterviewRulebase rulebase;

    public ResourceManager(ApplicationResourceLoader loader, TemplatingEngine engine)
    {
        this(loader, engine, null);
    }

    public ResourceManager(ApplicationResourceLoader loader, TemplatingEngine engine, InterviewRulebase rulebase)
    {
        this.loader = loader;
        this.engine = engine;
        this.rulebase = rulebase;
    }

    /**
     * The properties that resource templates and pages are evaluated with.
     */
    public static OPAExtendedProperties getResourceProperties(String contextPath, String staticResourcesRoot,
                                                              String resourcesRoot, String rulebase, String locale)
    {
        OPAExtendedProperties props = new OPAExtendedProperties();
        props.put("context-path", contextPath);
        props.put("static-resources-root", staticResourcesRoot);
        props.put("resources-root", resourcesRoot);
        if (rulebase != null)
            props.put("rulebase", rulebase);
        if (locale != null)
            props.put("locale", locale);
        return props;
    }

    public InterviewRulebase getRulebase()
    {
        return rulebase;
    }

    public TemplatingEngine getTemplateEngine()
    {
        return engine;
    }

    public ApplicationResourceLoader getResourceLoader()
    {
        return loader;
    }

    /**
     * A configuration set (name without ".properties"): the application's, overridden by the
     * rulebase's.
     */
    public OPAExtendedProperties getConfiguration(String name)
    {
        OPAExtendedProperties props = loader.getConfiguration(name);
        if (rulebase != null && rulebase.getConfiguration(name) != null)
            ApplicationResourceLoader.override(props, rulebase.getConfiguration(name));
        return props;
    }

    /**
     * The messages of a locale: the application's, overridden by the rulebase's.
     */
    public MessageService getMessageService(String locale)
    {
        OPAExtendedProperties props = loader.getMessages(locale);
        if (rulebase != null && rulebase.getMessages(locale) != null)
            ApplicationResourceLoader.override(props, rulebase.getMessages(locale));
        return new MessageService(props, locale, engine);
    }

    /**
     * The rulebase's resource files of a MIME type (by file extension), e.g. its style sheets.
     */
    public List<String> getResourceNamesByType(String mimeType)
    {
        List<String> names = new ArrayList<String>();
        if (rulebase != null)
        {
            for (String name : rulebase.getResourceFiles())
            {
                int dot = name.lastIndexOf('.');
                if (dot >= 0 && mimeType.equals(MimeTypeMapper.getMIMEFromExt(name.substring(dot + 1))))
                    names.add(name);
            }
        }
        return names;
    }

    public boolean isResourceTemplated(String path)
    {
        return (rulebase == null || rulebase.getResourceFile(path) == null)
               && loader.hasTemplate(path + TEMPLATED_RESOURCE_SUFFIX);
    }

    /**
     * A resource: the rulebase's file, else the application's template of it evaluated with the
     * properties, else the application's file.
     */
    public BufferedResource getResource(OPAExtendedProperties props, String path)
    {
        if (rulebase != null)
        {
            BufferedResource res = rulebase.getResourceFile(path);
            if (res != null)
                return res;
        }
        if (isResourceTemplated(path))
        {
            String text = engine.evaluate(props, loader.getTemplate(path + TEMPLATED_RESOURCE_SUFFIX));
            return new BufferedResource(text.getBytes(StandardCharsets.UTF_8), path.substring(path.lastIndexOf('/') + 1));
        }
        if (!loader.hasResource(path))
            throw new MissingResourceError(path);
        return loader.getResource(path);
    }
}
