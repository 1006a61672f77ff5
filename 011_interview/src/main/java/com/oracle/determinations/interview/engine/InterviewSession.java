package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.events.handlers.InterviewSessionEventHandler;
import com.oracle.determinations.interview.engine.plugins.data.DataAdaptorPlugin;
import com.oracle.determinations.interview.engine.plugins.docgen.DocumentGeneratorPlugin;
import com.oracle.determinations.interview.engine.plugins.listprovider.ListProviderPlugin;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.util.TypedInputStream;

/**
 * An interview sessions encapsulates all the data pertinent to a particular
 * interview session.
 */
public interface InterviewSession {
	
	/**
	 * Each session belongs to one interview engine and to the rulebase returned by getRulebase.
	 */
	public abstract InterviewEngine getInterviewEngine();
	
	/**
	 * Rule session holding this interview's entity instances and attribute values; loadData,
	 * submit and saveData all act on this state.
	 */
	public abstract Session getRuleSession();
	
	public abstract GoalService getGoalService();
	
	/**
	 * The locale is a string identifier, not a java.util.Locale.
	 */
	public abstract String getLocale();
	
	/**
	 * Formatter used when values from the rule session are turned into text.
	 */
	public abstract void setFormatter (Formatter formatter);
	
	/**
	 * One-way switch: this interface offers no call to go back to the default wording.
	 */
	public abstract void enableSecondPerson();
	
    /**
     * Get the next screen of questions to present to a case manager.
     * 
     * @param goal - The goal that defines the section or questions
     */
    public abstract InterviewScreen getNextScreen(InterviewGoal goal);

	/**
	 * Rulebase this session was created against; getScreenService serves its screens.
	 */
	public abstract InterviewRulebase getRulebase();
	
    /**
     * Looks up screens by identifier or context, unlike getNextScreen, which chooses the next
     * screen for a goal.
     */
    public abstract ScreenService getScreenService();
    
    /**
     * Loads data from a designated case.
     * Applies defaults for entity instances that are informational in nature.
     * Typically this would load data from the backend into data determination's model.
     * 
     * @param token - security token each plugin can use to perform user specific operations
     * @param caseID - the name of the case to load (provided by the list of available cases)
     */
    public abstract TransactionResult loadData(SecurityToken token, String caseID);

    /**
     * Commit data to the case in the backend
     * 
     * @param token - security token each plugin can use to perform user specific operations
     * @param caseID - the name of the case to load (provided by the list of available cases)
     */
    public abstract TransactionResult saveData(SecurityToken token, String caseID);
    
    /**
     * Generates a document as an InputStream
     * 
     * @param documentID - name of document to generate
     * @param saveOnGenerate - indicates whether or not the contents of the document is to be persisted the database.
     */
    public abstract TypedInputStream generateDocument(String documentID, boolean saveOnGenerate);
    
    /**
     * Get list of cases available to the client
     */
    public abstract String[] getAvailableCases(SecurityToken token);
    
    /**
     * Get the DataAdaptorPlugin attached to the session
     */
    public abstract DataAdaptorPlugin getDataAdaptor();
    
    /**
     * Attach a DataAdaptorPlugin to enable session to save data to a persistence store
     * @param dataAdaptor
     */
    public abstract void setDataAdaptor(DataAdaptorPlugin dataAdaptor);

    /**
     * Get the DocumentGeneratorPlugin attached to the session
     */
    public abstract DocumentGeneratorPlugin getDocumentGeneratorPlugin();
    
    /**
     * Attach a DocumentGeneratorPlugin to enable session to generate documents.
     * @param documentGenerator
     */
    public abstract void setDocumentGenerator(DocumentGeneratorPlugin documentGenerator);
    
    /**
     * Obtains a <code>CommentaryService</code>
     * This service provides commentary for this session based on the current
     * state of data.
     */
    public abstract CommentaryService getCommentaryService();
    
    /**
     * Gets the list Provider plugin attached to the session.
     */
    public abstract ListProviderPlugin getListProvider();
    
    /**
     * Attaches a ListProviderPlugin to the RuleSession.
     */
    public abstract void setListProvider(ListProviderPlugin listProvider);
    
    /**
     * Validate the data submitted in the form
     * Update the local data model
     * 
     * @param screen - the screen that has just been filled out
     */
    public abstract TransactionResult submit(InterviewScreen screen);
    
    /**
     * Validate the data submitted (as part of a REST call)
     * This is a transaction method that processes all incoming and outgoing data
     * This method also validates data types.   
     * @param ds
     */
    public abstract TransactionResult submit(InterviewUserData ds);
        
    /**
     * This method must be called when the session is no-longer being used so that resources may be released. 
     */
    public abstract void destroy(); 
    
    /**
     * Add an event handler for the session
     * @param eh
     */
    public abstract void addEventHandler(InterviewSessionEventHandler eh);
}
