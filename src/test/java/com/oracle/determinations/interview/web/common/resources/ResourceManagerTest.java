/*
 * Reads messages, templates and resources from classpath test folders through a ResourceManager.
 * Messages fall back from a locale to its language, and error messages are looked up by the
 * error's class and then its superclass. Templated resources are evaluated against properties,
 * while plain ones are served unchanged. Missing paths, and paths that climb out of the resources
 * folder, are refused with MissingResourceError.
 */
package com.oracle.determinations.interview.web.common.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.templatingengine.local.VelocityTemplatingEngine;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The application's resources, templates and messages as the web interview reads them.
 */
public class ResourceManagerTest
{
    /**
     * The three arguments are the classpath folders for resources, templates and configuration, in
     * that order.
     */
    private final ClasspathResourceLoader loader =
        new ClasspathResourceLoader("webtest/resources", "webtest/templates", "webtest/configuration");
    /**
     * The templating engine uses the same loader, so templates resolve from the same folders as
     * the resources.
     */
    private final ResourceManager manager = new ResourceManager(loader, new VelocityTemplatingEngine(loader));

    @Test
    public void messagesOfALocaleOverrideTheDefaultsAndKeepCommas()
    {
        // A comma inside a message value comes back whole rather than splitting the value.
        assertEquals("Hello, world", manager.getMessageService("en-US").getMessage("greeting"));
        // "fr-CA" falls back to the language's file
        assertEquals("Bonjour", manager.getMessageService("fr-CA").getMessage("greeting"));
        // An unknown key returns the key itself, not null.
        assertEquals("no-such-key", manager.getMessageService("en-US").getMessage("no-such-key"));
    }

    @Test
    public void errorMessagesAreFoundByClassAndSuperclassAndEvaluated()
    {
        MessageService messages = manager.getMessageService("en-US");
        // The class's message pattern is evaluated with the error's own text.
        assertEquals("Problem: broken", messages.getMessage(new GenericError("broken")));
        // NoActiveSessionError has no message of its own: its superclass's is used
        assertEquals("Web problem: gone", messages.getMessage(new NoActiveSessionError("gone")));
    }

    @Test
    public void templatedResourcesAreEvaluatedAndPlainOnesServedAsIs()
    {
        OPAExtendedProperties props = new OPAExtendedProperties();
        props.put("colour", "red");
        // theme.css is templated, so its colour placeholder is filled from the properties given.
        assertTrue(manager.isResourceTemplated("theme.css"));
        assertEquals("body { color: red; }\n",
                     new String(manager.getResource(props, "theme.css").getContentAsBytes(), StandardCharsets.UTF_8));
        assertFalse(manager.isResourceTemplated("plain.txt"));
        // A plain resource read straight through the loader comes back byte for byte.
        assertArrayEquals("plain text\n".getBytes(StandardCharsets.UTF_8),
                          loader.getResource("plain.txt").getContentAsBytes());
    }

    @Test
    public void missingAndEscapingResourcesAreRefused()
    {
        OPAExtendedProperties props = new OPAExtendedProperties();
        assertThrows(MissingResourceError.class, () -> manager.getResource(props, "absent.txt"));
        // A ".." path is refused the same way as a missing file, even though it points into the
        // configuration folder.
        assertThrows(MissingResourceError.class, () -> manager.getResource(props, "../configuration/messages.properties"));
    }
}
