package com.oracle.determinations.hub.util;

import com.oracle.determinations.util.localization.Localizable;
import com.oracle.determinations.util.localization.Localizer;
import com.oracle.determinations.util.text.HTMLUtils;
import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Translations are looked up with the English text as the key. A missing key or null properties
 * falls back to the English text itself.
 */
public final class HubLocalizer implements Localizer {

  private final Locale locale;
  private final Properties localeStrings;

  public HubLocalizer(Locale locale, Properties localeStrings) {

    // localeStrings may be null, which means no translation at all.
    if (locale == null) {
      throw new IllegalArgumentException("locale cannot be null");
    }
    this.localeStrings = localeStrings;
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }

  @Override
  public String localize(Localizable message) {
    // Already localized messages are returned as they are, and their arguments are not applied.
    if (message.isLocalizedAndFormatted()) {
      return message.getMessageUnformatted();
    } else {
      String messageText = localizeInternal(message.getMessageUnformatted());
      return StringUtils.format(messageText, message.getMessageArgs());
    }
  }

  public String localizeInternal(String message) {
    if (localeStrings == null) {
      return message;
    }

    String local = localeStrings.getProperty(message);
    if (local != null) {
      return local;
    }

    return message;
  }

  /**
   * Creates an internationalized String that may contain HTML formatting tags. This method should be
   * used when the complete text of the message needs to be translated including the HTML formatting.
   * 
   * The message should contain a placeholder such as {0} to represent a value from the arguments,
   * HTML-encoded when inserted. Use &lt;0&gt; and &lt;/0&gt; for tagging a section with an HTML tag:
   * the opening placeholder is replaced by the argument at that index as is, and the closing one by
   * the matching close tag. For example &lt;4&gt;...&lt;/4&gt; uses the value from arguments index 4.
   * 
   * @param message The message, in English, of the full string to be internationalized.
   * @return The String internationalized for this localizer's locale, with placeholder values
   *         included and HTML embedded.
   */
  public String html(Localizable message) {
    return html(message.getMessageUnformatted(), message.getMessageArgs());
  }

  /**
   * In {n}, the argument is HTML-encoded. In <n>, it is inserted raw, and </n> becomes the close
   * tag derived from it. For example, "Click <0>here</0>" with argument "<b class=x>" gives "Click
   * <b class=x>here</b>".
   */
  public String html(String englishText, Object... args) {

    String text = englishText;
    if (localeStrings != null) {
      String localisedText = localeStrings.getProperty(text);

      if (localisedText != null) {
        text = localisedText;
      }
    }

    StringBuilder out = new StringBuilder(text.length());

    // This is a one-element array so the helper methods can advance a shared cursor.
    int[] pos = new int[] { 0 };
    while (pos[0] < text.length()) {
      // Every '<' or '{' in the text must start a placeholder, or a RuntimeException is thrown, so
      // a literal '<' or '{' cannot appear.
      if (parseChar(text, pos, '<')) {
        boolean closeTag = parseChar(text, pos, '/');
        int argIdx = requireInt(text, pos);
        requireChar(text, pos, '>');
        if (closeTag) {
          // An index beyond args throws ArrayIndexOutOfBoundsException.
          out.append(buildCloseTag(args[argIdx].toString()));
        } else {
          out.append(args[argIdx]);
        }
      } else if (parseChar(text, pos, '{')) {
        int argIdx = requireInt(text, pos);
        requireChar(text, pos, '}');
        out.append(HTMLUtils.encode(args[argIdx].toString()));
      } else {
        out.append(text.charAt(pos[0]));
        pos[0]++;
      }
    }

    return out.toString();
  }

  /**
   * The tag name is the run of letters and digits after the first character, so "<b class=x>"
   * gives "</b>".
   */
  private static String buildCloseTag(String openTag) {
    int endTagName;
    for (endTagName = 1; endTagName < openTag.length()
      && Character.isLetterOrDigit(openTag.charAt(endTagName)); endTagName++) {
      ;
    }

    return "</" + openTag.substring(1, endTagName) + ">";
  }

  /**
   * This consumes the longest run of digits and leaves the cursor after it. If there is no digit,
   * it throws.
   */
  private static int requireInt(String text, int[] ioPos) {
    int value = 0;
    int pos = ioPos[0];
    if (pos >= text.length() || !Character.isDigit(text.charAt(pos))) {
      throw new RuntimeException("missing argument index");
    }

    while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
      value = value * 10 + (text.charAt(pos) - '0');
      pos++;
    }

    ioPos[0] = pos;
    return value;
  }

  private static void requireChar(String text, int[] ioPos, char expectedChar) {
    if (!parseChar(text, ioPos, expectedChar)) {
      throw new RuntimeException("Missing '" + expectedChar + "' at position " + ioPos[0]);
    }
  }

  /**
   * The cursor advances only on a match.
   */
  private static boolean parseChar(String text, int[] ioPos, char expectedChar) {
    if (ioPos[0] < text.length() && text.charAt(ioPos[0]) == expectedChar) {
      ioPos[0]++;
      return true;
    } else {
      return false;
    }
  }

  public String html(String text, ArrayList<Object> argsArray) {
    if (argsArray != null) {
      return html(text, argsArray.toArray());
    } else {
      // A null list means no arguments, so any placeholder in the text then throws.
      return html(text);
    }
  }

}
