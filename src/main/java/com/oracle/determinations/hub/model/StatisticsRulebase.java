/*
 * Extracts the list of interview screens from a packaged rulebase for use in statistics. parse
 * wraps the byte array in a zip-backed FilesContainer. When the container holds rulebase.exs,
 * parseScreenTemplates walks that XML and turns each screen element into a SessionScreenTemplate
 * numbered by its position.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatisticsRulebase
{

    private static final Logger LOGGER = LogManager.getLogger(StatisticsRulebase.class);

    private static final String SCREENS_FILE_NAME = "rulebase.exs";

    private final String name;

    private final List<SessionScreenTemplate> screenTemplates;

    private StatisticsRulebase(final String name, final List<SessionScreenTemplate> screenTemplates)
    {
        this.name = name;
        this.screenTemplates = screenTemplates;
    }

    public String getName()
    {
        return name;
    }

    public List<SessionScreenTemplate> getScreenTemplates()
    {
        return screenTemplates;
    }

    public static final StatisticsRulebase parse(final String name, final byte[] rulebaseData)
    {

        LOGGER.debug("Parsing rulebase data for statistics information");

        final List<SessionScreenTemplate> screenTemplates = new ArrayList<>();

        // Instantiate a files container for the provided rulebase data
        final FilesContainer container = new FilesContainerWithZip(rulebaseData);

        // A rulebase without the screens file still parses, giving an instance with an empty
        // template list.
        if (container.hasFile(SCREENS_FILE_NAME))
        {
            screenTemplates.addAll(parseScreenTemplates(container));
        }

        return new StatisticsRulebase(name, screenTemplates);
    }

    /**
     * Reads the screen elements nested in interactive-components and screen-set, two elements that
     * the walker is told are required.
     */
    private static final List<SessionScreenTemplate> parseScreenTemplates(final FilesContainer container)
    {

        LOGGER.debug("Parsing screen templates for statistics information");

        final List<SessionScreenTemplate> result = new ArrayList<>();

        InputStream inputStream = null;
        // Declared outside the try so the finally block can close the walker even when parsing
        // throws partway through.
        XMLWalker xw = null;

        try
        {

            inputStream = container.getFileStream(SCREENS_FILE_NAME);

            // Instantiate XML walker
            xw = new XMLWalker(inputStream);

            // Enter interactive components element
            xw.enterRequiredElement("interactive-components");

            // Enter screens element
            xw.enterRequiredElement("screen-set");

            // Enter each screen element
            while (xw.enterElement("screen"))
            {

                // Read screen id
                final String id = xw.getAttribute("id");

                // Read screen title
                final String title = xw.getAttribute("title");

                // Read screen action
                final String action = xw.getAttribute("action");

                // The index is the list size before adding, so screens are numbered from zero in
                // document order: the first screen gets 0, the third gets 2.
                final SessionScreenTemplate screenTemplate = new SessionScreenTemplate(id, title, SessionScreenActionType.fromString(action),
                        result.size());

                result.add(screenTemplate);

                // Skip inner XML content
                xw.skip();

                // Leave element
                xw.leaveElement();
            }
        }
        finally
        {
            // Close the XML walker
            if (xw != null)
            {
                xw.close();
            }

        }

        return result;
    }

}
