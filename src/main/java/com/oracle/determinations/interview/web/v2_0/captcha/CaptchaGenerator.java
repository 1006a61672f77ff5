/*
 * Produces the PNG image and WAV audio for a CAPTCHA whose answer text is stored in the session
 * context's CAPTCHA answers under the given id. Both generators start from challenge, which reads
 * that text or fails when there is none. The image is drawn fresh on each call with random
 * colours, jitter and noise, so two requests for the same answer give different pixels. The audio
 * is built sample by sample, then wrapped in a hand-written WAV header by writeAscii, writeInt and
 * writeShort.
 */
package com.oracle.determinations.interview.web.v2_0.captcha;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.io.BufferedResource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

/**
 * Makes the image and the audio of a CAPTCHA challenge kept in the session context (under the
 * control's id). The image draws the characters with noise lines; the audio plays one tone
 * pattern per character (its position in the alphabet as a pitch).
 */
public final class CaptchaGenerator
{
    /**
     * One shared SecureRandom supplies the colours, jitter and line positions, so they cannot be
     * predicted from earlier images.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The audio's sample rate in samples per second; the tone length, pause length and header byte
     * rate all derive from it.
     */
    private static final int SAMPLE_RATE = 8000;

    private CaptchaGenerator()
    {
    }

    private static String challenge(SessionContext context, String answerId)
    {
        String text = context.getCaptchaAnswers().get(answerId);
        if (text == null)
            throw new WebInterviewException("No CAPTCHA challenge for: " + answerId);
        return text;
    }

    public static BufferedResource generateCaptchaImage(SessionContext context, String answerId)
    {
        String text = challenge(context, answerId);
        // Each character gets a 30-pixel cell, plus 10 pixels of margin on each side. Five
        // characters give an image 170 pixels wide.
        int width = 30 * text.length() + 20;
        int height = 50;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try
        {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
            for (int i = 0; i < text.length(); i++)
            {
                // Text colour channels stay below 120, so the characters are dark on the white
                // background.
                g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
                // The baseline of 35 moves by -4 to +3 pixels for each character.
                g.drawString(String.valueOf(text.charAt(i)), 10 + 30 * i, 35 + RANDOM.nextInt(8) - 4);
            }
            g.setStroke(new BasicStroke(1.5f));
            // Five noise lines in lighter colours (channels below 200) cross the text at random.
            for (int i = 0; i < 5; i++)
            {
                g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
                g.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
            }
        }
        finally
        {
            // The graphics context is released even when drawing throws.
            g.dispose();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            // ImageIO declares IOException, so a failure is rethrown as the interview's own
            // exception.
            ImageIO.write(img, "png", bos);
        }
        catch (IOException ex)
        {
            throw new WebInterviewException("Could not write the CAPTCHA image", ex);
        }
        return new BufferedResource(bos.toByteArray(), "captcha.png");
    }

    /**
     * A 16-bit mono WAV: for each character a tone (pitch from the character) and a pause.
     */
    public static BufferedResource generateCaptchaAudio(SessionContext context, String answerId)
    {
        String text = challenge(context, answerId);
        // A tone lasts half a second (4000 samples) and a pause a quarter second (2000). Four
        // characters need 24000 samples, which is 48000 bytes of 16-bit data.
        int toneSamples = SAMPLE_RATE / 2;
        int pauseSamples = SAMPLE_RATE / 4;
        int samples = text.length() * (toneSamples + pauseSamples);
        byte[] pcm = new byte[samples * 2];
        int pos = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = Character.toLowerCase(text.charAt(i));
            // Lower-case letters map to 0..25 and digits to 26..35; any character below 'a' maps
            // to 0. Upper case is lowered first, so 'C' and 'c' both give index 2.
            int index = Character.isDigit(c) ? 26 + (c - '0') : Math.max(0, c - 'a');
            // Pitch rises 40 Hz per index from 300 Hz: 'c' plays 380 Hz and '7' (index 33) plays
            // 1620 Hz.
            double freq = 300 + 40 * index;
            for (int s = 0; s < toneSamples; s++)
            {
                // An amplitude of 12000 stays well inside the 16-bit range of ±32767.
                short v = (short)(Math.sin(2 * Math.PI * freq * s / SAMPLE_RATE) * 12000);
                // WAV samples are little-endian, so the low byte comes first.
                pcm[pos++] = (byte)v;
                pcm[pos++] = (byte)(v >> 8);
            }
            // Skipping the pause bytes leaves them as the array's initial zeros, which is silence.
            pos += pauseSamples * 2;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(44 + pcm.length);
        writeAscii(bos, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: a 44-byte header plus data, minus
        // 8, gives 36 plus the data length.
        writeInt(bos, 36 + pcm.length);
        writeAscii(bos, "WAVEfmt ");
        // A 16-byte fmt chunk: format 1 (PCM), one channel, the sample rate, a byte rate of rate
        // times 2, a block align of 2 bytes, and 16 bits per sample.
        writeInt(bos, 16);
        writeShort(bos, 1);
        writeShort(bos, 1);
        writeInt(bos, SAMPLE_RATE);
        writeInt(bos, SAMPLE_RATE * 2);
        writeShort(bos, 2);
        writeShort(bos, 16);
        writeAscii(bos, "data");
        writeInt(bos, pcm.length);
        bos.write(pcm, 0, pcm.length);
        return new BufferedResource(bos.toByteArray(), "captcha.wav");
    }

    private static void writeAscii(ByteArrayOutputStream bos, String s)
    {
        for (int i = 0; i < s.length(); i++)
            bos.write(s.charAt(i));
    }

    /**
     * Writes little-endian. ByteArrayOutputStream.write(int) keeps only the low 8 bits of each
     * shifted value.
     */
    private static void writeInt(ByteArrayOutputStream bos, int v)
    {
        bos.write(v);
        bos.write(v >> 8);
        bos.write(v >> 16);
        bos.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream bos, int v)
    {
        bos.write(v);
        bos.write(v >> 8);
    }
}
