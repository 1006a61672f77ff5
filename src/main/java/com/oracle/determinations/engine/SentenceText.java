package com.oracle.determinations.engine;

import com.oracle.determinations.engine.local.language.LanguageBasedSubstitutionInterface;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class encapsulates the text used to construct lines in reports.
 *
 */
public final class SentenceText implements LocalizedText, Serializable {
    
    // ==========================================================
    // INSTANCE VARIABLES
    // ==========================================================
    
    private final SentenceValuePhrases[][] m_ValueSentences;
    private final SentenceBooleanPhrases[][] m_BooleanSentences;
    private final SentenceRelationshipPhrases[][] m_RelationshipSentences;
    
    private String m_LanguageLocale;
    // language specific support
    private LanguageBasedSubstitutionInterface m_LanguageBasedSubstitution;
    
    // Localized representations of boolean values.
    private String m_TrueValue = "true";
    private String m_FalseValue = "false";
    
    // Localized representations of gender values
    private String m_MaleValue = "Male";
    private String m_FemaleValue = "Female";
    
    /**
     * Default values for uncertain and unknown.
     */
    private String m_UncertainValue = "uncertain";
    private String m_UnknownValue = "unknown";
    
    // Hash table containing a mapping between event IDs and the event text.
    private Hashtable m_EventText = new Hashtable();
    
    // Hash table containing a mapping between byte representations of identifiers
    // in the core data model (ie. "Integer", "String, etc.) and the text representations
    // of the "uncertain" value.
    private Hashtable m_UncertainForType = new Hashtable();
    
    // Similar to m_UncertainForType but for the "unknown" state.
    private Hashtable m_UnknownForType = new Hashtable();
    
    
    /**
     * A mapping between attribute ids and validation messages
     */
    private Hashtable m_UserValidationMessage = new Hashtable();
    
    /**
     * Changing this value makes instances serialized under the current value fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 3711103114235807327L;
    
    /**
     * Create a new sentence text from a number of phrases indexed by the entity
     * and attribute to which they refer.
     *
     * @param rulebase instance
     */
    public SentenceText( Rulebase rulebase ) {
        // Each entity's row is stored at the entity's own slot, not at its list position. Slots
        // must therefore be distinct and lie in 0 to getEntityCount() - 1, or this throws
        // ArrayIndexOutOfBoundsException or leaves a row null. Every attribute and relationship
        // slot must also stay below the count used to size its row, or later lookups throw.
        int maxEntity = rulebase.getEntityCount();
        m_ValueSentences = new SentenceValuePhrases[maxEntity][];
        m_BooleanSentences = new SentenceBooleanPhrases[maxEntity][];
        m_RelationshipSentences = new SentenceRelationshipPhrases[maxEntity][];
        List entities = rulebase.getEntities();
        for ( int ii=0; ii < maxEntity; ii++ ) {
            Entity entity =// fetch from index positon
                    (Entity)entities.get(ii);
            int entityIdx = entity.getSlot();
            m_BooleanSentences[entityIdx] = new SentenceBooleanPhrases[entity.getBooleanCount()];
            m_ValueSentences[entityIdx] = new SentenceValuePhrases[entity.getValueCount()];
            m_RelationshipSentences[entityIdx] = new SentenceRelationshipPhrases[entity.getRelationshipCount()];
        }
    }
    
    /**
     * Set the locale for this language.
     *
     * @param languageLocale the language locale string
     */
    protected void setLanguageLocale( String languageLocale ) {
        m_LanguageLocale = languageLocale;
        if ( languageLocale != null ) {
            try {
                // The locale selects the implementation class by name, with hyphens turned into
                // underscores so that it forms a valid package segment. For example, "en-US" is
                // looked up in the package segment "en_US". The class is initialised on load,
                // needs a public no-argument constructor and must implement
                // LanguageBasedSubstitutionInterface.
                Class lang = Class.forName( "com.oracle.determinations.engine.local.language."//NOI18N
                        + languageLocale.replace( '-', '_' ) + ".LanguageBasedSubstitution"//NOI18N
                        , true, getClass().getClassLoader() );
                m_LanguageBasedSubstitution = ( LanguageBasedSubstitutionInterface )lang.newInstance();
            } catch ( Exception e ) {
                m_LanguageBasedSubstitution = null;
            }
        } else {
            // A null locale also clears any handler chosen by an earlier call.
            m_LanguageBasedSubstitution = null;
        }
    }
    
    /**
     * Add a set of phrases for the supplied attribute.  Phrases are only added if there
     * is not an existing set for that particular attribute.
     *
     * @param attr the attribute for which we are adding a set of phrases
     * @param phrase the phrases to associate
     */
    protected void addPhrases( Attribute attr, SentenceBooleanPhrases phrase ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        // Value type 1 is treated as boolean throughout this class. The first phrase set stored
        // for a slot is kept and later ones are ignored without error.
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                m_BooleanSentences[entityIdx][slotIdx] = phrase;
            }
        } else {
            throw new IllegalArgumentException( "Cannot set boolean phrases on non-boolean attribute" );//NOI18N
        }
    }
    
    /**
     * Add a set of phrases for the supplied attribute.  Phrases are only added if there
     * is not an existing set for that particular attribute.
     *
     * @param attr the attribute for which we are adding a set of phrases
     * @param phrase the phrases to associate
     */
    protected void addPhrases( Attribute attr, SentenceValuePhrases phrase ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        // Every type other than 1 shares the value-phrase table; as with boolean phrases, the
        // first set stored for a slot wins.
        if ( attr.getValueType() != AttributeType.BOOLEAN ) {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                m_ValueSentences[entityIdx][slotIdx] = phrase;
            }
        } else {
            throw new IllegalArgumentException( "Cannot set value phrases on boolean attribute" );//NOI18N
        }
    }
    
    /**
     * Set the phrases for the supplied relationship, replacing any existing set.
     *
     * @param relationship the relationship for which we are adding a set of phrases
     * @param phrases the phrases to associate
     */
    protected void addPhrases( Relationship relationship, SentenceRelationshipPhrases phrases ) {
        int entityIdx = relationship.getSourceEntity().getSlot();
        // Unlike the attribute overloads, this overwrites, so the last set added for a
        // relationship is the one used.
        m_RelationshipSentences[entityIdx][relationship.getSlotInEntity()] = phrases;
    }
    
    /**
     * Get the language locale used to access these sentences
     *
     * @return the language locale string
     */
    public String getLanguageLocale() {
        return m_LanguageLocale;
    }

    /**
     * The language tag of this text (same as getLanguageLocale), e.g. "en-US".
     */
    public String getLanguage() {
        return m_LanguageLocale;
    }
    
    /**
     * Get the base text representation of this attribute.
     *
     * @param attr
     *
     * @return the base text for this attribute
     */
    public String getBaseText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            // A slot with no phrases yields null rather than an exception; the other
            // attribute-only getters follow the same rule.
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            return m_BooleanSentences[entityIdx][slotIdx].getBasic();
        } else  {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            return m_ValueSentences[entityIdx][slotIdx].getBasic();
        }
    }
    
    /**
     * Returns the base text; no substitution is applied.
     *
     */
    public String getSubstitutedBaseText(Attribute attr) {
        // Both overloads return the raw base text, and the instance argument is not used.
        return getBaseText(attr);
    }
    
    // returns the base text; no substitution is applied
    public String getSubstitutedBaseText(Attribute attr,
            EntityInstance instance) {
        return getBaseText(attr);
    }
    /**
     * Get the positive text representation of this attribute, used to answer a
     * question with a yes.
     *
     * @param attr
     *
     * @return the positive text for this attribute
     */
    public String getPositiveText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            return m_BooleanSentences[entityIdx][slotIdx].getPositive();
        } else  {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            return m_ValueSentences[entityIdx][slotIdx].getPositive();
        }
    }
    
    /**
     * Gets a positive text string with Substitution tags replaced by the appropriate substitution
     * based on the supplied attributes entity.
     *
     * @param attr The Local attribute for which the text is required
     * @return A positive text string with substitutions applied
     */
    public String getSubstitutedPositiveText( Attribute attr ) {
        
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        // The chosen text goes to the language handler with the POSITIVE form and the entity when
        // a handler exists. Otherwise it goes to SubstitutionUtils with the entity and this locale
        // string.
        String positiveText = null;
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            positiveText = m_BooleanSentences[entityIdx][slotIdx].getPositive();
        } else  {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            positiveText = m_ValueSentences[entityIdx][slotIdx].getPositive();
        }
        
        // language specific support
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText(
                com.oracle.determinations.engine.SentenceForm.POSITIVE, positiveText, attr.getEntity() )
        : SubstitutionUtils.getSubstitutedText( positiveText, attr.getEntity(), getLanguageLocale() );
    }
    
    /**
     * Unlike the attribute-only overload, a missing phrase set does not return early. A null text
     * is passed on to the substitution step, which works from the instance's data rather than the
     * entity, after the second-person lookup.
     */
    public String getSubstitutedPositiveText( Attribute attr, EntityInstance instance ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        String positiveText = null;
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            SentenceBooleanPhrases p = getBooleanPhrases(m_BooleanSentences[entityIdx][slotIdx], instance);
            if (p != null) {
                positiveText =p.getPositive();
            }
            
            
        } else  {
            SentenceValuePhrases p = getValuePhrases(m_ValueSentences[entityIdx][slotIdx], instance);
            if (p!=null) {
                positiveText = p.getPositive();
            }
        }
        
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText(
                com.oracle.determinations.engine.SentenceForm.POSITIVE, positiveText, instance)
                : SubstitutionUtils.getSubstitutedText( positiveText, instance );
    }
    
    /**
     * Get the negative text representation of this attribute, used to answer a
     * question with a no.
     *
     * @param attr
     *
     * @return the negative text for this attribute
     */
    public String getNegativeText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            return m_BooleanSentences[entityIdx][slotIdx].getNegative();
        } else  {
            // Only boolean attributes have a negative form, so value attributes throw here instead
            // of returning null.
            throw new IllegalArgumentException( "Cannot get negative text value for non-statement type" );//NOI18N
        }
    }
    
    /**
     * Gets a negative text string with substitution tags replaced by the appropriate substitution
     * based on the supplied attributes entity.
     *
     * @param attr The local attribute for which the text is required.
     *
     * @return A negative text string with substitutions applied.
     */
    public String getSubstitutedNegativeText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            String negativeText = m_BooleanSentences[entityIdx][slotIdx].getNegative();
            return ( m_LanguageBasedSubstitution != null )
            ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.NEGATIVE, negativeText, attr.getEntity() )
            : SubstitutionUtils.getSubstitutedText( negativeText, attr.getEntity(), getLanguageLocale() );
        } else  {
            throw new IllegalArgumentException( "Cannot get negative text value for non-statement type" );//NOI18N
        }
    }
    
    public String getSubstitutedNegativeText( Attribute attr, EntityInstance instance) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            SentenceBooleanPhrases p = getBooleanPhrases(m_BooleanSentences[entityIdx][slotIdx], instance);
            String negativeText = null;
            if (p!= null) {
                negativeText = p.getNegative();
            }
            return ( m_LanguageBasedSubstitution != null )
            ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.NEGATIVE, negativeText, instance )
            : SubstitutionUtils.getSubstitutedText( negativeText, instance );
        } else {
            throw new IllegalArgumentException( "Cannot get negative text value for non-statement type" );//NOI18N
        }
    }
    
    /**
     * Get the question text representation of this attribute.
     *
     * @param attr
     *
     * @return the question text for this attribute
     */
    public String getQuestionText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            return m_BooleanSentences[entityIdx][slotIdx].getQuestion();
        } else  {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            return m_ValueSentences[entityIdx][slotIdx].getQuestion();
        }
    }
    
    /**
     * Gets a question text string with substitution tags replaced by the appropriate substitution
     * based on the supplied attributes entity.
     *
     * @param attr The local attribute for which the text is required.
     *
     * @return A question text string with substitutions applied.
     */
    public String getSubstitutedQuestionText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        String questionText = null;
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            questionText = m_BooleanSentences[entityIdx][slotIdx].getQuestion();
        } else  {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            questionText = m_ValueSentences[entityIdx][slotIdx].getQuestion();
        }
        
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.QUESTION, questionText, attr.getEntity() )
        : SubstitutionUtils.getSubstitutedText( questionText, attr.getEntity(), this.getLanguageLocale() );
    }
    
    // support for second person
    private SentenceValuePhrases getValuePhrases(SentenceValuePhrases vp, EntityInstance entityInstance) {
        
        // Each key of the second-person map names an attribute, and its value is the alternative
        // phrase set to use when that attribute marks someone as second person. Keys are tried in
        // the map's iteration order. For each key, the given instance is checked first and then
        // each containing instance in turn, so the first match wins and later keys are not
        // examined.
        if (vp != null) {
            Map m  = vp.getSecondPersonText();
            if (!m.isEmpty()) {
                Set s = m.entrySet();
                Iterator i = s.iterator();
                while (i.hasNext()) {
                    Map.Entry entry = (Map.Entry)i.next();
                    String secondPersonAttributeName = (String)entry.getKey();
                    EntityInstance currentEntityInstance = entityInstance;
                    while (currentEntityInstance != null) {
                        Entity entity = currentEntityInstance.getEntity();
                        // An entity without the named attribute is not an error; the search simply
                        // moves up to the containing instance.
                        Attribute secondPersonAttribute = entity.getLocalAttribute(secondPersonAttributeName);
                        if (secondPersonAttribute!=null) {
                            PersonType secondPersonType = secondPersonAttribute.getPersonType(currentEntityInstance);
                            if (secondPersonType == PersonType.SECOND_PERSON) {
                                // got a second person phrase so override the values
                                vp = (SentenceValuePhrases)entry.getValue();
                                return vp;
                            }
                        }
                        currentEntityInstance  = currentEntityInstance.getContainingEntityInstance();
                    }
                    
                }
            }
            
        }
        // With no phrases, an empty map, a null instance or no second-person match, the phrases
        // passed in are returned unchanged, and that may be null.
        return vp;
    }
    
    // support for second person
    private SentenceBooleanPhrases getBooleanPhrases(SentenceBooleanPhrases vp, EntityInstance entityInstance) {
        
        // Same search as getValuePhrases, applied to boolean phrase sets.
        if (vp != null) {
            Map m  = vp.getSecondPersonText();
            if (!m.isEmpty()) {
                Set s = m.entrySet();
                Iterator i = s.iterator();
                while (i.hasNext()) {
                    Map.Entry entry = (Map.Entry)i.next();
                    String secondPersonAttributeName = (String)entry.getKey();
                    EntityInstance currentEntityInstance = entityInstance;
                    while (currentEntityInstance != null) {
                        Entity entity = currentEntityInstance.getEntity();
                        Attribute secondPersonAttribute = entity.getLocalAttribute(secondPersonAttributeName);
                        if (secondPersonAttribute!=null) {
                            PersonType secondPersonType = secondPersonAttribute.getPersonType(currentEntityInstance);
                            if (secondPersonType == PersonType.SECOND_PERSON) {
                                // got a second person phrase so override the values
                                vp = (SentenceBooleanPhrases)entry.getValue();
                                return vp;
                            }
                        }
                        currentEntityInstance  = currentEntityInstance.getContainingEntityInstance();
                    }
                    
                }
            }
            
        }
        return vp;
    }
    
    /**
     * Gets a question text string with substitution tags replaced by the appropriate substitution
     * based on the supplied attributes entity using the indicated entity instance data.
     *
     * @param attr The local attribute for which the text is required.
     * @param instance
     *
     * @return A question text string with substitutions applied.
     */
    public String getSubstitutedQuestionText( Attribute attr, EntityInstance instance ) {
        
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        String questionText = null;
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            SentenceBooleanPhrases p = getBooleanPhrases(m_BooleanSentences[entityIdx][slotIdx], instance);
            if (p!= null) {
                questionText = p.getQuestion();
            }
            
        } else  {
            SentenceValuePhrases p = getValuePhrases(m_ValueSentences[entityIdx][slotIdx], instance);
            if (p != null) {
                questionText = p.getQuestion();
            }
        }
        
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.QUESTION, questionText, instance )
        : SubstitutionUtils.getSubstitutedText( questionText, instance );
    }
    
    /**
     * Get the uncertain text representation of this attribute - this is only settable
     * for boolean attributes.
     *
     * @param attr
     *
     * @return the uncertain text for this attribute
     */
    public String getUncertainText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            return m_BooleanSentences[entityIdx][slotIdx].getUncertain();
        } else  {
            // Only boolean attributes are accepted here, although getSubstitutedUncertainText also
            // reads uncertain text from value phrases.
            throw new IllegalArgumentException( "Cannot get uncertain text value for non-statement type" );//NOI18N
        }
    }
    
    /**
     * Gets a uncertain text string with substitution tags replaced by the appropriate substitution
     * based on the supplied attributes entity.
     *
     * @param attr The local attribute for which the text is required.
     *
     * @return A uncertain text string with substitutions applied.
     */
    public String getSubstitutedUncertainText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        String uncertainText = null;
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            uncertainText = m_BooleanSentences[entityIdx][slotIdx].getUncertain();
        } else  {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            uncertainText = m_ValueSentences[entityIdx][slotIdx].getUncertain();
        }
        
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.UNCERTAIN, uncertainText, attr.getEntity() )
        : SubstitutionUtils.getSubstitutedText( uncertainText, attr.getEntity(), getLanguageLocale() );
    }
    
    public String getSubstitutedUncertainText( Attribute attr, EntityInstance instance) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        String uncertainText = null;
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            SentenceBooleanPhrases p = getBooleanPhrases(m_BooleanSentences[entityIdx][slotIdx], instance);
            if (p != null) {
                uncertainText = p.getUncertain();
            }
        } else  {
            SentenceValuePhrases p = getValuePhrases(m_ValueSentences[entityIdx][slotIdx], instance);
            if (p != null) {
                uncertainText = p.getUncertain();
            }
        }
        
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.UNCERTAIN, uncertainText, instance )
        : SubstitutionUtils.getSubstitutedText( uncertainText, instance );
    }
    
    /**
     * Gets an unknown text string with substitution tags replaced by the appropriate substitution
     * based on the supplied attributes entity.
     *
     * @param attr The local attribute for which the text is required.
     *
     * @return An unknown text string with substitutions applied.
     */
    public String getSubstitutedUnknownText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        String uncertainText = null;
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            uncertainText = m_BooleanSentences[entityIdx][slotIdx].getQuestion();
        } else  {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            uncertainText = m_ValueSentences[entityIdx][slotIdx].getUnknown();
        }
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.UNKNOWN, uncertainText, attr.getEntity() )
        : SubstitutionUtils.getSubstitutedText( uncertainText, attr.getEntity(), getLanguageLocale() );
    }
    
    public String getSubstitutedUnknownText( Attribute attr, EntityInstance instance ) {
        
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        String uncertainText = null;
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            SentenceBooleanPhrases p = getBooleanPhrases(m_BooleanSentences[entityIdx][slotIdx], instance);
            if (p != null) {
                uncertainText = p.getQuestion();
            }
        } else  {
            SentenceValuePhrases p = getValuePhrases(m_ValueSentences[entityIdx][slotIdx], instance);
            if (p != null) {
                uncertainText = p.getUnknown();
            }
        }
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.UNKNOWN, uncertainText, instance )
        : SubstitutionUtils.getSubstitutedText( uncertainText, instance );
    }
    
    /**
     * Get the phrase text representation of this attribute.
     *
     * @param attr
     *
     * @return the phrase text for this attribute
     */
    public String getPhraseText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            // Boolean attributes keep no separate phrase form, so their positive text is returned
            // as the phrase.
            return m_BooleanSentences[entityIdx][slotIdx].getPositive();
        } else  {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            return m_ValueSentences[entityIdx][slotIdx].getText();
        }
    }
    
    /**
     * Gets an attribute phrase text string with substitution tags replaced by the appropriate substitution
     * based on the supplied attributes entity.
     *
     * @param attr The local attribute for which the text is required.
     *
     * @return A phrase text string with substitutions applied.
     */
    public String getSubstitutedPhraseText( Attribute attr ) {
        int entityIdx = attr.getLocalEntity().getSlot();
        int slotIdx = attr.getSlot();
        String phraseText = null;
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            if ( m_BooleanSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            phraseText = m_BooleanSentences[entityIdx][slotIdx].getPositive();
        } else  {
            if ( m_ValueSentences[entityIdx][slotIdx] == null ) {
                return null;
            }
            phraseText = m_ValueSentences[entityIdx][slotIdx].getText();
        }
        
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.POSITIVE, phraseText, attr.getEntity() )
        : SubstitutionUtils.getSubstitutedText( phraseText, attr.getEntity(), getLanguageLocale() );
    }
    
    /**
     * Gets an relationship phrase text string with substitution tags replaced by the appropriate substitution
     * based on the supplied relationship entity.
     *
     * @param relationship The local relationship for which the text is required.
     *
     * @return A phrase text string with substitutions applied.
     */
    public String getSubstitutedPhraseText( Relationship relationship ) {
        int entityIdx = relationship.getSourceEntity().getSlot();
        int slotIdx = relationship.getSlotInEntity();
        
        if ( m_RelationshipSentences[entityIdx][slotIdx] == null ) {
            return null;
        }
        
        String phraseText = m_RelationshipSentences[entityIdx][slotIdx].getText();
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.POSITIVE, phraseText, relationship.getSourceEntity() )
        : SubstitutionUtils.getSubstitutedText( phraseText, relationship.getSourceEntity(), getLanguageLocale() );
    }
    
    /**
     * Gets an attribute phrase text string with substitution tags replaced by the appropriate substitution
     * based on the supplied attributes entity using the data found in an entity instance.
     *
     * @param attr The local attribute for which the text is required.
     * @param instance The entity instance from which the data values are derived.
     * @return A phrase text string with substitutions applied.
     */
    public String getSubstitutedPhraseText( Attribute attr, EntityInstance instance ) {
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            String positive = getSubstitutedPositiveText( attr, instance );
            // Temporal boolean values get their formatted value in brackets right after the
            // positive text, the same shape as code 4 in getSubstitutedCurrentText.
            if ( attr.getValue( instance ) instanceof TemporalValue ) {
                positive += '(' + attr.getFormattedValue( instance ) + ')';
            }
            return positive;
        } else {
            int entityIdx = attr.getLocalEntity().getSlot();
            int slotIdx = attr.getSlot();
            SentenceValuePhrases p = getValuePhrases(m_ValueSentences[entityIdx][slotIdx], instance);
            String phraseText = null;
            if ( p!= null) {
                phraseText = p.getText();
            }
            return ( m_LanguageBasedSubstitution != null )
            ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.POSITIVE, phraseText, instance )
            : SubstitutionUtils.getSubstitutedText( phraseText, instance );
        }
    }
    
    /**
     * Gets a relationship phrase text string with substitution tags replaced by the appropriate substitution
     * using the data found in an entity instance.
     *
     * @param relationship The local relationship for which the text is required.
     * @param instance The entity instance from which the data values are derived.
     *
     * @return A phrase text string with substitutions applied.
     */
    public String getSubstitutedPhraseText( Relationship relationship, EntityInstance instance ) {
        // Relationship phrases have no second-person variants, so the stored set is used as it is.
        // The instance only supplies data for substitution.
        int entityIdx = relationship.getSourceEntity().getSlot();
        int slotIdx = relationship.getSlotInEntity();
        SentenceRelationshipPhrases p = m_RelationshipSentences[entityIdx][slotIdx];
        String phraseText = null;
        if ( p!= null) {
            phraseText = p.getText();
        }
        return ( m_LanguageBasedSubstitution != null )
        ? m_LanguageBasedSubstitution.getSubstitutedText( com.oracle.determinations.engine.SentenceForm.POSITIVE, phraseText, instance )
        : SubstitutionUtils.getSubstitutedText( phraseText, instance );
    }
    
    /**
     * Gets a substituted text string based on the current value of an attribute in the supplied
     * entity instance.
     *
     * @param attr The local attribute for which the text is required.
     * @param instance The entity instance from which the data values are derived.
     * @return The current representation of the supplied attribute as a string.
     */
    public String getSubstitutedCurrentText( Attribute attr, EntityInstance instance ) {
        if ( attr.getValueType() == AttributeType.BOOLEAN ) {
            byte value = instance.getBooleanByteValue( attr.getSlot() );
            // The boolean state is read as a byte code. 0 gives the question, 1 the positive text,
            // 2 the negative text and 3 the uncertain text. 4 gives the positive text followed
            // directly by the formatted value in brackets with no space, so "X" and "Y" give
            // "X(Y)". Any other code throws.
            switch ( value ) {
                case OPABooleanValue.FALSE:
                    return getSubstitutedNegativeText( attr, instance );
                    
                case OPABooleanValue.TRUE:
                    return getSubstitutedPositiveText( attr, instance );
                    
                case OPABooleanValue.UNCERTAIN:
                    return getSubstitutedUncertainText( attr, instance );
                    
                case OPABooleanValue.UNKNOWN:
                    return getSubstitutedQuestionText( attr, instance );
                    
                case OPABooleanValue.TEMPORAL:
                    return getSubstitutedPositiveText( attr, instance ) + '(' + attr.getFormattedValue( instance ) + ')';
                    
                default:
                    throw new IllegalStateException( "Unknown boolean value encountered" );//NOI18N
            }
        } else {
            // Unknown is tested before uncertain, so a value that reports both gets the unknown
            // text. Only a value that is neither gets the positive text.
            instance.getNonBooleanValue( attr.getSlot() );
            // evaluate the unknown/uncertain state
            if ( attr.isUnknown( instance ) ) {
                return getSubstitutedUnknownText( attr, instance );
            } else if ( attr.isUncertain( instance ) ) {
                return getSubstitutedUncertainText( attr, instance );
            } else {
                return getSubstitutedPositiveText( attr, instance );
            }
        }
    }
    
    /**
     * Get the localized text for true.
     *
     * @return the true text
     */
    public String getTrue() {
        return m_TrueValue;
    }
    
    /**
     * Get the localized text for false.
     *
     * @return the false text
     */
    public String getFalse() {
        return m_FalseValue;
    }
    
    /**
     * Get the localized text for male.
     *
     * @return the male text
     */
    public String getMale() {
        return m_MaleValue;
    }
    
    /**
     * Get the localized text for female.
     *
     * @return the female text
     */
    public String getFemale() {
        return m_FemaleValue;
    }
    
    /**
     * Get the localized text for uncertain.
     *
     * @param type
     *
     * @return the uncertain text
     */
    public String getUncertain( byte type ) {
        // Keys are boxed as Integer both here and in setUncertainForType, and a lookup with a Byte
        // key would never match. A type with no entry gets the default uncertain text.
        String uncertain = (String)m_UncertainForType.get( new Integer( type ));
        if ( uncertain != null ) {
            return uncertain;
        }
        return m_UncertainValue;
    }
    
    /**
     * Get the localized text for unknown.
     *
     * @param type
     *
     * @return the unknown text
     */
    public String getUnknown( byte type ) {
        // Same Integer keying as getUncertain; a type with no entry gets the default unknown text.
        String unknown = (String)m_UnknownForType.get( new Integer( type ));
        if ( unknown != null ) {
            return unknown;
        }
        return m_UnknownValue;
    }
    
    /**
     * Get the localized text for the event with the supplied id.
     *
     * @param rulebaseEventText the unlocalized event id
     *
     * @return the localized event text
     */
    public String getEventText( String rulebaseEventText ) {
        // An event id with no translation is returned as it stands, so callers get text for any
        // non-null id. A null id makes Hashtable throw NullPointerException.
        String eventText = (String)m_EventText.get( rulebaseEventText );
        if ( eventText != null ) {
            return eventText;
        }
        return rulebaseEventText;
    }
    
    /**
     * Set the localized text for true.
     *
     * @param trueValue the true text
     */
    public void setTrue( String trueValue ) {
        m_TrueValue = trueValue;
    }
    
    /**
     * Set the localized text for false.
     *
     * @param falseValue the false text
     */
    public void setFalse( String falseValue ) {
        m_FalseValue = falseValue;
    }
    
    /**
     * Set the localized text for male.
     *
     * @param maleValue the male text
     */
    public void setMale( String maleValue ) {
        m_MaleValue = maleValue;
    }
    
    /**
     * Set the localized text for female.
     *
     * @param femaleValue the female text
     */
    public void setFemale( String femaleValue ) {
        m_FemaleValue = femaleValue;
    }
    
    /**
     * Set the default uncertain value for all phrases.
     *
     * @param uncertainValue
     */
    public void setDefaultUncertain( String uncertainValue ) {
        m_UncertainValue = uncertainValue;
    }
    
    /**
     * Set the default unknown value for all phrases.
     *
     * @param unknownValue
     */
    public void setDefaultUnknown( String unknownValue ) {
        m_UnknownValue = unknownValue;
    }
    
    /**
     * Set the localized text for uncertain for a particular type.
     *
     * @param type
     * @param uncertainValue
     */
    public void setUncertainForType( byte type, String uncertainValue ) {
        // A null value throws NullPointerException, and a second call for the same type replaces
        // the first text.
        m_UncertainForType.put( new Integer( type ), uncertainValue );
    }
    
    /**
     * Set the localized text for unknown for a particular type.
     *
     * @param type
     * @param unknownValue
     */
    public void setUnknownForType( byte type, String unknownValue ) {
        // Same rules as setUncertainForType: null is rejected and the latest text for a type wins.
        m_UnknownForType.put( new Integer( type ), unknownValue );
    }
    
    /**
     * Set the localized text for the event with the supplied id.
     *
     * @param rulebaseEventText the unlocalized event id
     * @param localisedEventText
     */
    public void setEventText( String rulebaseEventText, String localisedEventText ) {
        // Hashtable rejects null keys and values, so both arguments must be non-null. A later call
        // for the same id replaces the earlier text. Because null is never stored, a null from get
        // in getEventText always means no entry.
        m_EventText.put( rulebaseEventText, localisedEventText );
    }

    /**
     * Retrieves the localised user validation message given the attribute id
     * @param attributeId
     */
    public String getUserValidationMessage(String attributeId) {
        // Returns null when no message has been set for the id; a null id throws
        // NullPointerException.
        return (String)m_UserValidationMessage.get(attributeId);
    }

    /**
     * Sets the localised user validation message for the attribute id
     * @param attributeId
     * @param message
     */
    public void setUserValidationMessage(String attributeId, String message) {
        // Both arguments must be non-null because Hashtable rejects null, and a new message
        // replaces any earlier one for the same id.
        m_UserValidationMessage.put(attributeId, message);
    }
}
