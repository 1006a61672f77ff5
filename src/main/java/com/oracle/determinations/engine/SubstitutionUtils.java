package com.oracle.determinations.engine;


import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A static class to facilitate text substitution.
 * Substitution tokens are delimited by <b>%</b> characters:
 * <pre>
 *   %name%                  -- the attribute's value
 *   %name?%                 -- the attribute's value, or its statement text if unknown
 *   %name?unknown%          -- the value, or the given text if unknown
 *   %name?unknown:prefix%   -- the prefix and the value, or the given text if unknown
 *   %name?:pronouns%        -- "/" separated pronouns selected by gender
 *   %name:pronouns%         -- "/" separated pronouns selected by gender
 *   %%                      -- a literal "%"
 * </pre>
 * Attributes not found are substituted as <b>%name%</b>.
 */
public final class SubstitutionUtils
{
  /**
   * Helper class for obtaining information about
   * a substituted-value text token.
   */
  static final class SU_AttributeSubstitution
  {
    // Instance stats:
    private final String       name;            // Attribute name
    private final String       pronouns;        // All given pronouns
    private final String       unknownValue;    // Text to use when value is not known
    private final String       knownPrefix;     // Known value prefix
    private final boolean      unknownFlag;     // "?" separator present
    
    /**
     * Parses a candidate substitution text line.
     * @param entireAttributeString the text representing
     *                              the attribute and its
     *                              substitution values.
     */
    public SU_AttributeSubstitution(String entireAttributeString)
    {
      // The first "?" or ":" ends the name. Examples: "age" gives the name only. "age?" gives
      // unknownFlag with an empty unknown value. "age?n/a" gives unknown value "n/a".
      // "age?:he/she" gives pronouns "he/she". "age?n/a:aged" gives unknown value "n/a" and prefix
      // "aged". "age:he/she" gives pronouns without the flag.
      int attributeSeparator;

      // Find the end of the attribute name:
      for (attributeSeparator = 0; attributeSeparator < entireAttributeString.length(); ++attributeSeparator)
      {
        char ch = entireAttributeString.charAt(attributeSeparator);
        if (ch == '?')
          break;
        if (ch == ':')
          break;
      }
      
      // If a separator ("?" or ":") was found, the text after
      // it holds the substitution values. Otherwise, the whole
      // text is the name of the attribute.
      if (attributeSeparator < entireAttributeString.length())
      {
        unknownFlag = entireAttributeString.charAt(attributeSeparator) == '?';
        name        = entireAttributeString.substring(0, attributeSeparator);
        
        if (unknownFlag)
        {
          // Searches from the "?", so only the first colon after it splits the text. Further
          // colons stay in the prefix or the pronouns.
          int colonIndex = entireAttributeString.indexOf(':', attributeSeparator);
          
          if (colonIndex < 0)
          {
            // No colon: the text after the question mark
            // is only the unknown substitution text.
            unknownValue = entireAttributeString.substring(attributeSeparator + 1);
            pronouns     = null;
            knownPrefix  = null;
          }
          else
          if (colonIndex == (attributeSeparator + 1))
          {
            // Colon immediately after the question, this
            // means pronoun substitution follows, but there
            // is no unknown substitution override.
            pronouns      = entireAttributeString.substring(colonIndex + 1);
            unknownValue  = null;
            knownPrefix   = null;
          }
          else
          {
            // Text between the question mark and the colon
            // is the unknown substitution text. Text after
            // the colon is the known prefix
            unknownValue = entireAttributeString.substring(attributeSeparator + 1, colonIndex);
            // The colon is never right after the "?" on this branch, so a prefix always comes with
            // a non-empty unknown value. "age?n/a:" gives an empty prefix, which counts as no
            // prefix.
            knownPrefix  = entireAttributeString.substring(colonIndex + 1);
            pronouns     = null;
          }
        }
        else
        {
          // With ":" first, everything after it is pronouns, including any later "?" or ":".
          pronouns     = entireAttributeString.substring(attributeSeparator + 1);
          unknownValue = null;
          knownPrefix  = null;
        }
      }
      else
      {
        // No "?" or ":". This is just the name substitution.
        name         = entireAttributeString;
        pronouns     = null;
        unknownValue = null;
        knownPrefix  = null;
        unknownFlag  = false;
      }
    }
    
    /**
     * @return the name of the attribute.
     */
    public String getName()
    {
      return name;
    }
    
    /**
     * @return the pronouns for the attribute.
     */
    public String getPronouns()
    {
      return pronouns;
    }

    /**
     * @return the substitution value to use
     *         if the attribute's value is unknown.
     */
    public String getUnknownValue()
    {
      return unknownValue;
    }

    /**
     * Returns the text to be prepended to the value, but only when the
     * value is not unknown.
     * 
     * @return the prefix text which may be null.
     */
    public String getKnownPrefix()
    {
      return knownPrefix;
    }

    /**
     * @return whether pronouns are present.
     */
    public boolean hasPronouns()
    {
      // An empty string counts as absent. So "age?" gives hasUnknownValue false while
      // hasUnknownFlag is true.
      return pronouns != null && pronouns.length() > 0;
    }

    /**
     * @return whether an unknown value has been supplied.
     */
    public boolean hasUnknownValue()
    {
      return unknownValue != null && unknownValue.length() > 0;
    }

    /**
     * @return whether a known-value prefix is present.
     */
    public boolean hasKnownPrefix()
    {
      return knownPrefix != null && knownPrefix.length() > 0;
    }

    /**
     * @return whether there no substitution
     *         suffixes (raw name).
     */
    public boolean hasNoSuffixes()
    {
      return !hasPronouns() && !hasUnknownValue() && !hasKnownPrefix();
    }
    
    /**
     * @return whether the "?" separator
     *         was present after the attribute
     *         name.
     */
    public boolean hasUnknownFlag()
    {
      return unknownFlag;
    }
  }
  
  /** Private constructor to prevent instantiation. */
  private SubstitutionUtils() { }
  
  /**
   * As getSubstitutedText(text, instance), with each substituted value passed through the
   * sanitiser (for texts that become file names); the plain text is kept as it is.
   */
  public static String getSubstitutedText(String text, EntityInstance theInstance, FilenameSanitiser sanitiser)
  {
    if (text == null)
      return null;
    String[] words = getTokens(text);
    StringBuffer buff = new StringBuffer(text.length());
    for (int tok = 0; tok < words.length; ++tok)
    {
      if ((tok % 2) == 0)
        buff.append(words[tok]);
      else
      {
        // A leading character keeps a token in mid-text from being treated as the sentence start.
        String lead = buff.length() > 0 ? " " : "";
        buff.append(sanitiser.sanitise(getSubstitutedText(lead + '%' + words[tok] + '%', theInstance).substring(lead.length())));
      }
    }
    return buff.toString();
  }

  /**
   * Replace all supported substitution tokens in the text.
   * The instance is used to find the entity instance
   * containing the attribute from which a value is obtained.
   * For hypothetical instances the attribute's statement text
   * is substituted instead of its value.
   * 
   * @param text the text with tokens.
   * @param theInstance the entity instance being evaluated.
   * @return the substituted text.
   */
  public static String getSubstitutedText(String text, EntityInstance theInstance)
  {
    if (text == null)
      return null;
    
    // The instance is dereferenced before any token is looked at, so it must not be null even for
    // text without tokens.
    Entity         containingEntity  = theInstance.getEntity();
    String[]       words             = getTokens(text);
    StringBuffer   buff              = new StringBuffer(text.length());

    // Step through tokens. Even tokens are plain text,
    // odd tokens are the substitution tokens.
    for (int tok = 0; tok < words.length; ++tok)
    {
      String aToken = words[tok];
      
      // getTokens makes tokens alternate between text and substitutions. "%%" yields an empty odd
      // token. A single unmatched "%" makes all following text an odd token.
      if ((tok % 2) == 0)
      {
        // Even parts are text, just append.
        buff.append(aToken);
      }
      else
      {
        // Odd tokens are attributes
        if (aToken.length() == 0)
        {
          // Escaped "%", just add text
          buff.append('%');
        }
        else
        {
          Attribute                   attr;
          
          // For hypothetical instances only the statement text is used. Unknown text, prefixes and
          // pronouns are ignored, and an unfound name is written as "%name%" without its suffixes.
          if (theInstance.isHypothetical())
          {
            SU_AttributeSubstitution attrSub = new SU_AttributeSubstitution(aToken);
            Entity curEntity = containingEntity;
            
            attr = null;
            while (curEntity != null)
            {
              attr = curEntity.getAttribute(attrSub.getName());
              if (attr != null)
                break;

              // Only the entity hierarchy is searched for hypothetical instances.
              curEntity = curEntity.getParentEntity();
            }
            if (attr == null)
            {
              // Not found. Replace with whole token.
              buff.append('%');
              buff.append(attrSub.getName());
              buff.append('%');
            }
            else
            {
              buff.append(attr.getStaticText(theInstance.getSession(), SentenceForm.BASIC));
            }
          }
          else
          {
            SU_AttributeSubstitution attrSub = new SU_AttributeSubstitution(aToken);
            EntityInstance   curInst   = theInstance;
            Entity           curEntity = containingEntity;
            
            attr = null;
            // The entity and the instance are walked up together, so curInst stays the instance of
            // curEntity where the attribute was found. Values are then read from that instance.
            while (curEntity != null)
            {
              attr = curEntity.getAttribute(attrSub.getName());
              if (attr != null)
                break;
              
              // Otherwise Go up one level.
              curInst   = curInst.getContainingEntityInstance();
              curEntity = curEntity.getParentEntity();
            }
            
            // Unknown text or a prefix is checked before pronouns. Parsing never sets pronouns
            // together with either of them. A null value or Uncertain counts as unknown.
            if (attrSub.hasUnknownValue() || attrSub.hasKnownPrefix())
            {
              if (attr == null)
              {
                // Not found. Replace with whole token.
                buff.append('%');
                buff.append(attrSub.getName());
                buff.append('%');
              }
              else
              {
                if (attr.getValue(curInst) == null || attr.getValue(curInst) == Uncertain.INSTANCE)
                {
                  buff.append(attrSub.getUnknownValue());
                }
                else
                {
                  if (attrSub.hasKnownPrefix())
                  {
                    // The prefix and the value are joined by one space. For example,
                    // "%age?n/a:aged%" gives "aged " followed by the formatted value, or "n/a"
                    // when unknown.
                    buff.append(attrSub.getKnownPrefix());
                    buff.append(' ');
                    buff.append(attr.getFormattedValue(curInst));
                  }
                  else
                  {
                    buff.append(attr.getFormattedValue(curInst));
                  }
                }
              }
            }
            else
            if (attrSub.hasPronouns())
            {
              if (attr == null)
              {
                // With no attribute to read a gender from, the whole "/" list is inserted
                // unselected.
                buff.append(attrSub.getPronouns());
              }
              else
              {
                buff.append(getGenderText(attr, curInst, attrSub.getPronouns()));
              }
            }
            else
            {
              // No suffixes
              if (attr == null)
              {
                // Couldn't find the attribute.
                buff.append('%');
                buff.append(attrSub.getName());
                buff.append('%');
              }
              else
              {
                // Only "%name?%" falls back to statement text. Plain "%name%" with an unknown
                // value still goes through getFormattedValue.
                if (attrSub.hasUnknownFlag() &&
                    (attr.getValue(curInst) == null || attr.getValue(curInst) == Uncertain.INSTANCE))
                {
                  // Capitalised only when this token is the first output, that is when the text
                  // starts with the token. The statement text uses the session of theInstance, not
                  // of curInst.
                  boolean sentStart = buff.length() == 0;
                  
                  // Replace with the statement text
                  buff.append(attr.getStaticText(theInstance.getSession(), SentenceForm.BASIC));
                  
                  // If we are at the beginning of the sentence, let's uppercase the first character.
                  if (sentStart && buff.length() > 0)
                  {
                    char ch = buff.charAt(0);
                    if (Character.isLowerCase(ch))
                      buff.setCharAt(0, Character.toUpperCase(ch));
                  }
                }
                else
                {
                  // Insert the formatted raw value.
                  buff.append(attr.getFormattedValue(curInst));
                }
              }
            }
          }
        }
      }
    }
    
    return buff.toString();
  }
  
  /**
   * Replace all supported substitution tokens in the
   * text for an entity. As there is no instance, the
   * attributes' statement texts are substituted rather
   * than their values.
   * 
   * @param text the text with tokens.
   * @param containingEntity the entity the attribute belongs to.
   * @param sessionLN the locale name for the text.
   * @return the substituted text.
   */
  public static String getSubstitutedText(String text, Entity containingEntity, String sessionLN)
  {
    if (text == null)
      return null;
    
    String[]              words              = getTokens(text);
    StringBuffer          buff               = new StringBuffer(text.length());
    Attribute             attr;

    // Step through tokens. Even tokens are plain text,
    // odd tokens are the substitution tokens.
    for (int tok = 0; tok < words.length; ++tok)
    {
      String aToken = words[tok];
      
      if ((tok % 2) == 0)
      {
        // Even parts are text, just append.
        buff.append(aToken);
      }
      else
      {
        // Odd tokens are attributes
        if (aToken.length() == 0)
        {
          // Escaped "%", just add text
          buff.append('%');
        }
        else
        {
          SU_AttributeSubstitution attrSub = new SU_AttributeSubstitution(aToken);
          
          // Unlike the instance version, pronoun tokens always insert the raw list. Only
          // containingEntity is searched, with no parent walk. A given unknown text replaces the
          // statement text, and prefixes are ignored.
          if (attrSub.hasPronouns())
          {
            // Get the text out of the pronoun substitution
            buff.append(attrSub.getPronouns());
          }
          else
          {
            attr = containingEntity.getAttribute(attrSub.getName());
            if (attr == null)
            {
              buff.append('%');
              buff.append(attrSub.getName());
              buff.append('%');
            }
            else
            {
              if (attrSub.hasUnknownValue())
              {
                buff.append(attrSub.getUnknownValue());
              }
              else
              {
                boolean sentStart = buff.length() == 0;
                
                // Replace with statement text
                buff.append(attr.getStaticText(sessionLN, SentenceForm.BASIC));

                // If we are at the beginning of the sentence, let's uppercase the first character.
                if (sentStart && buff.length() > 0)
                {
                  char ch = buff.charAt(0);
                  if (Character.isLowerCase(ch))
                    buff.setCharAt(0, Character.toUpperCase(ch));
                }
              }
            }
          }
        }
      }
    }
    
    return buff.toString();
  }

  /**
   * Helper method to get the text for a gender from
   * the "/" separated-string.
   * @param attr the attribute holding the gender value.
   * @param entInstance the instance for the attribute.
   * @param text the "/" separated pronoun string.
   * @return the whole text for a generic gender, otherwise the
   *         entry at the gender's index.
   */
  private static String getGenderText(Attribute attr, EntityInstance entInstance, String text)
  {
    GenderType value = attr.getGenderValue(entInstance);
    
    // A generic gender gets the whole "/" list, for example "he/she".
    if (value == GenderType.GENERIC)
    {
      return text;
    }
    else
    {
      StringTokenizer  words = new StringTokenizer(text, "/");    
      String selectedText = "";
      // The flag is used as a zero-based index. For "he/she", flag 1 selects "she". An index past
      // the end selects the last entry. A negative index or empty text yields "". StringTokenizer
      // skips empty entries, so "he//she" holds two entries.
      byte index = value.getFlag();
      
      for (int i = 0; i <= index && words.hasMoreTokens(); ++i)
        selectedText = words.nextToken();
      
      return selectedText;
    }
  }
  
  /**
   * This method will split the input text into
   * tokens delimited by <b>%</b> characters.
   * 
   * @param input the text to tokenize.
   * @return the parts of the text delimited by the
   *         <b>%</b> characters.
   */
  public static String[] getTokens(String input)
  {
    int                   delim;
    int                   prevDelim;
    List<String>          tokens      = new ArrayList<String>();
    
    // Find the "%" characters.
    prevDelim = 0;
    // Output has one element more than the number of "%" characters, and never fewer than one. "Hi
    // %name%, 100%% sure" gives "Hi ", "name", ", 100", "" and " sure". An empty input gives one
    // empty string.
    delim     = input.indexOf('%');

    while (delim >= 0)
    {
      tokens.add(input.substring(prevDelim, delim));
      prevDelim = delim + 1;
      delim     = input.indexOf('%', prevDelim);
    }
    
    // Last token
    tokens.add(input.substring(prevDelim));
    
    // Done
    String[] words2 = new String[tokens.size()];
    tokens.toArray(words2);
    return words2;
  }
}
