package com.oracle.determinations.util.templating;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads templates as class path resources under a base path.
 */
class TemplateClasspathLoader
{
	private final String basePath;

	TemplateClasspathLoader(String basePath)
	{
		String base = basePath == null ? "" : basePath.trim();
		while (base.startsWith("/"))
			base = base.substring(1);
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		this.basePath = base;
	}

	/**
	 * The resource basePath/name, from the thread's context class loader or else this class's.
	 *
	 * @throws FileNotFoundException when there is no such resource
	 */
	InputStream getResourceStream(String name) throws IOException
	{
		String n = name;
		while (n.startsWith("/"))
			n = n.substring(1);
		String path = basePath.length() == 0 ? n : basePath + "/" + n;
		InputStream in = null;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null)
			in = cl.getResourceAsStream(path);
		if (in == null)
			in = TemplateClasspathLoader.class.getClassLoader().getResourceAsStream(path);
		if (in == null)
			throw new FileNotFoundException("Template resource not found: " + path);
		return in;
	}
}
