package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * Sentence text of one relationship in one locale: the basic text and the third-person text
 * (the "relationship" element of a .stxt file).
 */
final class SentenceRelationshipPhrases implements Serializable
{
    private String m_Basic;
    private String m_Text;

    private static final long serialVersionUID = 1L;

    public String getBasic() {
        return m_Basic;
    }

    public void setBasic(String basic) {
        m_Basic = basic;
    }

    public String getText() {
        return m_Text;
    }

    public void setText(String text) {
        m_Text = text;
    }

    public String toString() {
        return m_Text != null ? m_Text : m_Basic;
    }
}
