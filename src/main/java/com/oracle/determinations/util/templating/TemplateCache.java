/*
 * Resolves template names either to classpath resources or to files under a base path, parsing
 * each into a Template. When caching is on, each parsed template is kept in a map keyed by the
 * joined path, so later requests for the same name skip parsing. Any load failure is wrapped in
 * TemplateInvalidException.
 */
package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.text.StringUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Caches Parsed Templates
 */

public class TemplateCache
{
    private HashMap<String, Template> mCachedTemplates;
    private Boolean mCacheTemplates;
    private TemplateClasspathLoader mClasspathLoader;
    private boolean mLoadFromClasspath;
    private String mTemplatePath;

    public TemplateCache(String templatePath)
    {
        this(templatePath, true, true);
    }

    /**
     * If loadFromClasspath is true then templatePath is interpreted as
     * a resource path
     */
    public TemplateCache(String templatePath, Boolean cacheTemplates, boolean loadFromClasspath)
    {
        mCacheTemplates = cacheTemplates;
        mCachedTemplates = new HashMap<String, Template>();
        // The loader exists only in classpath mode and is read only when mLoadFromClasspath is
        // true.
        mClasspathLoader = (loadFromClasspath ? new TemplateClasspathLoader(templatePath) : null);
        mLoadFromClasspath = loadFromClasspath;
        mTemplatePath = templatePath;
    }

    Template getTemplate(String name)
    {
        String path = name;
        if (!StringUtils.isEmpty(mTemplatePath)) {
            // For example, base "tpl" with name "page.vm" gives key "tpl/page.vm"; an empty base
            // leaves the name as it is.
            path = mTemplatePath + "/" + path;
        }
        Template t = null;

        if (mCacheTemplates && mCachedTemplates.containsKey(path)) {
            t = mCachedTemplates.get(path);
        }

        if (t == null) {
            try {
                if (mLoadFromClasspath) {
                    // Classpath mode passes the bare name, and the loader already holds the base
                    // path. File mode reads from the absolute form of the joined path.
                    t = new Template(name, mClasspathLoader.getResourceStream(name));
                } else {
                    t = new Template(new File(path).getAbsolutePath());
                }
            } catch (Exception ex) {
                throw new TemplateInvalidException(ex);
            }

            if (mCacheTemplates) {
                mCachedTemplates.put(path, t);
            }
        }

        return t;
    }
}
