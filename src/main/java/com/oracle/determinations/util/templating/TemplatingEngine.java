package com.oracle.determinations.util.templating;

import java.io.IOException;
import java.io.Writer;

public class TemplatingEngine {
	private final TemplateCache m_Cache;
	
	
	//
	// ----- INSTANTIATION -----
	//
	
	public TemplatingEngine(String baseTemplateDir) {
		// Caches templates and loads them from the classpath by default.
		this(baseTemplateDir, true, true);
	}
	
	public TemplatingEngine(String baseTemplateDir, boolean cacheTemplates, boolean loadFromClasspath) {
		m_Cache = new TemplateCache(baseTemplateDir, Boolean.valueOf(cacheTemplates), loadFromClasspath);
	}
	
	
	//
	// ----- METHODS -----
	//
	
	public String merge(String templateName, TemplateContext context) {
		// A template that cannot be found, read or parsed throws TemplateInvalidException, and so
		// does a failed write; any other exception from applying the template propagates.
		try {
			context.setCache(m_Cache);
			Template template = m_Cache.getTemplate(templateName);
			return template.apply(context).toString();
		} catch (IOException e) {
			throw new TemplateInvalidException(e);
		}
	}
	
	public boolean merge(String templateName, TemplateContext context, Writer writer) {
		try {
			context.setCache(m_Cache);
			Template template = m_Cache.getTemplate(templateName);
			return template.apply(context, writer);
		} catch (Exception e) {
			return false;
		}
	}
}
