package com.oracle.determinations.util.text;

public final class HTMLUtils {
  
  private HTMLUtils() {
  }

  /**
   * Decodes HTML entities
   * @param text The text to decode
   * @return The decoded text or and empty string if it's null
   */
  public static final String decode(String text) {
    if (text == null) {
      return "";
    }
    final int len = text.length();
    StringBuilder message = null; // Don't construct this until it is needed.
    int prev = 0;
    int curr;
    for (curr = 0; curr < len; ++curr) {
      char c = text.charAt(curr);
      if (c == '&') { // this represents the start of a HTML entity
        int end;
        for (end = curr + 1; (end < len && text.charAt(end) != ';'); ++end) {
          // Intentionally empty block
        }
        if (end < len) {
          String encodedText = text.substring(curr + 1, end);
          int toAppend = '\u0000';
          if (encodedText.length() > 1) {
            if (encodedText.charAt(0) == '#') {
              int intVal = -1;
              if (encodedText.charAt(1) == 'x') {
                try {
                  intVal = Integer.parseInt(encodedText.substring(2), 16);
                } catch (NumberFormatException e) {
                }
              } else {
                try {
                  intVal = Integer.parseInt(encodedText.substring(1));
                } catch (NumberFormatException e) {
                }
              }

              if (intVal != -1) {
                toAppend = Character.isValidCodePoint(intVal) ? intVal : (char) intVal;
              }
            } else {
              switch (encodedText) {
                case "quot":
                  toAppend = '"';
                  break;
                case "lt":
                  toAppend = '<';
                  break;
                case "gt":
                  toAppend = '>';
                  break;
                case "amp":
                  toAppend = '&';
                  break;
                default:
              }
            }
          }

          if (toAppend != '\u0000') {
            if (message == null) {
              message = new StringBuilder(len);
            }
            // Copy all of the preceding chunk that did not contain a
            // relevant char, if any.
            if (prev < curr) {
              message.append(text.substring(prev, curr));
            }
            message.appendCodePoint(toAppend);
            curr = end;
            prev = curr + 1;
          }
        }
      }
    }
    // Always return a different String instance if we decoded something.
    // If nothing was decoded, answer with the same string
    // instance that we were passed.
    if (message == null) {
      return text;
    }
    if (prev < curr) {
      message.append(text.substring(prev));
    }
    return message.toString();
  }

  /**
   * Encodes HTML entities
   * @param text The text to encode
   * @return The encoded text or and empty string if it's null
   */
  public static final String encode(String text) {
    if (text == null) {
      return "";
    }

    final int len = text.length();
    StringBuilder message = null; // Don't construct this until it is needed.
    int prev = 0;
    int curr;
    for (curr = 0; curr < len; ++curr) {
      char c = text.charAt(curr);
      switch (c) {
        case '&':
          if (message == null) {
            message = new StringBuilder(len + 4);
          }
          // Copy all of the preceding chunk that did not contain a
          // relevant char, if any.
          if (prev < curr) {
            message.append(text.substring(prev, curr));
          }
          message.append("&amp;");
          prev = curr + 1;
          break;

        case '"':
          if (message == null) {
            message = new StringBuilder(len + 5);
          }
          // Copy all of the preceding chunk that did not contain a
          // relevant char, if any.
          if (prev < curr) {
            message.append(text.substring(prev, curr));
          }
          message.append("&quot;");
          prev = curr + 1;
          break;

        case '<':
          if (message == null) {
            message = new StringBuilder(len + 3);
          }
          // Copy all of the preceding chunk that did not contain a
          // relevant char, if any.
          if (prev < curr) {
            message.append(text.substring(prev, curr));
          }
          message.append("&lt;");
          prev = curr + 1;
          break;

        case '>':
          if (message == null) {
            message = new StringBuilder(len + 3);
          }
          // Copy all of the preceding chunk that did not contain a
          // relevant char, if any.
          if (prev < curr) {
            message.append(text.substring(prev, curr));
          }
          message.append("&gt;");
          prev = curr + 1;
          break;

        default:
          // c >= 0x80 represents a character that is outside of the
          // ASCII range (U+0000..U+007F) so will be encoded as the
          // decimal reference &#NNN; to be HTML safe.
          if (c >= 0x80) {
            if (message == null) {
              message = new StringBuilder(len + 8);
            }
            // Copy all of the preceding chunk that did not contain a
            // relevant char, if any.
            if (prev < curr) {
              message.append(text.substring(prev, curr));
            }
            int cp = text.codePointAt(curr);
            message.append("&#").append(cp).append(';');
            curr += Character.charCount(cp) - 1;
            prev = curr + 1;
          }
          break;
      }
    }
    // Always return a different String instance if we encoded something.
    // If the encoding did not encode anything, answer with the same string
    // instance that we were passed.
    if (message == null) {
      return text;
    }
    if (prev < curr) {
      message.append(text.substring(prev));
    }
    return message.toString();
  }

  /**
   * Replaces each run of white space (spaces, tabs, line breaks, no-break spaces) with one space
   * and trims the ends; null stays null.
   */
  public static final String normalizeWhitespace(String text) {
    if (text == null) {
      return null;
    }
    return text.replaceAll("[\\s\\u00a0]+", " ").trim();
  }
}
