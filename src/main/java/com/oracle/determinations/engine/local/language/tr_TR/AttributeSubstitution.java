/*
 * Parses the body of one placeholder into a name, optional comma-separated flags, optional
 * unknown-value text and an optional pronoun. The constructor sets every part once, and each
 * getter returns null for a part that is absent.
 */
package com.oracle.determinations.engine.local.language.tr_TR;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/* package */ class AttributeSubstitution
{
  public AttributeSubstitution(String substitutionString)
  {
    int flagsAt = substitutionString.indexOf('{');
    int unknownTextAt = substitutionString.indexOf("unknown='", flagsAt);

    if (flagsAt >= 0)
    {
      int valueFlagsAt = flagsAt + 1;

      // The name stops one character before '{', dropping the separator there: "ad {plural}" gives
      // name "ad".
      int valueAt = flagsAt - 1;
      name = substitutionString.substring(0, valueAt);

      // The unknown text starts after the nine-character "unknown='" marker and runs to the first
      // unescaped quote; a backslash copies the next character literally.
      int defaultCharAt = unknownTextAt >= 0 ? unknownTextAt + 9 : substitutionString.length();
      StringBuffer buffer = new StringBuffer();
      while (defaultCharAt < substitutionString.length())
      {
        if (substitutionString.charAt(defaultCharAt) == '\\')
        {
          buffer.append(substitutionString.charAt(defaultCharAt + 1));
          defaultCharAt += 2;
        }
        else if (substitutionString.charAt(defaultCharAt) != '\'')
        {
          buffer.append(substitutionString.charAt(defaultCharAt));
          defaultCharAt++;
        }
        else
        {
          break;
        }
      }
      unknown = unknownTextAt >= 0 ? buffer.toString() : null;
      buffer.setLength(0);
      // A pronoun is read only when a comma directly follows that closing quote. The scan skips
      // the comma and the next nine characters, then copies up to a quote.
      if (defaultCharAt + 1 < substitutionString.length() && substitutionString.charAt(defaultCharAt + 1) == ',')
      {
        int pronounAt = defaultCharAt + 10;
        while (pronounAt < substitutionString.length())
        {
          if (substitutionString.charAt(pronounAt) != '\'')
          {
            buffer.append(substitutionString.charAt(pronounAt));
            pronounAt++;
          }
          else
          {
            break;
          }
        }
        pronoun = buffer.toString();
      }

      // Flags end just before the unknown marker, or at '}'; with neither, the end is -1, the flag
      // string is empty and flags stays null.
      int flagsEndAt = unknownTextAt >= 0 ? unknownTextAt - 1 : substitutionString.indexOf('}', valueFlagsAt);
      String flagString = substitutionString.substring(valueFlagsAt, Math.max(valueFlagsAt, flagsEndAt));
      if (flagString != null && flagString.length() > 0)
      {
        flags = splitCommas(flagString);
      }
    }
    else
    {
      name = substitutionString;
    }
  }

  private static String[] splitCommas(String str)
  {
    StringTokenizer tok = new StringTokenizer(str, ",");
    List list = new ArrayList();
    while (tok.hasMoreTokens())
    {
      list.add(tok.nextToken());
    }
    String[] arr = new String[list.size()];
    list.toArray(arr);
    return arr;
  }

  public String getName()
  {
    return name;
  }

  public String getUnknown()
  {
    return unknown;
  }

  public String getPronoun()
  {
    return pronoun;
  }

  public String[] getFlags()
  {
    return flags;
  }

  protected String   name = null;
  protected String   unknown = null;
  protected String   pronoun = null;
  protected String[] flags = null;
}
