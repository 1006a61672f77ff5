package com.oracle.determinations.server.util.templating;

import com.oracle.determinations.server.DSConfig;
import com.oracle.determinations.server.exceptions.MissingResourceException;
import com.oracle.determinations.server.exceptions.ResourceLoadException;
import com.oracle.determinations.server.exceptions.TemplateException;

import com.oracle.determinations.util.OPAExtendedProperties;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Wrapper around the Velocity API.
 * <p>
 * <b>MT NOTE:</b> The merging of templates may be done concurrently; the internal
 * Apache Velocity Engine instance and the internal logger are shared.
 */
public final class TemplatingEngine {
	
	// Log4j logger
	private static final Logger logger = Logger.getLogger(TemplatingEngine.class);
	
	// Wrapped Velocity engine
	private VelocityEngine engine;
	
	// Config instance
	private DSConfig config;

	/**
	 * Creates and initialises the templating engine, loading templates from the
	 * configured templates folder on the classpath.
	 */
	public TemplatingEngine(DSConfig config) {
		
		this(config.getTemplatesDir());
		this.config = config;
	}

	/**
	 * Creates and initialises the templating engine, loading templates from the given folder
	 * on the classpath.
	 */
	public TemplatingEngine(String templatesDir) {
		
		// Settings
		Properties props = new Properties();
						// Only the classpath loader is registered, and its caching is off, so
						// every getTemplate call loads and parses the template again.
						props.put("resource.loader",                     "classpath");
						props.put("runtime.log.logsystem.class",         "org.apache.velocity.runtime.log.Log4JLogChute");
						props.put("runtime.log.logsystem.log4j.logger",  TemplatingEngine.class.getName());
						props.put("classpath.resource.loader.class",     "com.oracle.determinations.server.util.templating.TemplateClasspathLoader");
						// This value reaches TemplateClasspathLoader.init as its "path" property.
						// A null value makes Properties.put throw NullPointerException before the
						// try, and an empty one fails engine init.
						props.put("classpath.resource.loader.path",      templatesDir);
						props.put("classpath.resource.loader.cache",     "false");
						props.put("input.encoding",                      "UTF-8");
						props.put("output.encoding",                     "UTF-8");
						props.put("directive.parse.max.depth",           "0");
						props.put("velocimacro.max.depth",               "0");
		try {
			
			this.engine = new VelocityEngine();
			this.engine.init(props);
			
		} catch (Exception ex) {
			
			/*
			 * Any exception coming from the creation of these bits and pieces is considered
			 * a fatal error. We need to make sure that we block and report this properly
			 */
			throw new TemplateException("Could not initialise Velocity Templating Engine", ex);
			
		}
	}
	
	/**
	 * Merges a template with a context and returns the merged result.
	 * 
	 * @param templateName name of the template to merge
	 * @param context context for the template
	 * @return the merged template content
	 * @throws MissingResourceException if the template was not found
	 * @throws ResourceLoadException if failed to load the resource
	 * @throws TemplateException in case of other merge error
	 */
	public String mergeTemplate(String templateName, TemplateContext context) {
		
		Template template = null;
		
		try {
			
			// ResourceNotFoundException has to be caught before Exception so that a missing
			// template maps to MissingResourceException and not ResourceLoadException.
			template = this.engine.getTemplate(templateName);
			
		} catch (ResourceNotFoundException ex) {
			
			throw new MissingResourceException(templateName, ex);
			
		} catch (Exception ex) {
			
			throw new ResourceLoadException(templateName, ex);
			
		}
		
		StringWriter writer = new StringWriter();
		
		try {
			
			// Each call merges into its own StringWriter, so concurrent merges share only the
			// engine and never the output.
			template.merge(context.getContext(), writer);

		} catch (Exception ex) {
			
			String name = template.getName();
			
			// The template name is logged here because the rethrown exception carries only the
			// cause's message.
			logger.error("Error processing template:'" + name + "'", ex);
			
			throw new TemplateException(ex.getMessage(), ex);
		}

		return writer.toString();
	}

	/**
	 * Evaluates a template given as text (such as a localised message) with the given
	 * properties as its variables.
	 * 
	 * @param context the template variables
	 * @param template the template text
	 * @return the evaluated text
	 * @throws TemplateException if the template can not be evaluated
	 */
	public String evaluate(OPAExtendedProperties context, String template) {
		
		VelocityContext velocityContext = new VelocityContext();
		for (Iterator<?> keys = context.getKeys(); keys.hasNext();) {
			String key = (String) keys.next();
			velocityContext.put(key, context.get(key));
		}
		
		StringWriter writer = new StringWriter();
		
		try {
			
			this.engine.evaluate(velocityContext, writer, TemplatingEngine.class.getName(), template);
			
		} catch (Exception ex) {
			
			throw new TemplateException(ex.getMessage(), ex);
		}
		
		return writer.toString();
	}
}
