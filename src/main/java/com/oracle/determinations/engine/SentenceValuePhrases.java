/*
 * Holds the phrase texts for one non-boolean attribute: basic, positive, question, uncertain,
 * unknown and text, plus a map of second-person phrase objects keyed by attribute id.
 * SentenceTextLoader fills it through the setters while parsing and then registers it on the
 * SentenceText. Equality and hashing go by positive, uncertain, unknown, question, text and the
 * second-person map.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Sentence value phrase implementation.
 */
final class SentenceValuePhrases implements Serializable {
  private String m_Basic;

  private String m_Positive;
  private String m_Question;
  private String m_Text;
  private String m_Uncertain;
  private String m_Unknown;
  /**
   * Starts as the shared immutable empty map and never becomes null, because the setter rejects
   * null; equals, hashCode and toString rely on that.
   */
  private Map    m_SecondPersonText = Collections.EMPTY_MAP;

  private static final long serialVersionUID = 1554308072754732236L;

  /**
   * Sentence value constructor.
   */
  public SentenceValuePhrases() {
    // NOP
  }


  public String getBasic() {
    return m_Basic;
  }

  public void setBasic(String basic) {
    this.m_Basic = basic;
  }

  public String getPositive() {
    return m_Positive;
  }

  public void setPositive(String positive) {
    this.m_Positive = positive;
  }

  public String getUncertain() {
    return m_Uncertain;
  }

  public void setUncertain(String uncertain) {
    this.m_Uncertain = uncertain;
  }

  public String getUnknown() {
    return m_Unknown;
  }

  public void setUnknown(String unknown) {
    this.m_Unknown = unknown;
  }

  public String getQuestion() {
    return m_Question;
  }

  public void setQuestion(String question) {
    this.m_Question = question;
  }

  public String getText() {
    return m_Text;
  }

  public void setText(String text) {
    this.m_Text = text;
  }

  public Map getSecondPersonText() {
    return m_SecondPersonText;
  }

  /**
   * Keeps the given map by reference; a null argument throws instead of being stored.
   */
  public void setSecondPersonText(Map secondPersonText) {
    if ( secondPersonText == null )
      throw new NullPointerException("Second person text map cannot be null");
    this.m_SecondPersonText = secondPersonText;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SentenceValuePhrases that = (SentenceValuePhrases) o;

    if (m_Positive != null ? !m_Positive.equals(that.m_Positive) : that.m_Positive != null)
      return false;

    if (m_Uncertain != null ? !m_Uncertain.equals(that.m_Uncertain) : that.m_Uncertain != null)
      return false;

    if (m_Unknown != null ? !m_Unknown.equals(that.m_Unknown) : that.m_Unknown != null)
      return false;

    if (m_Question != null ? !m_Question.equals(that.m_Question) : that.m_Question != null)
      return false;

    // No null guard is needed here, since the field is never null.
    if ( !m_SecondPersonText.equals(that.m_SecondPersonText) )
      return false;
    
    return m_Text != null ? m_Text.equals(that.m_Text) : that.m_Text == null;
  }

  /**
   * Built from the same fields that equals compares, so equal objects get equal hash codes.
   */
  public int hashCode() {
    int result;
    result = (m_Positive != null ? m_Positive.hashCode() : 0);
    result = 31 * result + (m_Uncertain != null ? m_Uncertain.hashCode() : 0);
    result = 31 * result + (m_Unknown != null ? m_Unknown.hashCode() : 0);
    result = 31 * result + (m_Question != null ? m_Question.hashCode() : 0);
    result = 31 * result + (m_Text != null ? m_Text.hashCode() : 0);
    result = 31 * result + m_SecondPersonText.hashCode();
    return result;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer(80);

    buffer.append("SentenceValuePhrases { ");
    buffer.append("positive = ");
    buffer.append(m_Positive);
    buffer.append(" ; question = ");
    buffer.append(m_Question);
    buffer.append(" ; uncertain = ");
    buffer.append(m_Uncertain);
    buffer.append(" ; unknown = ");
    buffer.append(m_Unknown);
    buffer.append(" ; text = ");
    buffer.append(m_Text);

    // The second-person part is printed only when the map has entries.
    if ( !m_SecondPersonText.isEmpty() ) {
      buffer.append(" ; second-person text = ");
      buffer.append(m_SecondPersonText.toString());
    }

    buffer.append(" }");

    return buffer.toString();
  }  
}
