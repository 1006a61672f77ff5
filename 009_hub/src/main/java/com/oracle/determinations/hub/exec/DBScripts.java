/*
 * Declares writers that fill a caller-supplied ByteArrayOutputStream with schema creation, update
 * from a given version, drop and demo feature-set content, each able to fail with IOException.
 */
package com.oracle.determinations.hub.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface DBScripts
{
    public static final String SCHEMA_VERSION = "12.2.14";
    public void getCreateSchemaStream(ByteArrayOutputStream os) throws IOException;

    public void getUpdateSchemaStream(ByteArrayOutputStream os, String version) throws IOException;

    public void getDropSchemaStream(ByteArrayOutputStream os) throws IOException;

    public void getDemoFeatureSetStream(ByteArrayOutputStream os) throws IOException;
}
