/*
 * Produces CAPTCHA images and audio clips for the session and creates the random challenge text.
 * doGetResource reads a media type and an answer id from the request URI and asks CaptchaGenerator
 * for the matching resource. generateChallenge builds the text from the session's appearance
 * configuration. The action cannot be posted to and does not write back the session.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.v2_0.captcha.CaptchaGenerator;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.CacheControl;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import nl.captcha.text.producer.DefaultTextProducer;

public final class CaptchaAction extends Action {

	public static final String NAME = "captcha";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_AUDIO = "audio";
	
	private static final String CHAR_LEN = "captcha-length";
	
	/**
	 * The challenge text draws only on lowercase letters and digits.
	 */
	private static final char[] CHALLENGE_CHARS = "abcdefghijklmnopqrstuvwxyz1234567890".toCharArray();

	CaptchaAction(SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request) {
		super(contextCache, servletCtx, request);
	}

	@Override
	public Response doGetResource() {
		
		// Any failure, including an unrecognised type, becomes a FourOhFourError, so a bad captcha
		// request is answered as not found.
		try {
			final URI uri = request.getInterviewRequestURI();

			final String type = uri.getAdditionalParameter(0);

			final String answerId = uri.getAdditionalParameter(1);
			
			final BufferedResource file;
			
			if (type.equals(TYPE_IMAGE)) {
				file = CaptchaGenerator.generateCaptchaImage(context, answerId);
			} else if (type.equals(TYPE_AUDIO)) {
				file = CaptchaGenerator.generateCaptchaAudio(context, answerId);
			} else 
				throw new WebInterviewException("Unrecognised format type: "+type);

			return new DisplayBinaryResourceResponse(file, CacheControl.NO_CACHE_NO_STORE);
		} catch (Exception ex) {
			throw new FourOhFourError("Error processing captcha request: "+ex.getMessage(), ex);
		}
	}

	@Override
	public Response doSubmit() {
		throw new FourOhFourError("Can not post to: captcha");
	}

	@Override
	public boolean mutatesSession() {
		return false;
	}

	/**
	 * Maps a type to its file extension: image gives .png and audio gives .wav; any other type
	 * throws.
	 */
	public static String getExtForType(String type) {
		if (type.equals(TYPE_IMAGE))
			return ".png";
		if (type.equals(TYPE_AUDIO))
			return ".wav";
		
		throw new WebInterviewException("Unrecognised CAPTCHA type: "+type);
	}

	/**
	 * The text length comes from the captcha-length setting of the appearance configuration. With
	 * a length of 6, DefaultTextProducer returns six characters drawn from CHALLENGE_CHARS, for
	 * example k3m9qa.
	 */
	public static String generateChallenge(SessionContext ctx) {
		final OPAExtendedProperties appearanceProps = ctx.getResourceManager().getConfiguration("appearance");
		final int len = appearanceProps.getInt(CHAR_LEN);

		final DefaultTextProducer tp = new DefaultTextProducer(len, CHALLENGE_CHARS);
		return tp.getText();
	}
}
