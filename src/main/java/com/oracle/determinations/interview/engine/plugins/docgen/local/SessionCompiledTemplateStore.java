/*
 * Caches compiled templates as char arrays, keyed by template name, for one rulebase and locale. A
 * read-write lock lets many lookups run at once while additions are exclusive.
 */
package com.oracle.determinations.interview.engine.plugins.docgen.local;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import java.util.HashMap;

public class SessionCompiledTemplateStore {
	String locale;
	String rulebaseName;
	HashMap templatesByName = new HashMap();
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	SessionCompiledTemplateStore(String rulebaseName, String locale) {
		this.rulebaseName = rulebaseName;
		this.locale = locale;
	}
	
	public char[] getCompiledTemplate(String templateName) {
		Lock rLock = readWriteLock.readLock(); 
		rLock.lock();
		try {
			// Returns null for a name never added; the stored array itself is returned.
			return (char[])templatesByName.get(templateName);
		}
		finally {
			rLock.unlock();
		}
	}
	
	public void addCompiledTemplate(String templateName, char[] compiledTemplate) {
		Lock wLock = readWriteLock.writeLock();
		wLock.lock();
		try {
			// Adding the same name again replaces the earlier template.
			templatesByName.put(templateName, compiledTemplate);
		} 
		finally {
			wLock.unlock();
		}
	}	
}
