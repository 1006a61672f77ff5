/*
 * Unpacks a project snapshot zip once, at construction, and keeps two parts of it: the module
 * metadata JSON and the bytes of the compiled rulebase zip. The getters only read those fields,
 * and each returns null when the snapshot lacked that part.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SnapshotView
{

    private byte[]      compiledRulebase;
    private JSONObject  moduleMetadataDefinition;
    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  PUBLIC METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    public SnapshotView(byte[] snapshotData)
        throws IOException
    {
        super();
        parseSnapshot(ByteBuffer.wrap(snapshotData));
    }

    public SnapshotView(ByteBuffer snapshotData)
        throws IOException
    {
        super();
        parseSnapshot(snapshotData);
    }
    
    public boolean hasCompiledRulebase()
    {
        return compiledRulebase != null;
    }
    
    public byte[] getCompiledRulebase()
    {
        // Hands out a copy, so callers cannot change the stored bytes; the buffer and container
        // getters below wrap the stored array instead.
        return compiledRulebase != null ? compiledRulebase.clone() : null;
    }
    
    public ByteBuffer getCompiledRulebaseBuffer()
    {
        return compiledRulebase != null ? ByteBuffer.wrap(compiledRulebase) : null;
    }
    
    public FilesContainer getCompiledRulebaseContainer()
    {
        return compiledRulebase != null ? new FilesContainerWithZip(compiledRulebase) : null;
    }
    
    public JSONObject getModuleMetadataDefinition()
    {
        return moduleMetadataDefinition;
    }

    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  PRIVATE METHODS
    //
    /////////////////////////////////////////////////////////////////////////////
    
    private void parseSnapshot(ByteBuffer snapshotData)
        throws IOException
    {
        // A read-only view with its own position is read, so the caller's buffer keeps its
        // position.
        try (ZipInputStream zipReader = new ZipInputStream(new ByteBufferInputStream(snapshotData.asReadOnlyBuffer())))
        {
            ZipEntry    projectEntry = zipReader.getNextEntry();
            while (projectEntry != null)
            {
                String  entryName = projectEntry.getName();
                // Matched against the full entry name, before the first path segment is stripped
                // below.
                if (entryName.equals("project/__modulemetadata.json"))
                    moduleMetadataDefinition = new JSONObject(StreamUtils.readUntilEnd(zipReader));
                // Drops the first path segment, so project/output/rules.zip becomes
                // output/rules.zip and matches. A name without a slash stays whole, since indexOf
                // gives -1 and the substring starts at 0.
                entryName = entryName.substring(entryName.indexOf('/') + 1);
                if (entryName.startsWith("output/") && entryName.endsWith(".zip"))
                    compiledRulebase = StreamUtils.readUntilEnd(zipReader);
                projectEntry = zipReader.getNextEntry();
            }
        }
    }
    
    
}
