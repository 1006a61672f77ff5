/*
 * Reports an upload file refused by an upload group because of its extension, keeping both objects
 * for handlers and naming each in quotes in the message.
 */
package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;

public class InvalidFileExtensionException extends DeterminationsEngineException {

	private static final long serialVersionUID = 5903084002049844708L;
	private UploadFile file;
    private UploadGroup group;
    public InvalidFileExtensionException(UploadFile file, UploadGroup group){
        // Both arguments are dereferenced here, so a null file or group throws
        // NullPointerException.
        super("Can not set upload file \"" + file.getFileName() + "\" in upload group \"" + group.getName() + "\". File extension not allowed.");
        this.file = file;
        this.group = group;
    }
    
	public UploadFile getFile() {
		return file;
	}


	public UploadGroup getGroup() {
		return group;
	}
}
