package com.oracle.determinations.server.util.templating;

import com.oracle.determinations.server.exceptions.TemplateException;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Internal class that returns streams from the
 * templates folder on the classpath.
 */
public final class TemplateClasspathLoader extends ResourceLoader {
	
	/**
	 * Set only by init, with one leading and one trailing slash removed, so joining with "/" below
	 * gives a single separator. For example, "/templates/" becomes "templates", and "a.vm"
	 * resolves to "templates/a.vm".
	 */
	private String templatesPath;
	
	/**
	 * Modification checks are disabled so no need to return
	 * anything.
	 */
	@Override public long getLastModified(Resource r) {return 0;}
	
	/**
	 * See interface and base class for documentation on this.
	 */
	@Override public InputStream getResourceStream(String s) throws ResourceNotFoundException {
		
		InputStream returnValue = null;
		
		try {
			
			// The class loader takes resource names without a leading slash and returns null,
			// rather than throwing, when nothing matches.
			returnValue = this.getClass().getClassLoader().getResourceAsStream(templatesPath + "/" + s);
			
		} catch (Exception ex) {
			
			try {if (returnValue != null) {returnValue.close(); returnValue = null;}} catch (Exception exx) {/*IGNORED*/}
			
		}
		
		// Both a missing resource and a stream cleared after an exception end up here as
		// ResourceNotFoundException.
		if (returnValue == null) {

			throw new ResourceNotFoundException("Could not find template '" + s + "' under configured templates folder path '" + this.templatesPath);
			
		}

		return returnValue;
	}

	/**
	 * See interface and base class for documentation on this.
	 */
	@SuppressWarnings("unchecked")
	@Override public void init(ExtendedProperties extendedProperties) {

		String templatesPathFromProperties = extendedProperties.getString("path");

		// A null or empty path stops init, because the lookup would otherwise run against the
		// classpath root.
		if (templatesPathFromProperties == null || templatesPathFromProperties.equals("")) {

			throw new TemplateException("Expected to find the 'classpath.resource.loader.path' property in the provided configuration file.");

		}

		// Remove leading and trailing / because they can screw up the whole classpath concept.
		templatesPathFromProperties = (templatesPathFromProperties.indexOf("/") == 0) ? templatesPathFromProperties.substring(1) : templatesPathFromProperties;
		templatesPathFromProperties = templatesPathFromProperties.endsWith("/") ? templatesPathFromProperties.substring(0, templatesPathFromProperties.length() - 1) : templatesPathFromProperties;

		this.templatesPath = templatesPathFromProperties;

	}

	@Override public boolean isSourceModified(Resource r) {
		
		// We do not want to detect modifications so return FALSE always
		return false;
		
	}
	
}
