package com.oracle.determinations.connector.core.servicecloud.audit;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * The template engine of the service-cloud connector (audit reports): templates are read from the
 * class path. One engine is shared by the connectors a factory creates.
 */
public class VelocityEngine
{
    private final org.apache.velocity.app.VelocityEngine engine;

    public VelocityEngine()
    {
        Properties props = new Properties();
        props.setProperty("resource.loader", "class");
        props.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        props.setProperty("input.encoding", "UTF-8");
        props.setProperty("output.encoding", "UTF-8");
        engine = new org.apache.velocity.app.VelocityEngine(props);
        engine.init();
    }

    /**
     * Merges the template (a class path resource) with the given values.
     */
    public String merge(String templateName, Map<String, Object> values)
    {
        Template template = engine.getTemplate(templateName, "UTF-8");
        StringWriter out = new StringWriter();
        template.merge(new VelocityContext(values), out);
        return out.toString();
    }
}
