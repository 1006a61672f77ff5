package com.oracle.determinations.engine;


import java.io.Serializable;

/**
 * A class that represents a request for information from the user of an expert system,
 * about either an attribute or a relationship of an entity instance.
 */
public final class LocalQuestion implements Question, Serializable 
{
    // ----------------------------------------------------------------------
    // Declare member variables 
    // ----------------------------------------------------------------------


    /** The attribute for which information is needed. */
    private final Attribute   m_Attribute;


    /** The EntityInstance context for this question. */
    private final EntityInstance   m_EntityInstance;

    
    /**
     * Set only by the relationship constructor; the attribute constructors leave it null.
     */
    private final Relationship     m_Relationship;
    
    private static final long      serialVersionUID = 892440561281728295L;


    // ----------------------------------------------------------------------
    // Constructors 
    // ----------------------------------------------------------------------


    /** 
     * Constructs a question with the specified attributes.
     * 
     * @param attribute The attribute for which information is needed.
     * @param context The EntityInstance in which the attribute's substitutable text is to be substituted.
     */
    public LocalQuestion(Attribute attribute, EntityInstance context) 
    {
        m_Attribute       = attribute;
        m_EntityInstance  = context;
        m_Relationship    = null;
    }
                                                                                                                               
                                                                                                                               
    /** 
     * Constructs a question with the specified attributes.
     *
     * @param attribute The attribute for which information is needed.
     * @param context The EntityInstance in which the attribute's substitutable text is to be substituted.
     * @param containingEntityInstance The containing entity instance; it is not used.
     */
    public LocalQuestion (Attribute attribute, EntityInstance context, EntityInstance containingEntityInstance) 
    {
        // The containing instance is ignored, so this builds the same question as the two-argument
        // constructor.
        m_Attribute       = attribute;
        m_EntityInstance  = context;
        m_Relationship    = null;
    }
    
    
    public LocalQuestion (EntityInstance context, Relationship relationship)
    {
        // A relationship question has no attribute, so getQuestionText returns null for it.
        m_Attribute       = null;
        m_EntityInstance  = context;
        m_Relationship    = relationship;
    }


    // ----------------------------------------------------------------------
    // Question interface methods 
    // ----------------------------------------------------------------------


    /**
     * Returns the attribute for which information is needed.
     *
     * @return The attribute for which information is needed.
     */
    public Attribute getAttribute() 
    {
        return m_Attribute;
    }


    /**
     * Returns the entity instance context for which information is needed.
     *
     * @return The entity instance context for which information is needed.
     */
    public EntityInstance getEntityInstance() 
    {
        return m_EntityInstance;
    }
    
    
    /**
     * Obtain the text for this question.
     *
     * @return The substituted text for the attribute form QUESTION, with substitutions applied, or <code>null</code> if this question has no attribute.
     * @see com.oracle.determinations.engine.SentenceForm
     */
    public String getQuestionText() 
    {
        if(m_Attribute!=null){
            return m_Attribute.getSubstitutedText(m_EntityInstance, SentenceForm.QUESTION);
        }else {
            return null;
        }
    }


    public Relationship getRelationship ()
    {
        return m_Relationship;
    }
    

    @Override
    public boolean equals(Object o) 
    {
        if (this == o) return true;
        if (!(o instanceof LocalQuestion)) return false;

        final LocalQuestion question = (LocalQuestion)o;

        // All three fields are compared null-safely, so two questions with null attributes are
        // equal when their instance and relationship match.
        if (m_EntityInstance != null ? !m_EntityInstance.equals(question.m_EntityInstance) : question.m_EntityInstance != null)
            return false;
        if (m_Attribute != null ? !m_Attribute.equals(question.m_Attribute) : question.m_Attribute != null)
            return false;
        if (m_Relationship == null ? question.m_Relationship != null : !m_Relationship.equals(question.m_Relationship))
            return false;            

        return true;
    }

    @Override
    public int hashCode() 
    {
        int result;
        result = (m_Attribute != null ? m_Attribute.hashCode() : 0);
        // Uses the same three fields as equals. For example, attribute hash 1, instance hash 2 and
        // no relationship give 29*1+2 = 31, then 29*31+0 = 899.
        result = 29 * result + (m_EntityInstance != null ? m_EntityInstance.hashCode() : 0);
        result = 29 * result + (m_Relationship != null ? m_Relationship.hashCode() : 0);
        
        return result;
    }

    @Override
    public String toString()
    {
        return "Question { m_EntityInstance = " + m_EntityInstance + " ; m_Attribute = " + m_Attribute + " ; m_Relationship = " + m_Relationship + " }";
    }
}
