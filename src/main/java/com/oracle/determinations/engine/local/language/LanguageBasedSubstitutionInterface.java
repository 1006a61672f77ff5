package com.oracle.determinations.engine.local.language;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;

/**
 * Base for all substitution interfaces for attributes qualified
 * with languages.
 */
public interface LanguageBasedSubstitutionInterface
{
    /**
     * An Entity overload resolves placeholders to attribute text; an EntityInstance overload
     * resolves them to attribute values.
     */
    public String getSubstitutedText(SentenceForm type, String text, Entity instance);
    public String getSubstitutedText(SentenceForm type, String text, EntityInstance instance);
}
