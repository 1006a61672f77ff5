package com.oracle.determinations.util.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string on a single delimiter character, optionally ignoring delimiters between quote
 * characters. Tokens are computed on first request and cached.
 */
public final class StrTokeniser {
  // ... attributes

  /** used to signify that no quote character is used. */
  private static final char NULLCHAR = 0;

  /**
   * The delimiter/separator character.
   */
  private final char mDelim;

  /**
   * The quote character.
   */
  private final char mQuote;

  /**
   * The String to be parsed.
   */
  private final String mStr;

  /**
   * The list of tokens parsed from the data string.
   */
  private List<String> mTokens;

  /**
   * Whether empty tokens are left out of the token list. They are kept unless this is set.
   */
  private boolean mIgnoreEmptyTokens;

  // ... constructors

  public StrTokeniser(final String str, final char delim) {
    // NULLCHAR (char 0) means no quoting, so a NUL character cannot itself act as the quote.
    this(str, delim, NULLCHAR);
  }

  public StrTokeniser(final String str, final char delim, final char quote) {
    mDelim = delim;
    mQuote = quote;
    mStr = str;
    mTokens = null;
  }

  // ... interface

  /**
   * Sets whether empty tokens (between adjacent delimiters) are left out of the token list.
   *
   * @param ignoreEmptyTokens true to leave them out
   */
  public void setIgnoreEmptyTokens(final boolean ignoreEmptyTokens) {
    mIgnoreEmptyTokens = ignoreEmptyTokens;
    mTokens = null;
  }

  /**
   * Returns an array of the tokens parsed from the String.
   * 
   * @return An array containing the tokens parsed from this tokeniser's String
   */
  public String[] getTokenList() {
    if (mTokens == null) {
      tokenise();
    }

    // Each call returns a new array, so callers cannot alter the cached list.
    return mTokens.toArray(new String[mTokens.size()]);
  }

  // ... helper methods

  /**
   * Examines the String passed to the constructor and splits it into a list of tokens.
   */
  private void tokenise() {
    mTokens = new ArrayList<>();
    if (mQuote == NULLCHAR) {
      int tStart = 0;
      int tIndex = 0;

      for (tIndex = 0; tIndex < mStr.length(); ++tIndex) {
        final char c = mStr.charAt(tIndex);

        if (c == mDelim) {
          addToken(mStr, tStart, tIndex);
          tStart = tIndex + 1;
        }
      }

      // Empty tokens between delimiters are kept, but a trailing delimiter adds none: "a,,b,"
      // gives "a", "", "b".
      if (tStart < tIndex) {
        addToken(mStr, tStart, tIndex);
      }
    } else {
      boolean inQuote = false;
      int tStart = 0;
      int tIndex = 0;

      for (tIndex = 0; tIndex < mStr.length(); ++tIndex) {
        final char c = mStr.charAt(tIndex);

        if (c == mQuote) {
          inQuote = !inQuote;
        } else if (!inQuote && c == mDelim) {
          addToken(mStr, tStart, tIndex);
          tStart = tIndex + 1;
        }
      }

      // Text after an unclosed quote is dropped: a,"b,c gives only "a".
      if (!inQuote && tStart < tIndex) {
        addToken(mStr, tStart, tIndex);
      }
    }
  }

  private void addToken(final String str, final int start, final int end) {
    String token = str.substring(start, end);
    // Surrounding quotes are stripped only when a token both starts and ends with the quote;
    // quotes inside are kept.
    if (mQuote != NULLCHAR && token.length() > 1 && token.charAt(0) == mQuote
        && token.charAt(token.length() - 1) == mQuote) {
      token = token.substring(1, token.length() - 1);
    }
    if (mIgnoreEmptyTokens && token.isEmpty()) {
      return;
    }
    mTokens.add(token);
  }
}
