/*
 * Builds a CAPTCHA image and WAV audio from the answer stored in the session under a challenge id,
 * using a proxy session that supplies only the answer map. The image is decoded to check its size,
 * and the WAV header fields are checked against the byte length. A challenge id with no stored
 * answer must raise WebInterviewException.
 */
package com.oracle.determinations.interview.web.v2_0.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The CAPTCHA image and audio are made from the challenge kept in the session.
 */
public class CaptchaGeneratorTest
{
    /**
     * The proxy implements only getCaptchaAnswers; any other session call throws, so the test
     * fails if the generator starts to depend on more of the session.
     */
    private static SessionContext contextWithAnswers(Map<String, String> answers)
    {
        return (SessionContext)Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
            new Class<?>[] { SessionContext.class },
            (proxy, method, args) -> {
                if (method.getName().equals("getCaptchaAnswers"))
                    return answers;
                throw new UnsupportedOperationException(method.getName());
            });
    }

    @Test
    public void imageAndAudioOfAChallenge() throws Exception
    {
        Map<String, String> answers = new HashMap<>();
        answers.put("cap1", "k3x9a");
        SessionContext ctx = contextWithAnswers(answers);

        // The bytes must decode as an image whose width is fixed at 170 pixels, whatever the
        // answer is.
        byte[] png = CaptchaGenerator.generateCaptchaImage(ctx, "cap1").getContentAsBytes();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertNotNull(img);
        assertEquals(170, img.getWidth());

        byte[] wav = CaptchaGenerator.generateCaptchaAudio(ctx, "cap1").getContentAsBytes();
        // WAV header fields are little-endian.
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF chunk size at offset 4 counts every byte after the first 8.
        assertEquals(wav.length - 8, b.getInt(4));
        // The data chunk size at offset 40 counts everything after the 44-byte header, so the
        // header has no extra chunks.
        assertEquals(wav.length - 44, b.getInt(40));
        // five characters of 0.75 s at 8000 16-bit samples a second
        assertEquals(5 * 6000 * 2, wav.length - 44);
    }

    @Test
    public void noChallengeNoCaptcha()
    {
        // An empty answer map means there is no answer under "cap1", so no image can be made.
        SessionContext ctx = contextWithAnswers(new HashMap<>());
        assertThrows(WebInterviewException.class, () -> CaptchaGenerator.generateCaptchaImage(ctx, "cap1"));
    }
}
