package com.oracle.determinations.connector.core.mapping;

/**
 * The direction of an adapter mapping: data read into the interview (Input), written back from it
 * (Output), or the entities that identify the user (Identity, IdentityOutput). The text is the
 * mapping-context value of the mapping file.
 */
public enum MappingType
{
    INPUT("Input"),
    OUTPUT("Output"),
    IDENTITY("Identity"),
    IDENTITY_OUTPUT("IdentityOutput"),
    QUERY("Query");

    private final String text;

    MappingType(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    /**
     * The type whose text is the given one (case-sensitive); an unknown text throws
     * IllegalArgumentException.
     */
    public static MappingType fromString(String text)
    {
        for (MappingType type : values())
        {
            if (type.text.equals(text))
                return type;
        }
        throw new IllegalArgumentException("Unknown mapping type: " + text);
    }

    @Override
    public String toString()
    {
        return text;
    }
}
