package com.oracle.determinations.engine;

/**
 * File filters over the names in a policy model container.
 */
public final class FilesContainerFilters
{
    private FilesContainerFilters()
    {
    }

    /**
     * Screen files: the ".exs" files of the model.
     */
    public static FilesContainer.FileFilter screenFilter()
    {
        return extensionFilter(".exs");
    }

    /**
     * Sentence text files: "rulebase.stxt" and "rulebase.&lt;locale&gt;.stxt".
     */
    public static FilesContainer.FileFilter stxtFilter()
    {
        return extensionFilter(RulebaseLoader.SENTENCE_TEXT_EXTENSION);
    }

    private static FilesContainer.FileFilter extensionFilter(final String extension)
    {
        return new FilesContainer.FileFilter()
        {
            public boolean accept(String name)
            {
                return name.toLowerCase().endsWith(extension);
            }
        };
    }
}
