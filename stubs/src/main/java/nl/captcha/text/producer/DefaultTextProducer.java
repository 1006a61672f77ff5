package nl.captcha.text.producer;

import java.security.SecureRandom;

/**
 * Stand-in for the SimpleCaptcha library's text producer (not served by a registry): a random
 * challenge of the given length drawn from the given characters.
 */
public class DefaultTextProducer
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int length;
    private final char[] chars;

    public DefaultTextProducer(int length, char[] chars)
    {
        this.length = length;
        this.chars = chars.clone();
    }

    public String getText()
    {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(chars[RANDOM.nextInt(chars.length)]);
        return sb.toString();
    }
}
