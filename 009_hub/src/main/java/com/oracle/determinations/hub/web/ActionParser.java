package com.oracle.determinations.hub.web;

import com.w3c.encoding.URLUTF8Encoder;

import java.util.StringTokenizer;

import javax.servlet.ServletException;

/**
 *  Provides convenience methods for parsing the path of the request URI.
 */

public final class ActionParser
{
    /**
     * StringTokenizer merges runs of "/" and drops leading and trailing ones, so "/a//b/" yields
     * only "a" and "b". An empty component never appears.
     */
    private final StringTokenizer tokenizer;
    /**
     * Holds the decoded component that has not been consumed yet, or null once the path is used
     * up. hasNext, match and require all test this field.
     */
    private String lookahead = null;

    /**
     * Construct a new parser from the encoded URI path, e.g. "app/component1/component2".
     * Each "/"-separated component is decoded as it is read.
     */

    public ActionParser(String encodedUri)
    {
        this.tokenizer = new StringTokenizer(encodedUri, "/");

        if (tokenizer.hasMoreTokens()) {
            // The path is split before each part is decoded, so a slash that arrives
            // percent-encoded stays inside its component.
            lookahead = URLUTF8Encoder.decode(tokenizer.nextToken());
        }
    }

    private void consume()
    {
        if (tokenizer.hasMoreTokens()) {
            lookahead = URLUTF8Encoder.decode(tokenizer.nextToken());
        } else {
            lookahead = null;
        }
    }

    /**
     * Returns true if this parser has more components or false if it is at the end of the URI
     */

    public boolean hasNext()
    {
        return (lookahead != null);
    }

    /**
     * Consumes the next component and returns it. Throws an exception if this parser is at the end of its URI.
     */

    public String next() throws ServletException
    {
        if (lookahead == null) {
            throw new ServletException("incomplete URI");
        }

        final String nextComponent = lookahead;
        consume();
        return nextComponent;
    }

    /**
     * Consumes the next component, parses it as an int and returns it. If it is not an int, or if this parser is at the end of its URI, an exception is thrown.
     */

    public int nextInt() throws ServletException
    {
        final String nextComponent = lookahead;

        if (nextComponent == null) {
            throw new ServletException("incomplete URI");
        } else {
            try {
                // Parsing runs before consume, so a failed parse leaves the component unconsumed.
                // Signed values such as "-5" are accepted, while values beyond int range, e.g.
                // "2147483648", are reported as not an integer.
                final int intComponent = Integer.parseInt(nextComponent);

                consume();
                return intComponent;
            } catch (NumberFormatException e) {
                throw new ServletException("URI component not an integer");
            }
        }
    }

    /**
     * Consumes the next path component if it matches pathComponent and returns true. Does nothing and returns false otherwise.
     */

    public boolean match(String pathComponent)
    {
        // Calling equals on the argument makes the end of the path (null lookahead) a plain
        // non-match. The argument itself must not be null.
        if (pathComponent.equals(lookahead)) {
            consume();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consumes the next path component if it matches pathComponent. Throws an exception otherwise.
     */

    public void require(String pathComponent) throws ServletException
    {
        if (pathComponent.equals(lookahead)) {
            consume();
        } else {
            throw new ServletException("unrecognised URI");
        }
    }

    /**
     * Throws an exception if this parser is not at the end of its URI.
     */

    public void requireEnd() throws ServletException
    {
        if (hasNext()) {
            throw new ServletException("path URI contains extra information");
        }
    }
}
