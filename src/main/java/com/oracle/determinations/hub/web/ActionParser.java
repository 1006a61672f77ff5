package com.oracle.determinations.hub.web;

import com.w3c.encoding.URLUTF8Encoder;

import java.util.StringTokenizer;

import javax.servlet.ServletException;

/**
 * Splits a URI path on "/" into URL-decoded components and reads them with one component of
 * lookahead. Empty segments are dropped, so "a//b/" yields "a" then "b".
 */
public final class ActionParser {

  private final StringTokenizer tokenizer;
  /**
   * Holds the next decoded component, or null once every component has been read.
   */
  private       String lookahead = null;

  public ActionParser(String encodedUri) {

    tokenizer = new StringTokenizer(encodedUri, "/");
    if (tokenizer.hasMoreTokens()) {
      // Each component is decoded only after splitting, so an encoded "%2F" stays inside its
      // component and does not become a separator.
      lookahead = URLUTF8Encoder.decode(tokenizer.nextToken());
    }

  }

  private void consume() {

    if (tokenizer.hasMoreTokens()) {
      lookahead = URLUTF8Encoder.decode(tokenizer.nextToken());
    } else {
      lookahead = null;
    }

  }

  public boolean hasNext() {

    return lookahead != null;

  }

  // Consume and return next component
  // Throws if at end of stream
  public String next()
  throws ServletException {

    if (lookahead == null) {
      throw new ServletException("incomplete URI");
    }

    String nextComponent = lookahead;
    consume();

    return nextComponent;

  }

  // Assumes next component is an integer. Consume and return integer.
  // Throws if at end of stream or if next component is not an integer
  public int nextInt()
  throws ServletException {

    String nextComponent = lookahead;
    if (nextComponent == null) {
      throw new ServletException("incomplete URI");
    }

    try {
      // The component is consumed only after it parses, so a failed call leaves it as the
      // lookahead.
      int intComponent = Integer.parseInt(nextComponent);
      consume();
      return intComponent;
    } catch (NumberFormatException e) {
      throw new ServletException("URI component not an integer");
    }

  }

  // Consume next component if matched and return true
  // Return false if lookahead not matched.
  public boolean match(String pathComponent) {

    if (pathComponent.equals(lookahead)) {
      consume();
      return true;
    } else {
      return false;
    }

  }

  // Consume next component if matched.
  // Throws if not matched.
  public void require(String pathComponent) 
  throws ServletException {

    if (pathComponent.equals(lookahead)) {
      consume();
    } else {
      throw new ServletException("unrecognised URI");
    }

  }

  // Checks for end of stream
  // Throws if there is an remaining text
  public void requireEnd()
  throws ServletException {

    if (hasNext()) {
      throw new ServletException("path URI contains extra information");
    }

  }

  public String remainder() {

    String remainder = "";
    while (lookahead != null) {
      // Rejoins the rest with "/", e.g. remaining "a" and "b" give "a/b". Returns "" when nothing
      // is left.
      remainder += ((remainder.length() > 0) ? "/" : "") + lookahead;
      consume();
    }

    return remainder;

  }

}
