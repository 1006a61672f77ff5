package com.oracle.determinations.util.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * Contains a number of convenience or general purpose functions that are not present in the JDK.
 * </p>
 *
 */
public final class StringUtils {

  private static final String EMPTY_STRING = "";

  /**
   * Do not allow instantiation of this class.
   */
  private StringUtils() {
    ;
  }

  /**
   * Gerneral purpose function to split a string into substrings based on the specified delimiter.
   * 
   * @param str
   *          The string to parse
   * @param delimiter
   *          The delimiter used to identify substring boundaries.
   * 
   * @return The resulting substrings.
   */
  public static String[] split(String str, String delimiter) {

    List<String> values = new ArrayList<>();
    int pos = 0;
    int nextPos = str.indexOf(delimiter, pos);
    while (nextPos >= 0) {
      values.add(str.substring(pos, nextPos));
      pos = nextPos + delimiter.length();
      nextPos = str.indexOf(delimiter, pos);
    }
    // The remainder is always added, unlike StrTokeniser. So "a,,b," with "," gives "a", "", "b",
    // "", and an empty string gives one empty element.
    values.add(str.substring(pos));
    String[] valueArray = new String[values.size()];
    values.toArray(valueArray);
    return valueArray;
  }

  /**
   * Tests whether the specified string contains a specified substring.
   * 
   * @param str
   *          The string to be searched.
   * @param search
   *          The substring to look for.
   * @return <code>true</code> if the substring is found, <code>false</code> otherwise.
   */
  public static boolean contains(String str, String search) {
    return str.indexOf(search) >= 0;
  }

  /**
   * Tests whether the given string is <code>null</code>, or empty.
   * 
   * @param str
   *          The string to be tested
   * @return <code>true</code> if the string is an empty string, or
   *         contains only whitespace/control characters, or if the string reference is
   *         <code>null</code>. <code>false</code> otherwise.
   */
  public static boolean isEmpty(String str) {
    // String.trim removes every character up to U+0020, so strings of spaces and control
    // characters count as empty.
    return str == null || EMPTY_STRING.equals(str.trim());
  }

  /**
   * Replaces all occurrences of the specified substring within the specified string with
   * the specified replacement string.
   * 
   * @param str
   *          The string to search within.
   * @param find
   *          The substring to be replaced.
   * @param replace
   *          The string used to replace the substring.
   * @return A string with any instances of "find" replaced by "replace"
   */
  public static String replace(String str, String find, String replace) {
    int pos = str.indexOf(find);
    if (pos < 0) {
      return str;
    }
    int lastPos = 0;
    String result = EMPTY_STRING;
    while (pos >= 0) {
      result += str.substring(lastPos, pos) + replace;
      // The search resumes after the match, so matches never overlap and replacement text is not
      // rescanned: "aaa" with "aa" gives one replacement.
      lastPos = pos + find.length();
      pos = str.indexOf(find, lastPos);
    }
    result += str.substring(lastPos);
    return result;
  }

  /**
   * Converts an array of CharSequence objects to a single string where separator is inserted
   * between each string.
   * Example: StringUtils.join({"one","two","three"},", ") returns "one, two, three".
   * 
   * @param source
   *          The array of string or character sequences to be joined
   * @param separator
   *          The string used to separate each of the source array elements.
   * @return The resulting string consisting of each of the source string elements separated by the
   *         given separator.
   */
  public static <T extends CharSequence> String join(T[] source, String separator) {
    StringBuilder builder = new StringBuilder();

    for (int i = 0; i < source.length; i++) {
      CharSequence value = source[i];
      if (i > 0) {
        builder.append(separator);
      }
      // A null element is appended as the text "null".
      builder.append(value);
    }

    return builder.toString();
  }

  /**
   * Concatenates a set of string elements separated by a separator string.
   * 
   * @param source
   *          The iterable list of character sequences to be joined
   * @param separator
   *          The string used to separate each of the source array elements.
   * @return The resulting string consisting of each of the source string elements separated by the
   *         given separator.
   */
  public static String join(Iterable<? extends CharSequence> source, String separator) {
    StringBuilder builder = new StringBuilder();

    boolean first = true;
    for (CharSequence value : source) {
      if (!first) {
        builder.append(separator);
      } else {
        first = false;
      }
      builder.append(value);
    }

    return builder.toString();
  }

  /**
   * Encodes any special HTML characters. Any characters below 32 or above 127
   * will also be converted to the corresponding decimal numeric character
   * reference, such as &amp;#233;.
   * 
   * @param v The input string to be HTML encoded.
   * 
   * @return The encoded string.
   * 
   */
  public static String htmlEncode(String v) {
    StringBuilder builder = new StringBuilder();
    for (int idx = 0; idx < v.length(); ++idx) {
      char ch = v.charAt(idx);
      switch (ch) {
        case '<':
          builder.append("&lt;");
          break;

        case '>':
          builder.append("&gt;");
          break;

        case '\'':
          builder.append("&apos;");
          break;

        case '&':
          builder.append("&amp;");
          break;

        case '"':
          builder.append("&quot;");
          break;

        default:
          // Control characters such as a newline become &#10;, while 127 itself is passed through
          // unchanged.
          if (ch < 32 || ch > 127) {
            int cp = v.codePointAt(idx);
            builder.append("&#" + cp + ";");
            idx += Character.charCount(cp) - 1;
          } else {
            builder.append(ch);
          }
      }
    }
    return builder.toString();
  }

  /**
   * Splits a string into blocks of text where each block consists of characters of the same
   * type (e.g. uppercase or lowercase letters). A boundary is marked wherever the character type
   * changes, except for a transition from uppercase to lowercase, which is treated as title case.
   * 
   * @param str
   *          The string to be split into blocks.
   * @return
   *         A block split array of strings.
   *         Any leading capital letters are NOT split (e.g. "CamelCase" is split into "Camel" and
   *         "Case" but not "C" and "amel"). Other transitions (e.g. from letters to digits) are
   *         split. Returns <code>null</code> if the specified input string is <code>null</code>.
   */
  public static String[] splitTitleCase(String str) {
    String[] result = null;
    if (str != null) {
      List<String> resultList = new ArrayList<>();
      int lastType = 0; // Initially we don't know what the type of characters are.
      int rIndex = 0;
      int rStart = 0;
      int uppercaseCount = 0;
      while (rIndex < str.length()) {
        char c = str.charAt(rIndex);
        int cType = Character.getType(c);
        // Any other change of character type splits, so "abc123" gives "abc" and "123", and a
        // space forms its own block.
        if (lastType != 0 && lastType != cType) {
          boolean isTitleCase = lastType == Character.UPPERCASE_LETTER && cType == Character.LOWERCASE_LETTER;
          if (!isTitleCase) {
            resultList.add(str.substring(rStart, rIndex));
            rStart = rIndex;
          } else if (isTitleCase && uppercaseCount > 1) {
            resultList.add(str.substring(rStart, rIndex - 1));
            rStart = rIndex - 1;
          }
        }
        lastType = cType;
        // Counts consecutive uppercase letters; any other type resets it to zero.
        uppercaseCount = cType == Character.UPPERCASE_LETTER ? uppercaseCount + 1 : 0;
        ++rIndex;
      }
      if (rStart < rIndex) {
        resultList.add(str.substring(rStart));
      }
      // An empty input gives an empty array, not null.
      result = resultList.toArray(new String[0]);
    }
    return result;
  }

  /**
   * Converts a string such that the initial character is converted to a capital letter, if the
   * current initial character is a letter.
   * 
   * @param text
   *          The string to be amended.
   * @return The amended string.
   */
  public static String toTitleCase(String text) {
    // A blank string such as "  " is returned unchanged, because isEmpty trims before testing.
    if (!isEmpty(text)) {
      char c = text.charAt(0);
      text = Character.toTitleCase(c) + text.substring(1);
    }
    return text;
  }

  /**
   * This function is the same as String.trim but also accepts null.
   * 
   * @param str
   *          The string to trim
   * @return The trimmed string, or <code>null</code> if the input is <code>null</code>
   * 
   */
  public static String trim(String str) {

    if (str == null) {
      return str;
    }

    return str.trim();
  }

  /**
   * Tests if two strings are equal. Regards <code>null</code> values as equal.
   * 
   * @param source
   *          The first string to compare
   * @param target
   *          The second string to compare.
   * @return
   *         <li><code>true</code> if the strings match. If both strings are <code>null</code>
   *         regards these as matching.
   *         <li><code>false</code> if one of the strings are non-<code>null</code>
   */
  public static boolean equals(String source, String target) {
    if (source == null && target == null) {
      return true;
    } else if (source != null && target == null) {
      return false;
    } else if (source == null && target != null) {
      return false;
    } else {
      return source.equals(target);
    }
  }

  private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  public static String toHexString(byte[] data) {

    // Two uppercase hex digits per byte with no separators; an empty array gives an empty string.
    char[] response = new char[data.length * 2];

    int pos = 0;
    for (int idx = 0; idx < data.length; ++idx) {
      // Bytes are sign-extended, but masking after the shift keeps each nibble in 0..15: (byte)
      // 0xAB is -85 and yields "AB".
      int v = data[idx];
      response[pos++] = hexArray[(v >> 4) & 0x0F];
      response[pos++] = hexArray[v & 0x0F];
    }

    return new String(response);

  }


  /**
   * Replaces each "{n}" in the pattern with the text of argument n; other text, quotes included,
   * is kept as it is. For example ("Property '{0}' of {1}", "a", 2) gives "Property 'a' of 2". A
   * placeholder without an argument is kept.
   */
  public static String format(String pattern, Object... args) {
    if (pattern == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(pattern.length() + 16);
    int i = 0;
    while (i < pattern.length()) {
      char c = pattern.charAt(i);
      if (c == '{') {
        int close = pattern.indexOf('}', i + 1);
        if (close > i + 1) {
          String index = pattern.substring(i + 1, close);
          if (index.chars().allMatch(Character::isDigit) && index.length() < 6) {
            int n = Integer.parseInt(index);
            if (args != null && n < args.length) {
              sb.append(String.valueOf(args[n]));
              i = close + 1;
              continue;
            }
          }
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  /**
   * The text of each value, in order.
   */
  public static List<String> toStringList(Collection<?> values) {
    List<String> result = new ArrayList<>(values.size());
    for (Object v : values) {
      result.add(String.valueOf(v));
    }
    return result;
  }
}
