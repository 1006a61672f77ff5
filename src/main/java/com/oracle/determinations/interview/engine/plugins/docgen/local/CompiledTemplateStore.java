/*
 * Keeps a two-level cache from rulebase name to locale to SessionCompiledTemplateStore. The
 * constructor fills it for every rulebase the engine lists, then registers for rulebase add,
 * update and remove events to keep it current. A rulebase gets an entry only if it has deployed
 * files under "templates/". One read-write lock guards the outer map: lookups take the read lock,
 * and changes take the write lock.
 */
package com.oracle.determinations.interview.engine.plugins.docgen.local;

import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.events.OnRulebaseAddedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseRemovedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseUpdatedEvent;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseAddedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseRemovedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseUpdatedEventHandler;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import java.util.HashMap;

public class CompiledTemplateStore implements
		OnRulebaseAddedEventHandler,
		OnRulebaseRemovedEventHandler,
		OnRulebaseUpdatedEventHandler {

	/**
	 * Keys are rulebase names; values are HashMaps from locale string to
	 * SessionCompiledTemplateStore.
	 */
	private HashMap compiledTemplates = new HashMap();
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	public CompiledTemplateStore(InterviewEngine engine) {
		InterviewRulebase rulebaseItems[] = engine.getRulebaseService().listRulebases(null);
		for (int rulebaseIdx = 0; rulebaseIdx < rulebaseItems.length; rulebaseIdx++) {
			InterviewRulebase rulebase = rulebaseItems[rulebaseIdx];
			createStoreForRulebase(rulebase);
		}
		engine.registerEventHandler(this);
	}
	
	public SessionCompiledTemplateStore getSessionTemplateStore(String rulebaseName, String locale) {
		Lock rlock = readWriteLock.readLock(); 
		rlock.lock();
		try {
			HashMap rulebaseStore = (HashMap)compiledTemplates.get(rulebaseName);				
			// Null means the rulebase is unknown or has no templates folder; an unlisted locale
			// gives null on the next line instead.
			if (rulebaseStore == null)
				return null;
			return (SessionCompiledTemplateStore)rulebaseStore.get(locale);
		}
		finally {
			rlock.unlock();
		}
	}
	
	void createStoreForRulebase(InterviewRulebase rulebase) {
		if (rulebase.hasDeployedFilePrefix("templates/")) {							
			Lock wlock = readWriteLock.writeLock(); 
			wlock.lock();
			try {			
				String[] locales = rulebase.getLocales();
				// The per-locale map is put into the outer map before it is filled, but all under
				// the write lock, so readers never see it half built.
				HashMap rulebaseStore = new HashMap(locales.length);
				// Replaces any earlier map for the same rulebase name, which discards its compiled
				// templates.
				compiledTemplates.put(rulebase.getName(), rulebaseStore);
				
				for (int locIdx = 0; locIdx < locales.length; locIdx++) {
					String loc = locales[locIdx];
					rulebaseStore.put(loc, new SessionCompiledTemplateStore(
							rulebase.getName(), loc));
				}
			} finally { 
				wlock.unlock();
			}
		}		
	}
	
	void removeTemplatesForRulebase(String rulebaseName) {
	    Lock wLock = readWriteLock.writeLock();
	    wLock.lock();
	    try {
	        compiledTemplates.remove(rulebaseName);
	    }
	    finally {
	        wLock.unlock();
	    }	    
	}

	public void handleEvent(Object sender, OnRulebaseAddedEvent event) {
	    createStoreForRulebase(event.getAddedRulebase());
		
	}

	public void handleEvent(Object sender, OnRulebaseUpdatedEvent event) {
	    // An update drops every cached template and rebuilds empty stores. A rulebase that no
	    // longer has templates ends up with no entry. The two calls lock separately, so a lookup
	    // between them returns null.
	    removeTemplatesForRulebase(event.getUpdatedRulebase().getName());
	    createStoreForRulebase(event.getUpdatedRulebase()); 	    
	}

	public void handleEvent(Object sender, OnRulebaseRemovedEvent event) {
	    removeTemplatesForRulebase(event.getRemovedRulebase().getName());	    
	}
	
	/**
	 * Returns this same store rather than a new object for each registration.
	 */
	public InterviewEnginePlugin getInstance(InterviewEngineRegisterArgs args) {
		return this;
	}
}
