/*
 * Holds the phrasings of one boolean sentence: a basic form, positive, question, negative and
 * uncertain forms, and a map of second-person text. The second-person map starts empty and its
 * setter rejects null, so equals, hashCode and toString can use it without null checks. Equality,
 * hashing and the string form all cover the same five values: the four phrasings and the map.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Final with a protected constructor, so only code in this package can create instances, which are
 * then filled in through the setters.
 */
final  class SentenceBooleanPhrases implements Serializable
{
    private String m_Basic;
    private String  m_Positive;
    private String  m_Question;
    private String  m_Negative;
    private String  m_Uncertain;
    /**
     * Kept non-null at all times: it starts as the shared empty map and the setter throws on null.
     */
    private Map         m_SecondPersonText = Collections.EMPTY_MAP;

    private static final long serialVersionUID = -3498468064051910520L;

    protected SentenceBooleanPhrases() {
    }

    public String getBasic() {
        return m_Basic;
    }

    public void setBasic(String basic) {
        m_Basic = basic;
    }

    protected String getPositive() {
        return m_Positive;
    }

    protected void setPositive(String positive) {
        m_Positive = positive;
    }

    protected String getQuestion() {
        return m_Question;
    }

    protected void setQuestion(String question) {
        m_Question = question;
    }

    protected String getNegative() {
        return m_Negative;
    }

    protected void setNegative(String negative) {
        m_Negative = negative;
    }

    protected String getUncertain() {
        return m_Uncertain;
    }

    protected void setUncertain(String uncertain) {
        m_Uncertain = uncertain;
    }

    public Map getSecondPersonText() {
        return m_SecondPersonText;
    }

    /**
     * A null argument throws NullPointerException and leaves the previous map in place.
     */
    public void setSecondPersonText(Map secondPersonText) {
        if (secondPersonText == null) {
            throw new NullPointerException("Second person text map cannot be null");
        }
        m_SecondPersonText = secondPersonText;
    }

    /**
     * Compares positive, negative, question and uncertain text null-safely, plus the second-person
     * map; the basic text takes no part, so two instances differing only in it are equal.
     */
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        SentenceBooleanPhrases that = ( SentenceBooleanPhrases ) o;

        if ( m_Negative != null ?  !m_Negative.equals( that.m_Negative ) : that.m_Negative != null ) return false;
        if ( m_Positive != null ?  !m_Positive.equals( that.m_Positive ) : that.m_Positive != null ) return false;
        if ( m_Question != null ?  !m_Question.equals( that.m_Question ) : that.m_Question != null ) return false;
        if ( !m_SecondPersonText.equals( that.m_SecondPersonText ) ) return false;
        return  m_Uncertain != null ? m_Uncertain.equals( that.m_Uncertain ) : that.m_Uncertain == null;
    }

    /**
     * Folds positive, question, negative, uncertain and the map in that order with multiplier 31,
     * a null string counting as 0; it uses the same values as equals, so equal instances hash
     * alike.
     */
    public int hashCode() {
        int result=  m_Positive != null ? m_Positive.hashCode() : 0;
        result =  31 * result + ( m_Question != null ? m_Question.hashCode() : 0 );
        result =  31 * result +  ( m_Negative != null ? m_Negative.hashCode() : 0 );
        result =  31 * result +  ( m_Uncertain != null ? m_Uncertain.hashCode() : 0 );
        result =  31 * result +  m_SecondPersonText.hashCode();
        return result;
    }

    public String toString() {
        // Starts with a capacity of 90 characters; null phrasings are printed as "null".
        final StringBuffer result =  new StringBuffer( 90 );
        result.append( "SentenceBooleanPhrases { " );
        result.append( "positive = " );
        result.append( m_Positive );
        result.append( " ; question = " );
        result.append( m_Question );
        result.append( " ; negative = " );
        result.append( m_Negative );
        result.append( " ; uncertain = " );
        result.append( m_Uncertain );
        // The second-person section is added only when the map has entries, so a default instance
        // prints just the four phrasings.
        if ( !m_SecondPersonText.isEmpty() ) {
            result.append( " ; second-person text = " );
            result.append( m_SecondPersonText.toString() );
        }
        result.append( " }" );
        return result.toString();
    }

}
