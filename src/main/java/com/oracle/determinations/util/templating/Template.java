/*
 * Holds a parsed template as an ID plus its list of operations, built from a file path, a stream,
 * or ready-made operations. Rendering hands the template and a context to TemplateWriter, writing
 * either into a new StringWriter or into the caller's writer.
 */
package com.oracle.determinations.util.templating;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

public class Template
{
	private String mID;
	private TemplateOperation[] mOperations;
	
	Template (
		String path
	) throws IOException
	{
		// The file path also serves as the template's ID.
		this (path, TemplateReader.readFile (path));
	}
	
	Template (
		String id,
		InputStream stream
	)
	{
		this (id, TemplateReader.readStream (stream));
	}
	
	Template (
		String id,
		TemplateOperation[] operations
	)
	{
		super ();
		
		this.mID = id;
		this.mOperations = operations;
	}
	
	StringWriter apply (
		TemplateContext context
	) throws IOException
	{
		StringWriter writer = new StringWriter ();
		
		TemplateWriter.write (this, context, writer);
		
		return writer;
	}

	boolean apply (
		TemplateContext context,
		Writer writer
	) throws IOException
	{
		return TemplateWriter.write (this, context, writer);
	}

	String
	getID ()
	{
		return this.mID;
	}

	TemplateOperation[]
	getOperations ()
	{
		return this.mOperations;
	}
}
