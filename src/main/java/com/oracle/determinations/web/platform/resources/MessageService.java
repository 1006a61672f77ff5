/*
 * Turns errors, warnings and information messages into localized text by finding a template in a
 * per-locale messages properties bundle and evaluating it with the servlet context's templating
 * engine. Bundles live under the configured messages path, on the classpath or file system as
 * configured, and fall back from a locale such as "en-US" to "en" when the specific file is
 * absent. Loaded bundles are cached by locale when caching is configured.
 */
package com.oracle.determinations.web.platform.resources;

import com.oracle.determinations.interview.engine.data.error.CodedMessage;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.web.platform.datamodel.info.InformationMessage;
import com.oracle.determinations.web.platform.datamodel.template.VelocityTemplateContext;
import com.oracle.determinations.web.platform.exceptions.error.NoSuchMessageError;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletConfiguration;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;

import java.util.HashMap;

public final class MessageService {
    private static final String GENERIC_ERROR_MESSAGE_KEY = "GenericErrorMessage";
    
    private static final String MESSAGES_BASE_NAME = "messages";
    private static final String MESSAGE_PROP = "message";
    
    private String msgBasePath;
    private ResourceLoader resourceLoader;
    private boolean loadAsResource;
    private boolean cache;
    private String defaultLocale;
    
    private WebDeterminationsServletContext servletCtx;
    
    /**
     * Maps the locale actually loaded to its bundle and is only filled when caching is enabled.
     */
    private final HashMap msgCache = new HashMap();
    
    public MessageService(WebDeterminationsServletContext servletCtx, ResourceLoader resourceLoader) {
        this.servletCtx = servletCtx;
        WebDeterminationsServletConfiguration config = servletCtx.getConfiguration();
        this.msgBasePath = config.getMessagesPath();
        this.loadAsResource = config.isLoadMessagesAsResource();
        this.cache = config.isCacheMessages();
        this.resourceLoader = resourceLoader;
        this.defaultLocale = config.getDefaultLocale();
    }
    
    /**
     * Each getMessage overload throws NoSuchMessageError, keyed by the object's simple class name,
     * when no template is found.
     */
    public String getMessage(com.oracle.determinations.interview.engine.data.error.Error error, String locale) {
        String msg = findMessage(error, locale);
        if (msg == null) {
            throw new NoSuchMessageError(getKeyForClass(error.getClass()), locale);
        }
        return msg;
    }
    public String getMessage(Warning warning, String locale) {
        String msg = findMessage(warning, locale);
        if (msg == null) {
            throw new NoSuchMessageError(getKeyForClass(warning.getClass()), locale);
        }
        return msg;
    }
    public String getMessage(InformationMessage infoMsg, String locale) {
        String msg = findMessage(infoMsg, locale);
        if (msg == null) {
            throw new NoSuchMessageError(getKeyForClass(infoMsg.getClass()), locale);
        }
        return msg;
    }
    /**
     * Evaluates the GenericErrorMessage entry with only the bundle in context, and returns null
     * when the key is absent.
     */
    public String getGenericErrorMessage(String locale) {
        HaleyExtendedProperties bundle = getMessageBundle(locale);
        String template = getMessageBundle(locale).getString(GENERIC_ERROR_MESSAGE_KEY);
        if (template != null) {
            VelocityTemplateContext ctx = new VelocityTemplateContext(bundle);
            return servletCtx.getTemplatingEngine().evaluate(ctx, template);
        }
        return template;
    }
    private String findMessage(Object obj, String locale) {
        HaleyExtendedProperties bundle = getMessageBundle(locale);
        String template = null;

        // Check if this is a coded message
        if (obj instanceof CodedMessage) {
            // A message code, when present, takes priority over the class-name keys below; a code
            // with no entry falls through to them.
            String code = ((CodedMessage)obj).getMessageCode();
            if (code != null) {
                template = bundle.getString(code);
            }
        }
        
        if (template != null) {
            VelocityTemplateContext ctx = new VelocityTemplateContext(bundle);
            // The template sees the object under the name "message", alongside the bundle passed
            // to the context.
            ctx.put(MESSAGE_PROP, obj);
            return servletCtx.getTemplatingEngine().evaluate(ctx, template);
        }
        
        // Walks from the concrete class up through its superclasses, stopping before Object, and
        // uses the first simple class name that has a template, so a subclass with no key of its
        // own gets its parent's key.
        for (Class c = obj.getClass(); c != null && !c.equals(Object.class); c = c.getSuperclass()) {
            template = bundle.getString(getKeyForClass(c));
            if (template != null) {
                VelocityTemplateContext ctx = new VelocityTemplateContext(bundle);
                ctx.put(MESSAGE_PROP, obj);
                return servletCtx.getTemplatingEngine().evaluate(ctx, template);
            }
        }
        return null;
    }
    private String getKeyForClass(Class cls) {
        return cls.getSimpleName();
    }
    
    /**
     * Any exception while loading the requested locale retries with the configured default locale,
     * and that second load can itself throw.
     */
    public HaleyExtendedProperties getMessageBundleOrDefault(String locale) {
        try {
            return getMessageBundle(locale);
        } catch (Exception ex) {
            return getMessageBundle(defaultLocale);
        }
    }
    
    public HaleyExtendedProperties getMessageBundle(String locale) {
        if (this.cache && this.msgCache.containsKey(locale)) {
            return (HaleyExtendedProperties) this.msgCache.get(locale);
        }
        
        String path = getMessagePath(locale);
        
        // For "en-US" with no en-US file, a cached "en" bundle is returned at once; otherwise an
        // existing "en" file is loaded and cached under "en", so later "en-US" lookups repeat this
        // check and then hit that entry.
        if (!this.resourceLoader.hasFile(path, this.loadAsResource)) {
            String parentLocale = getParentLocale(locale);
            if (parentLocale != null) {
                if (this.cache && this.msgCache.containsKey(parentLocale)) {
                    return (HaleyExtendedProperties) this.msgCache.get(parentLocale);
                }
                
                String parentPath = getMessagePath(parentLocale);
                if (this.resourceLoader.hasFile(parentPath, this.loadAsResource)) {
                    locale = parentLocale;
                    path = parentPath;
                } // otherwise, loading the missing path below throws
            } // otherwise, loading the missing path below throws
        }

        // If neither the locale's file nor its parent's exists, the loader is asked for the
        // missing path and its error reaches the caller.
        HaleyExtendedProperties props = this.resourceLoader.loadProperties(path, this.loadAsResource);
        
        if (cache) {
            this.msgCache.put(locale, props);
        }
        
        return props;
    }
    
    private String getMessagePath(String locale) {
        return this.loadAsResource 
               ? 
               WebDeterminationsServletContext
               .makeResourcePath(this.msgBasePath, MESSAGES_BASE_NAME, ".properties", locale) 
               : 
               WebDeterminationsServletContext
               .makeFilePath(this.msgBasePath, MESSAGES_BASE_NAME, ".properties", locale);
    }

    /**
     * Takes the text before the first hyphen, so "en-US" gives "en"; a locale with no hyphen, or
     * one starting with a hyphen, yields null.
     */
    private String getParentLocale(String locale) {
        String parentLocale = null;
        if (locale.indexOf('-') > 0) {
            parentLocale = locale.substring(0, locale.indexOf('-'));
        }
        return parentLocale;
    }

}
