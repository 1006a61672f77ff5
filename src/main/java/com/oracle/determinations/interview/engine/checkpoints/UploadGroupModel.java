/*
 * Upload rules that a restore checks each stored file and the file count against.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.UploadFile;

public interface UploadGroupModel 
{
    public boolean whiteListAllows(UploadFile f);
    
    public int getMaximumFiles();
}
