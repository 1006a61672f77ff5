/*
 * Evaluates Velocity templates for the web interview using one engine, built and initialised in
 * the constructor and shared by every call. Each public method copies its input into a fresh
 * VelocityContext, then runs the private evaluate, which writes the template's output to a string.
 * mergeTemplate reads the named template's text through the application resource loader and
 * evaluates it like inline text.
 */
package com.oracle.determinations.interview.web.common.templatingengine.local;

import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;

/**
 * Templating with Velocity; templates are read through the application's resource loader.
 */
public class VelocityTemplatingEngine implements TemplatingEngine
{
    private final ApplicationResourceLoader loader;
    private final VelocityEngine velocity;

    public VelocityTemplatingEngine(ApplicationResourceLoader loader)
    {
        this.loader = loader;
        this.velocity = new VelocityEngine();
        // Discards Velocity's log output. The setting must come before init, which reads it.
        this.velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
        this.velocity.init();
    }

    @Override
    public String evaluate(OPAExtendedProperties properties, String template)
    {
        VelocityContext ctx = new VelocityContext();
        for (Enumeration<?> e = properties.keys(); e.hasMoreElements(); )
        {
            String key = e.nextElement().toString();
            Object value = properties.get(key);
            ctx.put(key, value);
            // Copies each value under a reference-friendly alias, for example
            // "static-resources-root" also becomes $static_resources_root. A key with no '-' or
            // '.' is put twice under the same name, which changes nothing.
            ctx.put(key.replace('-', '_').replace('.', '_'), value);
        }
        // Also exposes the whole property set, so templates can read keys that stay ambiguous
        // after the rename.
        ctx.put("props", properties);
        return evaluate(ctx, template);
    }

    @Override
    public String evaluateWith(Map<String, Object> context, String template)
    {
        VelocityContext ctx = new VelocityContext();
        for (Map.Entry<String, Object> entry : context.entrySet())
            ctx.put(entry.getKey(), entry.getValue());
        return evaluate(ctx, template);
    }

    @Override
    public String mergeTemplate(String templateName, OPAExtendedProperties properties)
    {
        return evaluate(properties, loader.getTemplate(templateName));
    }

    private String evaluate(VelocityContext ctx, String template)
    {
        StringWriter writer = new StringWriter();
        // "template" is the log tag Velocity uses to name this source in its error messages.
        velocity.evaluate(ctx, writer, "template", template);
        return writer.toString();
    }
}
