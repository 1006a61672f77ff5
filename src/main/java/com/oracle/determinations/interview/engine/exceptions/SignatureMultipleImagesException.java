package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;

/**
 * An Exception to be thrown when more than one Signature image has been added to an image based signature control 
 */
public class SignatureMultipleImagesException extends InterviewEngineException{

	private static final long serialVersionUID = -4797296385074408495L;

	/**
	 * @param ctrl The signature control that received multiple images
	 */
	public SignatureMultipleImagesException(SignatureInterviewControl ctrl) {
		// ctrl must not be null, because its id is read while the message is built. A null control
		// throws NullPointerException here.
		super("Multiple images submitted for signature control: " + ctrl.getId() + ". A signature control can only contain one image.");
		
	}

}
