/*
 * Holds the variables and macros visible while a template renders, plus an optional cache used to
 * find other templates. get, put, remove and storeValue normalise their keys, so "$name",
 * "${name}" and "name" reach the same entry. storeValue records a variable's current state,
 * including its absence, and restoreValue or restoreValues puts that state back after the variable
 * is overwritten.
 */
package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.text.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class TemplateContext
{
	static final String VELOCITY_COUNT = "velocityCount";
	
	private final HashMap<String, Object> mContext;
	private final HashMap<String, TemplateDirective> mMacros;
	private TemplateCache mCache;
	
	public TemplateContext ()
	{
		super ();
		
		this.mContext = new HashMap<String, Object> ();
		this.mMacros = new HashMap<String, TemplateDirective> ();
		
		this.mCache = null;
	}
	
	void
	addMacro (
		TemplateDirective macro
	)
	{
		// A null argument or a non-MACRO directive is ignored. A later macro with the same
		// variable replaces the earlier one.
		if ((macro != null) && (macro.getDirectiveType () == TemplateDirectiveType.MACRO))
		{
			this.mMacros.put (macro.getVariable (), macro);
		}
	}
	
	public void
	addProperties (
		Map properties
	)
	{
		for (Object key : properties.keySet ())
		{
			// Keys are stored through toString and not normalised, so a "$x" key stays literal
			// here.
			this.mContext.put (key.toString (), properties.get (key));
		}
	}

	public boolean
	containsKey (
		String key
	)
	{
		return this.mContext.containsKey (key);
	}
	
	public Object
	get (
		String key
	)
	{
		return this.mContext.get (sanitiseKey (key));
	}
	
	TemplateDirective
	getMacro (
		String key
	)
	{
		return this.mMacros.get (key);
	}
	
	Template
	getTemplate (
		String name
	)
	{
		// Without a cache set, every lookup gives null.
		return (this.mCache == null) ? null : this.mCache.getTemplate (name);
	}
	
	public void
	put (
		String key,
		Object value
	)
	{
		this.mContext.put (sanitiseKey (key), value);
	}
	
	private void
	remove (
		String name
	)
	{
		this.mContext.remove(sanitiseKey(name));
	}
	
	void
	restoreValue (
		String name,
		TemplateContextValue value
	)
	{
		// An empty value means the key had no entry when stored, so it is removed rather than set to
		// null.
		if (value.isEmpty())
		{
			this.remove(name);
		}
		else
		{
			this.put(name, value.getValue());
		}
	}

	void
	restoreValues (
		TemplateContextValue[] values
	)
	{
		if (values != null)
		{
			for (TemplateContextValue value : values)
			{
				this.restoreValue(value.getName(), value);
			}
		}
	}
	
	private static String
	sanitiseKey (
		String key
	)
	{
		String newKey = key;
		
		// Traces: "${item}" becomes "{item}" and then "item", and "$item" becomes "item". "{item}"
		// without a leading "$" is unchanged, and a null or empty key is returned as it is.
		if (!StringUtils.isEmpty (newKey) && newKey.startsWith("$"))
		{
			newKey = newKey.substring(1);
			
			if (newKey.startsWith("{") && newKey.endsWith("}"))
			{
				newKey = newKey.substring(1, newKey.length() - 1);
			}
		}
		
		return newKey;
	}
	
	void
	setCache (
		TemplateCache cache
	)
	{
		this.mCache = cache;
	}
	
	public int
	size ()
	{
		return this.mContext.size ();
	}
	
	TemplateContextValue
	storeValue (
		String name
	)
	{
		String key = sanitiseKey(name);
		// The empty marker stays when the key is absent, so restoring it later removes the key
		// rather than storing null.
		TemplateContextValue push = TemplateContextValue.empty(key);
		
		if (this.containsKey(key))
		{
			push = new TemplateContextValue (key, this.get (key));			
		}
		
		return push;
	}
}
