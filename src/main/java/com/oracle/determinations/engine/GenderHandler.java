/*
 * Gives the gender of an entity instance, either from a fixed default or from a text attribute
 * read for each instance. It falls back to the default when the attribute is uncertain or yields
 * GENERIC. Four shared handlers without an attribute cover the constant case.
 * getDefaultGenderHandler and readResolve map a gender onto those shared objects, so constant
 * handlers can be compared by identity.
 */
package com.oracle.determinations.engine;


import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/***************************************************************************************************
 * Holds and provides access to the gender of an entity.
 * Gender can either be held as a constant value or as a text attribute on an entity.
 */
public final class GenderHandler implements Serializable
{

    /**
     * Never null. It is used whenever no attribute value applies.
     */
    private final GenderType m_DefaultGender;
    /**
     * Null for the four shared constant handlers; set only through the public constructor.
     */
    private final Attribute m_GenderAttribute;

    public static final GenderHandler MALE = new GenderHandler(GenderType.MALE);
    public static final GenderHandler FEMALE = new GenderHandler(GenderType.FEMALE);
    public static final GenderHandler NEUTER = new GenderHandler(GenderType.NEUTER);
    public static final GenderHandler GENERIC = new GenderHandler(GenderType.GENERIC);

    private static final long serialVersionUID = 8357736245373999807L;

    private GenderHandler(GenderType defaultGender)
    {
        m_DefaultGender = defaultGender;
        m_GenderAttribute = null;

        if (defaultGender == null)
            throw new NullPointerException("Default gender must not be null");
    }

    public GenderHandler(GenderType defaultGender,
                         Attribute genderAttribute)
    {
        m_DefaultGender = defaultGender;
        m_GenderAttribute = genderAttribute;

        if (defaultGender == null)
            throw new NullPointerException("Default gender must not be null");

        // Value type 2 is TEXT
        if (m_GenderAttribute.getValueType() != AttributeType.TEXT)
            throw new IllegalArgumentException("Gender attribute must be of type TEXT");
        
        // This runs only after the type check above has passed, so a rejected attribute is never
        // flagged.
        m_GenderAttribute.isGenderAttribute(true);
        
    }
    
    /**
     * Retrieve the default gender handler for the specified gender
     * @param gender
     * @return gender handler for the desired gender
     */
    public static GenderHandler getDefaultGenderHandler(GenderType gender) {
    	// Any other value, including null, maps to GENERIC.
    	if (gender == GenderType.MALE)
    		return MALE;
        if (gender == GenderType.FEMALE)
        	return FEMALE;
        if (gender == GenderType.NEUTER)
        	return NEUTER;
        return GENERIC;
    }
    
	protected boolean isSameEntity(Attribute attr)
	{
		// A constant handler accepts any attribute. Otherwise attr must belong to the very same
		// entity object as the gender attribute, compared by identity.
		return (m_GenderAttribute == null || (attr.getEntity() == m_GenderAttribute.getEntity()));
	}


    /**
     * Retrieve default gender of this GenderHandler (used when value is uncertain)
     * @return default gender (not the gender value of an entity instance!)
     */
    public GenderType getDefaultGender() {
        return m_DefaultGender;
    }

    public Attribute getGenderAttribute()
    {
        return m_GenderAttribute;
    }

    public GenderType getGenderValue(EntityInstance ei)
    {
        GenderType gender;

        if (m_GenderAttribute == null ||
            m_GenderAttribute.isUncertain(ei))
        {
            gender = m_DefaultGender;
        }
        else
        {

            // The attribute's text is turned into a GenderType. A GENERIC result then defers to
            // the default: with default FEMALE and text giving GENERIC, the result is FEMALE.
            gender = GenderType.getGender((String) m_GenderAttribute.getValue(ei));

            if (gender == GenderType.GENERIC)
                gender = m_DefaultGender;
        }

        return gender;
    }

    private Object readResolve() throws ObjectStreamException {
        // A deserialized handler without an attribute is swapped for the matching shared constant,
        // so that == comparisons against MALE, FEMALE, NEUTER and GENERIC still hold.
        if (m_GenderAttribute == null) {
            if (m_DefaultGender == GenderType.MALE)
                return MALE;
            if (m_DefaultGender == GenderType.FEMALE)
                return FEMALE;
            if (m_DefaultGender == GenderType.NEUTER)
                return NEUTER;
            if (m_DefaultGender == GenderType.GENERIC)
                return GENERIC;
            
            throw new InvalidObjectException("Unknown enumeration value deserialized");
        }
        
        // A handler with an attribute is kept as read, but it must still carry a default gender.
        if (m_DefaultGender == null)
            throw new InvalidObjectException("Unknown default gender value deserialized");

        return this;
    }

}
