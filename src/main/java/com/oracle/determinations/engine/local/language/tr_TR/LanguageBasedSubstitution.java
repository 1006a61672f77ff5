/*
 * Replaces placeholders in Turkish sentence text with attribute values or attribute static text,
 * then appends Turkish suffixes chosen from each placeholder's flags. Both getSubstitutedText
 * methods split the text with SubstitutionUtils.getTokens, copy even-indexed tokens verbatim and
 * parse each odd-indexed token with AttributeSubstitution. appendSuffixes reads the leading
 * person, verb and proper-noun flags, then either builds a verb ending for the given SentenceForm
 * or hands the flags to appendSuffixesBasedOnFlags. Harmonised suffixes are chosen from text
 * already in the buffer, through the Vowel helpers and lastNonQuoteCharacter, so each suffix
 * depends on everything appended before it.
 */
package com.oracle.determinations.engine.local.language.tr_TR;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.SubstitutionUtils;
import com.oracle.determinations.engine.local.language.LanguageBasedSubstitutionInterface;

import java.util.Vector;

public class LanguageBasedSubstitution implements LanguageBasedSubstitutionInterface
{
  public LanguageBasedSubstitution()
  {
  }

  /**
   * Substitutes runtime values of the instance. A null or uncertain value falls back to the
   * unknown text or, if none is given, re-emits the placeholder as %name%; a known value is
   * written as its formatted value plus suffixes. Pronouns are not used here, and instance must be
   * non-null because its entity is read before the loop.
   */
  public String getSubstitutedText(SentenceForm type, String text, EntityInstance instance)
  {
    if (text == null)
    {
      return null;
    }
    else
    {
      Entity entity = instance.getEntity();

      String str = text;
      String[] tokens = SubstitutionUtils.getTokens(str);
      StringBuffer buffer = new StringBuffer(str.length());

      for (int i = 0; i < tokens.length; i++)
      {
        String token = tokens[i];

        // Even-indexed tokens are copied as literal text; odd-indexed tokens are parsed as
        // placeholders.
        if (i % 2 == 0)
        {
          buffer.append(token);
        }
        else
        {
          // An empty placeholder token is written out as a single '%'.
          if (token.length() == 0)
          {
            buffer.append('%');
          }
          else
          {
            AttributeSubstitution subst = new AttributeSubstitution(token);

            Attribute attribute = entity.getAttribute(subst.getName());
            // An attribute name the entity does not have is written back as %name%, so the
            // placeholder stays visible in the output.
            if (attribute == null)
            {
              buffer.append('%');
              buffer.append(subst.getName());
              buffer.append('%');
            }
            else
            {
              if (attribute.getValue(instance) == null || attribute.getValue(instance) == Uncertain.INSTANCE)
              {
                if (subst.getUnknown() == null)
                {
                  buffer.append('%');
                  buffer.append(subst.getName());
                  buffer.append('%');
                }
                else
                {
                  buffer.append(subst.getUnknown());
                }
              }
              else
              {
                buffer.append(attribute.getFormattedValue(instance));

                if (subst.getFlags() != null)
                {
                  appendSuffixes(type, buffer, subst.getFlags());
                }
              }
            }
          }
        }
      }

      return buffer.toString();
    }
  }

  /**
   * Substitutes static attribute text rather than runtime values. A pronoun in the placeholder
   * takes priority over everything; otherwise unknown text, when given, replaces the static text
   * entirely and no suffixes are added.
   */
  public String getSubstitutedText(SentenceForm type, String text, Entity entity)
  {
    if (text == null)
    {
      return null;
    }
    else
    {
      String str = text;
      String[] tokens = SubstitutionUtils.getTokens(str);
      StringBuffer buffer = new StringBuffer(str.length());

      for (int i = 0; i < tokens.length; i++)
      {
        String token = tokens[i];

        if (i % 2 == 0)
        {
          buffer.append(token);
        }
        else
        {
          if (token.length() == 0)
          {
            buffer.append('%');
          }
          else
          {
            AttributeSubstitution subst = new AttributeSubstitution(token);

            if (subst.getPronoun() != null)
            {
              buffer.append(subst.getPronoun());
            }
            else
            {
              Attribute attribute = entity.getAttribute(subst.getName());
              if (attribute == null)
              {
                buffer.append('%');
                buffer.append(subst.getName());
                buffer.append('%');
              }
              else
              {
                if (subst.getUnknown() != null)
                {
                  buffer.append(subst.getUnknown());
                }
                else
                {
                  // Capitalisation is decided before appending: only a placeholder at the very
                  // start of the output gets its first letter upper-cased, so "gelir" at position
                  // 0 becomes "Gelir".
                  boolean shouldCapitalize = buffer.length() == 0;
                  buffer.append(attribute.getStaticText(SentenceForm.BASIC));

                  if (shouldCapitalize && buffer.length() > 0)
                  {
                    char ch = buffer.charAt(0);
                    if (Character.isLowerCase(ch))
                    {
                      buffer.setCharAt(0, Character.toUpperCase(ch));
                    }
                  }

                  if (subst.getFlags() != null)
                  {
                    appendSuffixes(type, buffer, subst.getFlags());
                  }
                }
              }
            }
          }
        }
      }

      return buffer.toString();
    }
  }

  /**
   * Flags are read by position: an optional "second", then an optional "form", then an optional
   * "proper", each recognised only in that order. For example {proper,second} treats "second" as
   * an ordinary flag, which appendSuffixesBasedOnFlags then ignores.
   */
  private void appendSuffixes(SentenceForm type, StringBuffer buffer, String[] flags)
  {
    int i = 0;
    boolean secondPerson = false;

    if (i < flags.length && "second".equals(flags[i]))
    {
      secondPerson = true;
      i++;
    }

    // Figure out the verb part (may not exist).
    boolean isVerb = false;
    if (i < flags.length && "form".equals(flags[i]))
    {
      isVerb = true;
      i++;
    }

    // Proper nouns are separated from their suffixes by an apostrophe.
    boolean properNoun = i < flags.length && "proper".equals(flags[i]);
    // The apostrophe is also added when the last word already starts with a capital. Because
    // lastNonQuoteCharacter skips it, consonant-sensitive suffixes still see the word's final
    // letter.
    if (properNoun || lastWordStartsWithCapitalLetter(buffer))
    {
      buffer.append('\'');
    }
    if (properNoun)
    {
      i++;
    }

    // For a verb, past, future and plural are pulled out wherever they appear, the remaining flags
    // are applied first, and the tense and person ending for the sentence form comes last.
    if (isVerb)
    {
      boolean past = false;
      boolean future = false;
      boolean plural = false;
      Vector strippedFlags = new Vector();
      for (; i < flags.length; i++)
      {
        if ("past".equals(flags[i]))
        {
          past = true;
        }
        else if ("future".equals(flags[i]))
        {
          future = true;
        }
        else if ("plural".equals(flags[i]))
        {
          plural = true;
        }
        else
        {
          strippedFlags.add(flags[i]);
        }
      }

      appendSuffixesBasedOnFlags(type, buffer, strippedFlags.toArray(), 0, secondPerson);

      // Positive: past adds the harmonised dı/tı form plus a second-person or plural ending;
      // future uses separate words; present adds only a person or plural ending, so a bare
      // singular present verb gets no suffix.
      if (type == SentenceForm.POSITIVE)
      {
        if (past)
        {
          // Example: on "bak", if previousVowel reports 'a', the last letter 'k' gives "tı"
          // (baktı); pastSecondPersonSuffix then reads the new final 'ı' and adds "nız"
          // (baktınız).
          buffer.append(pastSuffix(Vowel.previousVowel(buffer, buffer.length()),
                                   lastNonQuoteCharacter(buffer)));

          if (secondPerson)
          {
            buffer.append(pastSecondPersonSuffix(type, lastNonQuoteCharacter(buffer)));
          }
          else if (plural)
          {
            buffer.append(Vowel.isBackVowel(Vowel.previousVowel(buffer, buffer.length())) ? "lar" : "ler");
          }
        }
        else if (future)
        {
          if (secondPerson)
          {
            buffer.append(" olacaksınız");
          }
          else if (plural)
          {
            buffer.append(" olacaklar");
          }
          else
          {
            buffer.append(" olacak");
          }
        }
        else
        {
          if (secondPerson)
          {
            buffer.append(secondPersonSuffix(Vowel.previousVowel(buffer, buffer.length())));
          }
          else if (plural)
          {
            buffer.append(Vowel.isBackVowel(Vowel.previousVowel(buffer, buffer.length())) ? "lar" : "ler");
          }
        }
      }
      else if (type == SentenceForm.NEGATIVE)
      {
        if (past)
        {
          if (secondPerson)
          {
            buffer.append(" değildiniz");
          }
          else if (plural)
          {
            buffer.append(" değildiler");
          }
          else
          {
            buffer.append(" değildi");
          }
        }
        else if (future)
        {
          if (secondPerson)
          {
            buffer.append(" olmayacaksınız");
          }
          else if (plural)
          {
            buffer.append(" olmayacaklar");
          }
          else
          {
            buffer.append(" olmayacak");
          }
        }
        else
        {
          if (secondPerson)
          {
            buffer.append(" değilsiniz");
          }
          else if (plural)
          {
            buffer.append(" değiller");
          }
          else
          {
            buffer.append(" değil");
          }
        }
      }
      else if (type == SentenceForm.QUESTION)
      {
        // Past questions add a separate question word after a space; a previous vowel 'e' gives "
        // miydi", or " miydiniz" for second person.
        if (past)
        {
          buffer.append(' ');
          if (secondPerson)
          {
            buffer.append(secondPersonPastQuestionSuffix(Vowel.previousVowel(buffer, buffer.length())));
          }
          else if (plural)
          {
            buffer.append(pluralPastQuestionSuffix(Vowel.previousVowel(buffer, buffer.length())));
          }
          else
          {
            buffer.append(pastQuestionSuffix(Vowel.previousVowel(buffer, buffer.length())));
          }
        }
        else if (future)
        {
          if (secondPerson)
          {
            buffer.append(" olacak mısınız");
          }
          else if (plural)
          {
            buffer.append(" olacaklar mı");
          }
          else
          {
            buffer.append(" olacak mı");
          }
        }
        else
        {
          if (secondPerson)
          {
            buffer.append(secondPersonQuestionSuffix(Vowel.previousVowel(buffer, buffer.length())));
          }
          else if (plural)
          {
            // Plural present questions take the question vowel from the plural suffix itself, so a
            // back-vowel word ends in "lar mı" and a front-vowel word in "ler mi".
            boolean backVowel = Vowel.isBackVowel(Vowel.previousVowel(buffer, buffer.length()));
            buffer.append(backVowel ? "lar " : "ler ");
            buffer.append(questionSuffix(backVowel ? 'a' : 'e'));
          }
          else
          {
            buffer.append(' ');
            buffer.append(questionSuffix(Vowel.previousVowel(buffer, buffer.length())));
          }
        }
      }
      else if (type == SentenceForm.UNCERTAIN)
      {
        // The vowel is read once and reused for both suffixes; 'o' gives "muş" and then "sunuz"
        // for second person.
        char vowel = Vowel.previousVowel(buffer, buffer.length());
        buffer.append(pastOrPresentAoristSuffix(vowel));
        if (secondPerson)
        {
          buffer.append(secondPersonSuffix(vowel));
        }
        else if (plural)
        {
          buffer.append(Vowel.isBackVowel(vowel) ? "lar" : "ler");
        }
      }
      else if (type == SentenceForm.UNKNOWN)
      {
        // UNKNOWN ignores tense and person; only plural changes the appended phrase.
        if (plural)
        {
          buffer.append(" bilinmediği");
        }
        else
        {
          buffer.append(" bilinmiyor");
        }
      }
    }
    else
    {
      // Non-verbs apply the flags left after the leading ones, in their given order.
      appendSuffixesBasedOnFlags(type, buffer, flags, i, secondPerson);
    }
  }

  /**
   * Appends one suffix per recognised flag in array order, each chosen from the buffer as it
   * stands after the previous one. For {plural,possessed} on "ev", with previous vowel 'e', plural
   * gives "evler", then possessed sees the consonant 'r' and adds "i" for "evleri". Unrecognised
   * flags are skipped.
   */
  private void appendSuffixesBasedOnFlags(SentenceForm type, StringBuffer buffer, Object[] flags, int startIndex, boolean secondPerson)
  {
    for (int i = startIndex; i < flags.length; i++)
    {
      if ("plural".equals(flags[i]))
      {
        buffer.append(Vowel.isBackVowel(Vowel.previousVowel(buffer, buffer.length())) ? "lar" : "ler");
      }
      else if ("possessed".equals(flags[i]))
      {
        if (secondPerson)
        {
          buffer.append(secondPersonPossessedSuffix(Vowel.previousVowel(buffer, buffer.length()),
                                                    Vowel.endsWithVowel(buffer)));
        }
        else
        {
          buffer.append(thirdPersonPossessedSuffix(Vowel.previousVowel(buffer, buffer.length()),
                                                 Vowel.endsWithVowel(buffer)));
        }
      }
      else if ("possessor".equals(flags[i]))
      {
        buffer.append(possessorSuffix(Vowel.previousVowel(buffer, buffer.length()),
                                      Vowel.endsWithVowel(buffer)));
      }
      else if ("objectified".equals(flags[i]))
      {
        buffer.append(objectifiedSuffix(Vowel.previousVowel(buffer, buffer.length()),
                                        Vowel.endsWithVowel(buffer)));
      }
      else if ("past".equals(flags[i]))
      {
        buffer.append(pastSuffix(Vowel.previousVowel(buffer, buffer.length()),
                                 lastNonQuoteCharacter(buffer)));

        if (secondPerson)
        {
          buffer.append(pastSecondPersonSuffix(type, lastNonQuoteCharacter(buffer)));
        }
      }
      else if ("future".equals(flags[i]))
      {
        // Here future is a separate word; second person attaches "sınız" to it, giving "
        // olacaksınız".
        buffer.append(" olacak");
        if (secondPerson)
        {
          buffer.append("sınız");
        }
      }
      else if ("in_at_on".equals(flags[i]))
      {
        buffer.append(prepositionInAtOnSuffix(Vowel.previousVowel(buffer, buffer.length()),
                                              lastNonQuoteCharacter(buffer)));
      }
      else if ("motion_away".equals(flags[i]))
      {
        buffer.append(prepositionMotionAwaySuffix(Vowel.previousVowel(buffer, buffer.length()),
                                                  lastNonQuoteCharacter(buffer)));
      }
      else if ("motion_towards".equals(flags[i]))
      {
        buffer.append(prepositionMotionTowardsSuffix(Vowel.previousVowel(buffer, buffer.length()),
                                                     Vowel.endsWithVowel(buffer)));
      }
      else if ("with_by".equals(flags[i]))
      {
        buffer.append(prepositionWithBySuffix(Vowel.previousVowel(buffer, buffer.length()),
                                              Vowel.endsWithVowel(buffer)));
      }
    }
  }

  /**
   * Starts at length-2, so a trailing space is not taken as the word boundary. It finds the last
   * space and tests the next character, so "Ali Veli" tests 'V'. With no space the first character
   * decides, and an empty buffer returns false.
   */
  private boolean lastWordStartsWithCapitalLetter(StringBuffer buffer)
  {
    if (buffer.length() > 0)
    {
      // Check if the last word starts with a capital letter.
      for (int i = buffer.length() - 2; i >= 0; i--)
      {
        if (buffer.charAt(i) == ' ')
        {
          return Character.isUpperCase(buffer.charAt(i+1));
        }
      }

      // The entire phrase starts with a capital letter.
      return Character.isUpperCase(buffer.charAt(0));
    }

    return false;
  }

  private char transformLastCharacterBecauseOfSuffix(char lastChar,
                                                     char firstCharOfSuffix,
                                                     boolean vowelTransform)
  {
    if (vowelTransform)
    {
      switch (lastChar)
      {
        case 'p':
          return 'b';

        case 'P':
          return 'B';

        case 'ç':
          return 'c';

        case 'Ç':
          return 'C';

        case 't':
          if (firstCharOfSuffix == 't')
          {
            return 't';
          }
          return 'd';

        case 'T':
          if (firstCharOfSuffix == 'T')
          {
            return 'T';
          }
          return 'D';

        case 'k':
          return 'ğ';

        case 'K':
          return 'Ğ';
      }
    }

    return lastChar;
  }

  // Voiceless consonants (FSTKÇŞHP) turn a following 'd' into 't'.
  private boolean transformDtoT(char ch)
  {
    // Only the lowercase letters listed match, and the char 0 returned for an empty buffer matches
    // none, so those cases keep the 'd' form.
    return "fstkçşhp".indexOf(ch) >= 0;
  }

  /**
   * Picks the four-way harmonised past suffix from the previous vowel, using t instead of d after
   * a voiceless final letter; any other vowel character returns null.
   */
  private String pastSuffix(char ch, char lastChar)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return transformDtoT(lastChar) ? "tı" : "dı";

      case 'e':
      case 'i':
        return transformDtoT(lastChar) ? "ti" : "di";

      case 'o':
      case 'u':
        return transformDtoT(lastChar)? "tu" : "du";

      case 'ö':
      case 'ü':
        return transformDtoT(lastChar) ? "tü" : "dü";
    }

    return null;
  }

  /**
   * Uses the same vowel groups as pastSuffix, but the leading consonant never changes.
   */
  private String pastOrPresentAoristSuffix(char ch)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return "mış";

      case 'e':
      case 'i':
        return "miş";

      case 'o':
      case 'u':
        return "muş";

      case 'ö':
      case 'ü':
        return "müş";
    }

    return null;
  }

  private String secondPersonSuffix(char ch)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return "sınız";

      case 'e':
      case 'i':
        return "siniz";

      case 'o':
      case 'u':
        return "sunuz";

      case 'ö':
      case 'ü':
        return "sünüz";
    }

    return null;
  }

  /**
   * ch is the last letter already in the buffer, normally the vowel of the past suffix just
   * appended; outside negative sentences, 'ü' from "dü" gives "nüz".
   */
  private String pastSecondPersonSuffix(SentenceForm type, char ch)
  {
    if (type == SentenceForm.NEGATIVE)
    {
      // For negative sentences only the back/front classification is used,
      // labial harmony is not taken into account.
      return Vowel.isBackVowel(ch) ? "nız" : "niz";
    }
    else
    {
      switch(ch)
      {
        case 'a':
        case 'ı':
          return "nız";

        case 'e':
        case 'i':
          return "niz";

        case 'o':
        case 'u':
          return "nuz";

        case 'ö':
        case 'ü':
          return "nüz";
      }
    }

    return null;
  }

  /**
   * The particle carries no leading space; both callers add one first.
   */
  private String questionSuffix(char ch)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return "mı";

      case 'e':
      case 'i':
        return "mi";

      case 'o':
      case 'u':
        return "mu";

      case 'ö':
      case 'ü':
        return "mü";
    }

    return null;
  }

  private String secondPersonQuestionSuffix(char ch)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return "mısınız";

      case 'e':
      case 'i':
        return "misiniz";

      case 'o':
      case 'u':
        return "musunuz";

      case 'ö':
      case 'ü':
        return "müsünüz";
    }

    return null;
  }

  private String pastQuestionSuffix(char ch)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return "mıydı";

      case 'e':
      case 'i':
        return "miydi";

      case 'o':
      case 'u':
        return "muydu";

      case 'ö':
      case 'ü':
        return "müydü";
    }

    return null;
  }

  private String secondPersonPastQuestionSuffix(char ch)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return "mıydınız";

      case 'e':
      case 'i':
        return "miydiniz";

      case 'o':
      case 'u':
        return "muydunuz";

      case 'ö':
      case 'ü':
        return "müydünüz";
    }

    return null;
  }

  private String pluralPastQuestionSuffix(char ch)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return "mıydılar";

      case 'e':
      case 'i':
        return "miydiler";

      case 'o':
      case 'u':
        return "muydular";

      case 'ö':
      case 'ü':
        return "müydüler";
    }

    return null;
  }

  /**
   * Skips one trailing apostrophe, the proper-noun separator, so consonant checks see the word's
   * last letter; returns char 0 for an empty buffer or a lone apostrophe.
   */
  private char lastNonQuoteCharacter(StringBuffer buffer)
  {
    if (buffer.length() > 0)
    {
      if (buffer.charAt(buffer.length()-1) == '\'')
      {
        return buffer.length() > 1 ? buffer.charAt(buffer.length()-2) : (char)0;
      }
      else
      {
        return buffer.charAt(buffer.length()-1);
      }
    }

    return (char)0;
  }

  /**
   * Locative: two-way harmony from the previous vowel, with t after a voiceless final letter, so
   * "kitap" with vowel 'a' and final 'p' gives "ta".
   */
  private String prepositionInAtOnSuffix(char ch, char lastChar)
  {
    if (Vowel.isBackVowel(ch))
    {
      return transformDtoT(lastChar) ? "ta" : "da";
    }
    else
    {
      return transformDtoT(lastChar) ? "te" : "de";
    }
  }

  /**
   * Ablative: chosen like the locative, with a trailing n.
   */
  private String prepositionMotionAwaySuffix(char ch, char lastChar)
  {
    if (Vowel.isBackVowel(ch))
    {
      return transformDtoT(lastChar) ? "tan" : "dan";
    }
    else
    {
      return transformDtoT(lastChar) ? "ten" : "den";
    }
  }

  /**
   * Dative: two-way harmony, with a buffer y when the word already ends in a vowel, so "araba"
   * gives "ya".
   */
  private String prepositionMotionTowardsSuffix(char ch, boolean endsInVowel)
  {
    if (Vowel.isBackVowel(ch))
    {
      return endsInVowel ? "ya" : "a";
    }
    else
    {
      return endsInVowel ? "ye" : "e";
    }
  }

  /**
   * Instrumental: chosen like the dative, with y-buffered la/le after a vowel.
   */
  private String prepositionWithBySuffix(char ch, boolean endsInVowel)
  {
    if (Vowel.isBackVowel(ch))
    {
      return endsInVowel ? "yla" : "la";
    }
    else
    {
      return endsInVowel ? "yle" : "le";
    }
  }

  /**
   * Four-way harmony; after a final vowel the leading vowel is dropped, so 'a' gives "nız" instead
   * of "ınız".
   */
  private String secondPersonPossessedSuffix(char ch, boolean endsInVowel)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return endsInVowel ? "nız" : "ınız";

      case 'e':
      case 'i':
        return endsInVowel ? "niz" : "iniz";

      case 'o':
      case 'u':
        return endsInVowel ? "nuz" : "unuz";

      case 'ö':
      case 'ü':
        return endsInVowel ? "nüz" : "ünüz";
    }

    return null;
  }

  /**
   * Third-person possessive: s buffer after a vowel, plain vowel after a consonant.
   */
  private String thirdPersonPossessedSuffix(char ch, boolean endsInVowel)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return endsInVowel ? "sı" : "ı";

      case 'e':
      case 'i':
        return endsInVowel ? "si" : "i";

      case 'o':
      case 'u':
        return endsInVowel ? "su" : "u";

      case 'ö':
      case 'ü':
        return endsInVowel ? "sü" : "ü";
    }

    return null;
  }

  /**
   * Genitive: n buffer after a vowel, so previous vowel 'u' with a vowel ending gives "nun".
   */
  private String possessorSuffix(char ch, boolean endsInVowel)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return endsInVowel ? "nın" : "ın";

      case 'e':
      case 'i':
        return endsInVowel ? "nin" : "in";

      case 'o':
      case 'u':
        return endsInVowel ? "nun" : "un";

      case 'ö':
      case 'ü':
        return endsInVowel ? "nün" : "ün";
    }

    return null;
  }

  /**
   * Accusative: y buffer after a vowel; as in the other tables, characters outside the eight
   * lowercase vowels return null.
   */
  private String objectifiedSuffix(char ch, boolean endsInVowel)
  {
    switch(ch)
    {
      case 'a':
      case 'ı':
        return endsInVowel ? "yı" : "ı";

      case 'e':
      case 'i':
        return endsInVowel ? "yi" : "i";

      case 'o':
      case 'u':
        return endsInVowel ? "yu" : "u";

      case 'ö':
      case 'ü':
        return endsInVowel ? "yü" : "ü";
    }

    return null;
  }
}
